/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the one callback the app overrides.
 */
package com.google.android.gms.ads;

/**
 * Only onAdClosed is kept here; the SDK's AdListener has more callbacks, such as onAdLoaded.
 */
public class AdListener {

	public void onAdClosed() {}
}
