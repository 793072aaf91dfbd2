/*
 * Builds one tutorial step page from three resource ids. newInstance stores the ids as fragment
 * arguments, and onCreateView reads them back onto the title, description and image. The fragment
 * therefore depends on being created through newInstance; otherwise getArguments returns null.
 */
package pl.meltatix.fingerscanner.activities.howtouse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.meltatix.fingerscanner.R;

public class HowToUsePageFragment extends Fragment {

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view=(ViewGroup)inflater.inflate(R.layout.how_to_use_page, container, false);
		TextView step=(TextView)view.findViewById(R.id.tvStep);
		TextView desc=(TextView)view.findViewById(R.id.tvDescription);
		ImageView image=(ImageView)view.findViewById(R.id.ivHTU);

		step.setText(getArguments().getInt("newInstance_step_key"));
		desc.setText(getArguments().getInt("newInstance_description_key"));
		image.setImageResource(getArguments().getInt("newInstance_image_key"));

		return view;
	}


	/**
	 * The ids go into arguments rather than fields, so they survive when the framework re-creates
	 * the fragment.
	 */
	public static Fragment newInstance(int stepTitle, int stepDescription, int imageRes){
		HowToUsePageFragment fragment=new HowToUsePageFragment();
		Bundle args=new Bundle();
		args.putInt("newInstance_step_key", stepTitle);
		args.putInt("newInstance_description_key", stepDescription);
		args.putInt("newInstance_image_key", imageRes);

		fragment.setArguments(args);
		return fragment;
	}
}
