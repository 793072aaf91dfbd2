/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd. No network: an ad counts as loaded once
 * loadAd was called. show() shows nothing and reports onAdClosed through the main thread, as a
 * real ad closes later than it was shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {}

	/**
	 * The id is ignored here, while the SDK's loadAd throws when no id was set.
	 */
	public void setAdUnitId(String adUnitId) {}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onAdClosed();
			}
		});
	}
}
