/*
 * Start page of the tutorial pager with four tap targets. Skip finishes the whole tutorial
 * activity. The two mode labels move the pager to the first step of single protection (2) or
 * double protection (4). The video button opens a clip through the vnd.youtube scheme. The pager
 * is found in the host activity's views, so this fragment works only inside an activity whose
 * layout contains R.id.pager.
 */
package pl.meltatix.fingerscanner.activities.howtouse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.meltatix.fingerscanner.R;

public class HowToUseStartFragment extends Fragment implements View.OnClickListener {
	private ViewPager pager;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Looked up in the host activity, which set its content view before the pager created this
		// fragment.
		pager = (ViewPager) getActivity().findViewById(R.id.pager);

		ViewGroup view=(ViewGroup)inflater.inflate(R.layout.how_to_use_page_start, container, false);

		view.findViewById(R.id.bHTUSkip).setOnClickListener(this);
		view.findViewById(R.id.bHTU_YT).setOnClickListener(this);
		view.findViewById(R.id.tv_htu_sp).setOnClickListener(this);
		view.findViewById(R.id.tv_htu_dp).setOnClickListener(this);

		return view;
	}

	@Override public void onClick(View v) {
		switch (v.getId()){
			case R.id.bHTUSkip:
				getActivity().finish();
				break;

			case R.id.tv_htu_dp:
				// Position 4 is step 1 of double protection, just right of the start page.
				pager.setCurrentItem(4);
				break;

			case R.id.tv_htu_sp:
				// Position 2 is step 1 of single protection, just left of the start page.
				pager.setCurrentItem(2);
				break;

			case R.id.bHTU_YT:
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "8rFsLfB2Djg")));
				} catch (ActivityNotFoundException e) {
					Log.e("HTU", "No Activity to handle YouTUBE");
				}
					break;
		}
	}
}
