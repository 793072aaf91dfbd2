/*
 * Draws a fingerprint image on a transparent surface placed above the window, and plays a scan
 * sprite on it from a background thread. When the surface is created, the fingerprint bitmap is
 * loaded, scaled to the view height and centred, and onDraw paints it. addScanBitmap scales a scan
 * image and builds the sprite. startAnimation starts a thread that redraws the sprite until
 * stopAnimation or surfaceDestroyed clears the drawing flag. The holder object is the lock shared
 * by that thread and the code that recycles the bitmaps.
 */
package pl.meltatix.fingerscanner.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.support.AppLog;
import pl.meltatix.fingerscanner.support.SpriteAnimation;
import pl.meltatix.fingerscanner.services.FSLockscreenService;

public class FingerprintScannerView extends SurfaceView implements SurfaceHolder.Callback {
	
	private SpriteAnimation sprite;
	
	private Bitmap touchBitmap, scanBitmap;
	private SurfaceHolder holder;
	/**
	 * fpColor 1 selects the white fingerprint, and any other value selects the black one.
	 */
	private int fpColor = 0, svWidth = 0;
	private float bOffsetX = 40, sTime;
	/**
	 * Volatile so that the drawing thread sees the change when another thread clears it.
	 */
	private volatile boolean drawing = false;
	private boolean svCreated = false;
	
	
	public FingerprintScannerView(Context context, AttributeSet attrs) {		
		super(context, attrs);
		setWillNotDraw(false);
		holder = getHolder();
		getHolder().addCallback(this);
		
        // Drawing above the window on a transparent format lets the content behind show through
        // the parts that are cleared.
        setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
	}
	
	
	public void setFingerprintColor(int color) {
		fpColor = color;
		invalidate();
	}


	public void setSleepTime(float sleepTime) {
		this.sTime = sleepTime;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLog.debug("TouchSurface", "surfaceCreated");
		svWidth = getWidth();
		touchBitmap = loadScaledBitmap();
		svCreated = true;
		invalidate();
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLog.debug("TouchSurface", "svTouch destroyed");
		// The scan thread is stopped, and a frame it is drawing is finished, before the bitmaps
		// are recycled.
		drawing = false;
		synchronized(this.holder) {
			try {
				// While a call is active, the scan bitmap is not recycled, so addScanBitmap later
				// rejects a new one because this.scanBitmap is still set.
				if(FSLockscreenService.isOnCall == false)
					scanBitmap.recycle();
			
				touchBitmap.recycle();
			} catch(Exception ex) {
				AppLog.debug("TouchSurface", "Bitmap recycle error");
			} finally {
				if(FSLockscreenService.isOnCall == false)
					scanBitmap = null;
			
				touchBitmap = null;
				svCreated = false;
			}
		}
	}
	
	
	private Bitmap loadScaledBitmap() {
		Bitmap b = loadFingerprintBitmap(); if(b == null) return null;
		// A bitmap is divided by the scale, so a 600-pixel-high image in a 400-pixel view (scale
		// 1.5) comes out 400 high.
		float scale = computeScale(b);
		
		touchBitmap = Bitmap.createScaledBitmap(b,
				Math.round(b.getWidth()/scale),
				Math.round(b.getHeight()/scale), true);
		
		// Centres the image horizontally: a 720-wide view and a 400-wide bitmap give an offset of
		// 160.
		bOffsetX = (svWidth - touchBitmap.getWidth())/2;
		// Only the scaled copy is kept; the decoded source is recycled, unless no scaling was
		// needed and the copy is the source itself.
		if(touchBitmap != b)
			b.recycle();
		
		return touchBitmap;
	}


	private Bitmap loadFingerprintBitmap() {
		Bitmap b;
		
		if(fpColor == 1) {
			b = BitmapFactory.decodeResource(getResources(), R.drawable.touch_white);
		} else {
			b = BitmapFactory.decodeResource(getResources(), R.drawable.touch_black);
		}
		
		return b;
	}


	// Ratio of bitmap height to view height, rounded to one decimal place
	private float computeScale(Bitmap b) {
		// For a 600-pixel bitmap in a 400-pixel view: 600/400*10 is 15, adding 0.5 gives 15.5,
		// truncating gives 15, and 15/10 gives 1.5.
		double d = (float)b.getHeight()/(float)getHeight()*10f;
		d += 0.5;
		return (float)((int)d) / 10;
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		// Draws nothing before the surface is created or after it is destroyed.
		if(touchBitmap == null) return;
		canvas.drawBitmap(touchBitmap, bOffsetX, 0, null);
	}

	
	public void clearCanvas(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}


