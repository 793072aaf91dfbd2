/*
 * Tutorial screen built on an 8-page pager that opens at page 3, the start page. Single-protection
 * steps sit to its left at 0 to 2, numbered backwards, and double-protection steps sit to its
 * right at 4 to 7. SlidesAdapter reads each step's title, text and image from three parallel
 * arrays. StepPageTransformer slides and fades each page's text while scrolling.
 * IndicatorPageListener swaps the mode label and resizes the dot indicator for each side. Back
 * from a step page returns to the start page, and the static active and finishRequested flags let
 * requestFinish close the screen at its next onResume.
 */
package pl.meltatix.fingerscanner.activities.howtouse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.rd.PageIndicatorView;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.listeners.AnimationEndListener;
import pl.meltatix.fingerscanner.listeners.PageChangeListenerAdapter;
import pl.meltatix.fingerscanner.support.AdsHelper;

public class HowToUseActivity extends AppCompatActivity {

	/**
	 * Indexed by pager position and sized for the 8 pages reported by getCount(). The zeros at index 3
	 * are never read because that position gets the start fragment.
	 */
	private static final int[] stepImages={R.drawable.htu_unlocked, R.drawable.htu_scanning, R.drawable.htu_camcovered, 0,
			R.drawable.htu_camcovered, R.drawable.htu_scanning, R.drawable.htu_camuncovered, R.drawable.htu_unlocked};
	/**
	 * Indexed the same way as stepImages, with an unused 0 at position 3.
	 */
	private static final int[] stepDescriptions={R.string.htu_sp_3, R.string.htu_sp_dp_2, R.string.htu_sp_dp_1, 0,
			R.string.htu_sp_dp_1, R.string.htu_sp_dp_2, R.string.htu_dp_3, R.string.htu_dp_4};
	/**
	 * The left side runs step3, step2, step1, so swiping left from the start page shows step 1
	 * first. The right side counts up from step1 at position 4.
	 */
	private static final int[] stepTitles={R.string.step3, R.string.step2, R.string.step1, 0, R.string.step1,
			R.string.step2, R.string.step3, R.string.step4};
	private static boolean finishRequested =false;
	private static boolean active=false;
	private ViewPager pager;
	private AdView adView;
	/**
	 * Shared by every animateText call. fadeOutAnimation's listener is replaced on each call.
	 */
	private AlphaAnimation fadeInAnimation=new AlphaAnimation(0, 1), fadeOutAnimation=new AlphaAnimation(1, 0);
	private TextView modeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_to_use_screen_slider);

		PageIndicatorView indicator=(PageIndicatorView)findViewById(R.id.dot_indicator);
		modeText=(TextView)findViewById(R.id.tvHTUMode);
		modeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		pager=(ViewPager)findViewById(R.id.pager);
		SlidesAdapter adapter=new SlidesAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		// Opens on the start page, so both modes are one swipe away.
		pager.setCurrentItem(3);

		// Passing true draws the pages in reverse order while the transformer runs.
		pager.setPageTransformer(true, new StepPageTransformer());
		pager.addOnPageChangeListener(new IndicatorPageListener(indicator));

		adView=(AdView)findViewById(R.id.adViewHTU);
		adView.loadAd(AdsHelper.buildAdRequest());

		active=true;

		fadeOutAnimation.setDuration(200);
		fadeInAnimation.setDuration(200);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(finishRequested){
			finishRequested=false;
			finish();
		}
		if(adView!=null)
			adView.resume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(adView!=null)
			adView.pause();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		active=false;
		if(adView!=null)
			adView.destroy();
	}


	@Override
	public void onBackPressed() {
		// Only the start page leaves the activity; from any step page, back first jumps to the
		// start page.
		if(pager.getCurrentItem()==3) {
			super.onBackPressed();
		}
		else
			pager.setCurrentItem(3);
	}

	public static void requestFinish(){
        if(active)
		    finishRequested=true;
	}


	/**
	 * Returns early when the text already shows the target string, so a page change within the
	 * same mode does not flash. Otherwise it fades out over 200 ms, swaps the text in the end
	 * callback, then fades in.
	 */
	private void animateText(final TextView textView, final int stringResId){
		if(textView.getText().toString().equals(getString(stringResId)))
			return;

		fadeOutAnimation.setAnimationListener(new AnimationEndListener(){
			@Override public void onAnimationEnd(Animation animation) {
				textView.setText(stringResId);
				textView.startAnimation(fadeInAnimation);
			}
		});
		textView.startAnimation(fadeOutAnimation);
	}




	private class SlidesAdapter extends FragmentPagerAdapter {

		SlidesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 3 gets the start page; every other position reads the three step arrays.
			if(position==3)
				return new HowToUseStartFragment();
			else
				return HowToUsePageFragment.newInstance(stepTitles[position], stepDescriptions[position], stepImages[position]);
		}

		@Override
		public int getCount() {
			// Must equal the length of the step arrays, 8.
			return 8;
		}
	}


	private class StepPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			// Text moves 2/5 of the page width per unit of position and reaches zero alpha at half
			// a page. For example, on a 1000 px page at position 0.25 it shifts 100 px with alpha
			// 0.5.
			float faderPos=(page.getWidth()*1f)*2/5;
			View stepView=page.findViewById(R.id.tvStep);
			View descView=page.findViewById(R.id.tvDescription);
			// Pages that lack either text view are left untransformed.
			if(stepView==null || descView==null)
				return;

			float doubledPosition = 2*position;
			stepView.setTranslationX(faderPos*position);
			descView.setTranslationX(faderPos*position);
			stepView.setAlpha(1-Math.abs(doubledPosition));
			descView.setAlpha(1-Math.abs(doubledPosition));
		}
	}


	private class IndicatorPageListener extends PageChangeListenerAdapter {
		private PageIndicatorView indicator;

		public IndicatorPageListener(PageIndicatorView indicator) {
			this.indicator=indicator;
		}

		@Override
		public void onPageSelected(int position) {
			// Fades the indicator out when the start page is entered. It fades back in only if it
			// was hidden, which is the case when leaving the start page.
			if(position==3)
				fadeOutIndicator();
			else if(indicator.getVisibility()!=View.VISIBLE)
				fadeInIndicator();

			indicator.setVisibility(position==3 ? View.INVISIBLE : View.VISIBLE);
			// Left side: positions 0 to 2 map directly to dots 0 to 2 of 3. Right side: positions
			// 4 to 7 become dots 0 to 3 of 4, so position 6 selects dot 2.
			if(position>=0 && position <=2){
				animateText(modeText, R.string.single_protection);
				indicator.setCount(3);
				indicator.setSelection(position);
			} else if(position==3)
				animateText(modeText, R.string.htu_slide);
			else {
				animateText(modeText, R.string.double_protection);
				indicator.setCount(4);
				indicator.setSelection(position-4);
			}
		}

		private void fadeInIndicator() {
			AlphaAnimation alpha=new AlphaAnimation(0, 1);
			alpha.setDuration(200);
			// The 200 ms offset equals the fade-out length used elsewhere on this screen.
			alpha.setStartOffset(200);
			indicator.startAnimation(alpha);
		}

		private void fadeOutIndicator() {
			AlphaAnimation alpha=new AlphaAnimation(1, 0);
			alpha.setDuration(200);
			indicator.startAnimation(alpha);
		}
	}



}
