/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (the SDK is not served here). It carries
 * nothing: no ad network is reached.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
