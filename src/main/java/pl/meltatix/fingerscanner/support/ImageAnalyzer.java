/*
 * Estimates the colour content of a camera frame. analyze samples every fifteenth column of the
 * bitmap and averages the red, green and blue channels over those samples. It also counts how many
 * samples reach a weighted luminosity threshold. From these it chooses a display colour: the
 * overall channel average, or 5 when red dominates, with a stricter red threshold once any bright
 * sample is present. Results come back in an AnalysisResult, whose only getter returns the display
 * colour.
 */
package pl.meltatix.fingerscanner.support;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class ImageAnalyzer {
    private static final String LOG_TAG = "ImageAnalyzer";

    /**
     * Every 15th column is sampled, with all of its rows.
     */
    private static final int COL_SPACING = 15;
    /**
     * Luminosity threshold, on a 0 to 255 scale, for counting a pixel as bright.
     */
    private static final int LUMINOSITY = 200;
    /**
     * Red must exceed half of R+G+B when no bright pixel was sampled, and 65% when any was.
     */
    private static final float RED_PROPORTION_CLEAR = 0.5f;
    private static final float RED_PROPORTION_DIRTY = 0.65f;

    public ImageAnalyzer() {

    }

    public AnalysisResult analyze(Bitmap image) {
        int[] pixels = getSamplePixels(image);

        long redTotal = 0;
        long greenTotal = 0;
        long blueTotal = 0;
        int brightPixels = 0;

        // calculate totals
        for (int color : pixels) {
            redTotal += Color.red(color);
            greenTotal += Color.green(color);
            blueTotal += Color.blue(color);

            if (isBrightPixel(color)) {
                brightPixels++;
            }
        }

        // This is a fraction from 0 to 1. A bitmap narrower than 15 pixels gives no samples, so
        // this is NaN and the integer divisions below throw ArithmeticException.
        float brightPercentage = (float) brightPixels / (float) pixels.length;
        int red = (int) (redTotal / pixels.length);
        int green = (int) (greenTotal / pixels.length);
        int blue = (int) (blueTotal / pixels.length);

        // Integer mean of the three channel averages, e.g. R 200, G 100, B 60 gives 120.
        int average = (red + green + blue) / 3;

        int displayColor = average;
        // With R 200, G 100, B 60 the red proportion is 200/360 ≈ 0.56, so the frame is
        // red-dominant only when no bright pixel was sampled.
        if (isRedDominant(red, green, blue, brightPercentage)) {
            // A red-dominant frame replaces the average with the fixed value 5.
            displayColor = 5;
        }

        Log.d(LOG_TAG, "Image analyzed | avg color: " + average + " | R: " + red + " G: " + green + " B: " + blue + " | bright: " + brightPercentage);
        return new AnalysisResult(average, red, green, blue, brightPercentage, displayColor);
    }

    /**
     * Returns every COL_SPACING column of given pixels
     * for more efficient analyzing
     */
    private int[] getSamplePixels(Bitmap image) {
        int pixelNum = 0;
        int w = image.getWidth();
        int h = image.getHeight();
        // There are w / COL_SPACING columns of h pixels each, e.g. 100x50 gives 6 columns and 300
        // samples; columns after the last full step of 15 are not sampled.
        int[] pixels = new int[w / COL_SPACING * h];

        int sampleX = 0;

        for (int x = 0; x < w / COL_SPACING; x++) {
            sampleX = x * COL_SPACING;
            if (sampleX >= w) sampleX = w - 1;

            for (int y = 0; y < h; y++) {
                pixels[pixelNum++] = image.getPixel(sampleX, y);
            }
        }

        return pixels;
    }

    private boolean isBrightPixel(int color) {
        int[] colors = new int[3];
        colors[0] = Color.red(color);
        colors[1] = Color.green(color);
        colors[2] = Color.blue(color);

        double r = colors[0] * colors[0];
        double g = colors[1] * colors[1];
        double b = colors[2] * colors[2];
        // Square root of the weighted squared channels, truncated; white gives 255 and pure red
        // about 125.
        double luminosity = (int) Math.sqrt(r * 0.241 + g * 0.691 + b * 0.068);

        return luminosity >= LUMINOSITY;
    }

    private boolean isRedDominant(long red, long green, long blue, float bright) {
        // If all three averages are 0, this is 0/0 = NaN, and every comparison below is false, so
        // the frame is not red-dominant.
        float proportion = red / (float) (red + green + blue);
        // bright is exactly zero only when no sampled pixel reached the luminosity threshold.
        return bright == 0.0f ? proportion > RED_PROPORTION_CLEAR : proportion > RED_PROPORTION_DIRTY;
    }

    /**
     * Fields are set once in the constructor and never changed; only displayColor has a getter.
     */
    public static class AnalysisResult {
        /** Average R + G + B */
        private int averageColor;
        private int red;
        private int green;
        private int blue;
        /** as percentage bright pixels in image */
        private float brightness;
        /** Color to display based on reading fingerprint */
        private int displayColor;

        public AnalysisResult(int averageColor, int red, int green, int blue, float brightness, int displayColor) {
            this.averageColor = averageColor;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.brightness = brightness;
            this.displayColor = displayColor;
        }

        public int getDisplayColor() {
            return displayColor;
        }
    }
}
