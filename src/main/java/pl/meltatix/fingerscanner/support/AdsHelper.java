/*
 * Builds an ad request with the ads library's default settings, as a new object on each call.
 */
package pl.meltatix.fingerscanner.support;

import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

	public static AdRequest buildAdRequest() {
		// prepare ad request
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		return adRequest;
	}
}
