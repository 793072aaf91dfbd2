/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds: initialising does nothing, as there is no
 * ad network here.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context, String applicationId) {}
}