	public void stopAnimation() {
		drawing = false;
		// Without a sprite there is nothing on the surface to clear.
		if(sprite == null) return;
		sprite.reset();
		Canvas c = holder.lockCanvas();
		if(c != null) {
			clearCanvas(c);
			holder.unlockCanvasAndPost(c);
		}
	}
	
	
	public void startAnimation() {
		drawing = true;
		// Each call starts its own thread, which stops when it sees drawing set to false.
		new Thread(new ScanRunnable()).start();
	}
	
	
	private class ScanRunnable implements Runnable {
		
		@Override
		public void run() {
			// Without a scan bitmap, the thread ends at once and draws nothing.
			if(scanBitmap == null) return;

			while(drawing) {
				// An invalid surface is checked again without a pause until it becomes valid or
				// drawing is cleared.
				if(holder.getSurface().isValid() == false) continue;
				// surfaceDestroyed waits on the same lock, so it never recycles the sprite mid-frame.
				synchronized(holder) {
					// lockCanvas returns null once the surface is gone, and there is nothing to post.
					Canvas c = holder.lockCanvas();
					drawOnCanvas(c);
					if(c != null)
						holder.unlockCanvasAndPost(c);
				}
			}
		}
		
		
		private void drawOnCanvas(Canvas canvas) {
			if(canvas != null) {
				clearCanvas(canvas);
				sprite.draw(canvas);
			}
		}
	}
	
	
	public void addScanBitmap(Bitmap scanBitmap) {
		AppLog.debug("TouchSurface", "isScaledBitmap: " + this.scanBitmap + " isBitmap: " + scanBitmap);
		
		// A new bitmap is accepted only when none is held, so a second call does nothing until
		// surfaceDestroyed clears the field.
		if(this.scanBitmap == null && scanBitmap != null) {
			if(waitForSurface() && scanBitmap.isRecycled() == false) {
				float sw = scanBitmap.getWidth();
				float sh = scanBitmap.getHeight();
				// Used as a divisor of both sides: a 2000-pixel-high scan in a 400-pixel view
				// gives 2000/400/5 = 1.0, so the size is only rounded to multiples of 6 and 5.
				float cropOffset = sh / getHeight() / 5f;
				int nw = 0, nh = 0;
				
				AppLog.debug("TouchSurface", "s width: " + sw + " s height: " + sh + " sfp/2: " + cropOffset);
				int loop = 0;
				
				// The inputs do not change between passes, so a width above 30000 hits the
				// 150-pass limit and returns without a sprite.
				do {
					nw = roundToStep(sw, cropOffset, 6);
					nh = roundToStep(sh, cropOffset, 5);
					
					loop++;
					if(loop >= 150) { AppLog.error("TouchSurface", "Sprite scale error"); return; };		
				} while (nw > 30000);
				
				AppLog.debug("TouchSurface", "nw " + nw + " nh " + nh + " " + cropOffset);
				
				try {
					// If memory runs out, this.scanBitmap stays null and no sprite is built.
					this.scanBitmap = Bitmap.createScaledBitmap(scanBitmap, nw, nh, true);
				} catch (OutOfMemoryError ex) {
					AppLog.error("TouchSurfaceView", "addScaledScanBitmap Error");
					ex.printStackTrace();
				}
				
				if(this.scanBitmap != null) {
					sprite = new SpriteAnimation(this.scanBitmap, bOffsetX, sTime);
				}
			} else {
				AppLog.warn("TouchSurface", "Adding scan bitmap failed; surface not created or bitmap recycled;bitmap recycled: " + scanBitmap.isRecycled());	
			}
		} else {
			AppLog.warn("TouchSurface", "Adding scan bitmap failed; scan sprite: " + this.scanBitmap + "; bitmap: " + scanBitmap);
		}
	}
	
	
	// Scales w down by stepOffset and rounds the result down to a multiple of step
	private int roundToStep(float w, float stepOffset, int step) {
		// With w 1003, offset 1 and step 6: 1003 rounds to 1003, integer division by 6 gives 167,
		// and the result is 1002.
		return (Math.round(w / stepOffset) / step) * step;
	}


	// Busy-waits until the surface has been created, giving up after a fixed number of checks
	private boolean waitForSurface() {
		// A bound of 300,000,000 checks, so the wait ends even if the surface is never created.
		int count = 0;
		
		do {
			count++;
			if(count >= 300000000) { AppLog.error("TouchSurface", "SV NOT CREATED!"); return false; }	
		} while (svCreated == false);
		
		return true;
	}
}
