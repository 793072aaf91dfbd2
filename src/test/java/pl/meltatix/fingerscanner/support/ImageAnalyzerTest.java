/*
 * Robolectric tests for ImageAnalyzer's display colour. displayColor builds a bitmap 15 pixels
 * wide with one colour per row and returns what analyze reports for it. The cases show that once a
 * bright pixel is present, the red share needed to count as red goes up.
 */
package pl.meltatix.fingerscanner.support;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageAnalyzerTest {

	// A 15-pixel-wide frame: only column 0 is sampled, one colour per row
	private static int displayColor(int... rows) {
		int[] pixels = new int[15 * rows.length];
		// i / 15 is the row index, so all 15 pixels in a row get that row's colour.
		for (int i = 0; i < pixels.length; i++) pixels[i] = rows[i / 15];
		Bitmap frame = Bitmap.createBitmap(pixels, 15, rows.length, Bitmap.Config.ARGB_8888);
		return new ImageAnalyzer().analyze(frame).getDisplayColor();
	}

	@Test
	public void redDominanceNeedsMoreRedOnceBrightPixelsShow() {
		// Its red share is 150 / (150 + 60 + 40) = 0.6, which is over 0.5.
		int skin = Color.rgb(150, 60, 40); // red share 0.6, not bright
		// Nine skin rows and this one give a red share of 1605 / 2865 ≈ 0.56, under 0.65; the
		// channel means, 83.3 nine times and 205 once, average 95.5, which gives 95.
		int warmLight = Color.rgb(255, 210, 150); // bright
		// Nine of these rows plus white give a red share of 2055 / 3015 ≈ 0.68, which is over
		// 0.65.
		int deepRed = Color.rgb(200, 30, 20);
		// no bright pixel: a red share over 0.5 reads as a covered lens (5)
		assertEquals(5, displayColor(skin, skin, skin, skin, skin, skin, skin, skin, skin, skin));
		// one bright pixel in ten: red share 0.56 is under 0.65, so the grey average (95) is kept
		assertEquals(95, displayColor(skin, skin, skin, skin, skin, skin, skin, skin, skin, warmLight));
		// with a bright pixel, a red share of 0.68 still counts
		assertEquals(5, displayColor(deepRed, deepRed, deepRed, deepRed, deepRed, deepRed, deepRed, deepRed, deepRed, Color.WHITE));
	}
}
