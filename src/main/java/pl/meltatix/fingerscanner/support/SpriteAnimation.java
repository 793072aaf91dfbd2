package pl.meltatix.fingerscanner.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Class to manage sprite animation.
 * Provides draw and sleep at the end method
 */
public class SpriteAnimation {
    private static final String LOG_TAG = "SpriteAnimation";

    /**
     * sprites are hardcoded to five rows with six frames
     */
    private float yPosition = 0;
    /**
     * Frames are read row by row, frameX 0-5 across and frameY 0-4 down, for 30 frames in total.
     */
    private int frameX = 0;
    private int frameY = 0;
    private float xOffset;

    /** sprite sheet for animation */
    private Bitmap sprite;
    private int frameHeight;
    private int frameWidth;
    private boolean finished = false;

    /** time between frames */
    private int frameDelay;

    public SpriteAnimation(Bitmap spriteBitmap, float xOffset, float speed) {
        this.sprite = spriteBitmap;
        // Integer division drops leftover pixels, so a 600x500 sheet gives 100x100 frames.
        this.frameHeight = sprite.getHeight() / 5;
        this.frameWidth = sprite.getWidth() / 6;
        this.xOffset = xOffset;

        AppLog.debug(LOG_TAG, "xOffset: " + xOffset);

        // get frame delay in ms
        // speed * 1000 / 30 frames
        float delay = (speed * 1000 / 30) + 0.5f;

        // slow down by 30%
        frameDelay = (int) (float) (delay * 1.3);
    }

    /**
     * Draw current frame and advances to next one
     */
    public void draw(Canvas canvas) {
        // After the last frame, nothing is drawn until reset() is called.
        if (finished) return;

        int offsetW = frameX * frameWidth;
        int offsetH = frameY * frameHeight;
        Rect src = new Rect(offsetW, offsetH, offsetW + frameWidth, offsetH + frameHeight);
        RectF dst = new RectF(xOffset, yPosition, xOffset + frameWidth, yPosition + frameHeight);

        canvas.drawBitmap(sprite, src, dst, null);

        advanceFrame();
    }

    /**
     * Reset frame coordinates to initial point.
     *
     * All animation will be replayed.
     */
    public void reset() {
        frameX = 0;
        frameY = 0;
        finished = false;
    }

    private void advanceFrame() {
        if (frameX < 5) {
            frameX++;
        } else {
            frameX = 0;
            if (frameY < 4) {
                frameY++;
            } else {
                frameY = 0;
                finished = true;
            }
        }

        sleepFrame();
    }

    private void sleepFrame() {
        try {
            // Blocks the calling thread for 5 ms less than frameDelay on every frame. An interrupt
            // is swallowed and its flag cleared.
            Thread.sleep(frameDelay - 5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
