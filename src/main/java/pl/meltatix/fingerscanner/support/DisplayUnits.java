/*
 * Scales a dp value by the context's display metrics through TypedValue.applyDimension, returning
 * an unrounded float pixel size.
 */
package pl.meltatix.fingerscanner.support;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to screen pixels.
 */
public class DisplayUnits {

	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
