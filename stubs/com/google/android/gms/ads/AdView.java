/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView: an empty ViewGroup that can stand in a
 * layout; like the real one it takes no room while no ad is loaded. It loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {}

	/**
	 * Empty here; the SDK's AdView pauses the ad's activity.
	 */
	public void pause() {}

	public void resume() {}

	public void destroy() {}
}
