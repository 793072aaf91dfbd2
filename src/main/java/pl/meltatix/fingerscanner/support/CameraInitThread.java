/*
 * Background thread that prepares the fingerprint scan screen. It loads the scan sprite and caches
 * it on the activity, then hands it to the scanner view and records the view's bounds as the touch
 * area. Last, it opens camera 0 and configures it. Results reach the activity only as handler
 * messages 0, 1 or 2. A static volatile flag makes a run that finds another run marked in progress
 * return at once, and resetInitializing clears that flag from outside.
 */
package pl.meltatix.fingerscanner.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.util.List;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.activities.FingerScanner;
import pl.meltatix.fingerscanner.views.FingerprintScannerView;

public class CameraInitThread extends Thread {
	/**
	 * Shared by all instances: it is set for the length of run so an overlapping run does nothing,
	 * and it is cleared at the end of run or by resetInitializing.
	 */
	private static volatile boolean initializing = false;

	private FingerScanner activity;
	private FingerprintScannerView scannerView;
	private Handler handler;
	/**
	 * Starts as the activity's cached sprite; loadSprite decodes a new one only while this is
	 * null.
	 */
	private Bitmap sprite;

	public CameraInitThread(FingerScanner activity, FingerprintScannerView scannerView) {
		this.activity = activity;
		this.scannerView = scannerView;
		sprite = this.activity.getScanSprite();
		handler = this.activity.getHandler();
	}

	@Override
	public void run() {
		super.run();
		AppLog.debug("Init", "init isInitializing: " + initializing);

		// The run already in progress wins; this one exits without sending any handler message.
		if (initializing) {
			return;
		} else {
			initializing = true;
		}

		// Order matters: updateScannerView needs the sprite that loadSprite may just have decoded,
		// and the camera is opened last.
		loadSprite();
		updateScannerView();
		initCamera();

		initializing = false;
	}

	/**
	 * Loads sprite image to draw scanner animation only if already not loaded
	 */
	private void loadSprite() {
		AppLog.debug("Init", "init isBitmap: " + sprite);

		if (sprite == null) {
			try {
				PreferenceStore prefs = new PreferenceStore(this.activity);

				// Fingerprint colour 0 picks the first sprite drawable; any other value picks the
				// second.
				if (prefs.getAppearance().getFingerprintColor() == 0) {
					sprite = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.scan_br_sprite_tinypng);
				} else {
					sprite = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.scan_wr_sprite_tinypng);
				}
				// Cached on the activity, so later threads built for this activity skip decoding.
				this.activity.setScanSprite(sprite);
			} catch (OutOfMemoryError ex) {
				AppLog.error("Init", "decoding scan sprite error: ");
				ex.printStackTrace();
			}
		}
	}

	private void updateScannerView() {
		if (sprite != null && scannerView != null) {
			scannerView.addScanBitmap(sprite);
			// Bounds are read now, relative to the parent; before layout all four are zero.
			Rect touchArea = new Rect(scannerView.getLeft(), scannerView.getTop(), scannerView.getRight(), scannerView.getBottom());
			this.activity.setTouchArea(touchArea);
		}
	}

	/**
	 * <p>Start inits and open camera. Use handler to communicate with main thread/activity.</p>
	 * <p>Handler messages:</p>
	 * <ul>
	 *
	 *     <li>0 - camera opened successfully</li>
	 *     <li>1 - camera certainly not available, something went wrong, and so on</li>
	 *     <li>2 - camera permission revoked</li>
	 * </ul>
     */
	private void initCamera() {
		boolean cameraAvailable = isCameraAvailable(this.activity.getBaseContext());
		// Lockscreen scanning is allowed whenever the device reports a camera feature, even if
		// opening the camera later fails.
		this.activity.setLockscreenScanAllowed(cameraAvailable);

		AppLog.debug("Init", "init isCameraAvailable: " + cameraAvailable);

		Camera camera = this.activity.getCamera();
		// Opens only when a camera exists, the activity is not paused and no camera is held yet;
		// if any condition fails, the code falls through to message 1.
		if (cameraAvailable && !this.activity.isPaused() && camera == null) {
			if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				camera = openCamera();

				if (camera != null) {
					configureCamera(camera);
					this.activity.setCamera(camera);
					// Returning here makes success send message 0 alone.
					handler.sendEmptyMessage(0);
					return;
				}
			} else {
				AppLog.warn("Init", "Camera permission revoked!");
				// There is no return after this, so a denied permission sends message 2 and then
				// message 1.
				handler.sendEmptyMessage(2);
			}
		}

		// Reached on every path except success: no camera feature, a paused activity, a camera
		// already held, a failed open, or after message 2.
		handler.sendEmptyMessage(1);
	}

	private boolean isCameraAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Open the camera with id 0.
	 *
	 * @return opened camera if available, null if not
	 */
	private static Camera openCamera() {
		Camera camera = null;

		try {
			// Camera.open throws a RuntimeException when the camera is busy or unavailable; any
			// exception is logged and null is returned.
			camera = Camera.open(0);
		} catch (Exception e) {
			AppLog.error("Init", "Camera not available");
		}

		return camera;
	}

	private void configureCamera(Camera camera) {
		// All changes take effect together in setParameters, so an exception anywhere here leaves
		// the camera's previous settings in place.
		try {
			Camera.Parameters params = camera.getParameters();

			setPictureSize(params);
			setExposure(params);
			params.setColorEffect(Camera.Parameters.EFFECT_NONE);
			disableFlash(params);
			setFocusMode(params);

			camera.setParameters(params);
		} catch (RuntimeException ex) {
			AppLog.error("Init", "can't set parameters");
			ex.printStackTrace();
		}
	}

	private void setPictureSize(Camera.Parameters params) {
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		// Needs at least one supported size. It keeps the narrowest size by width, and the first
		// one wins ties, e.g. 640x480, 320x240, 320x180 gives 320x240.
		Camera.Size smallest = sizes.get(0);

		for (Camera.Size size : sizes) {
			if (smallest.width > size.width) {
				smallest = size;
			}
		}

		AppLog.debug("Init", "init setPictureSize: w-" + smallest.width + " h-" + smallest.height);

		params.setPictureSize(smallest.width, smallest.height);
	}

	private void setExposure(Camera.Parameters params) {
		AppLog.debug("Init", "getExposure: " + params.getExposureCompensation() + " maxExposure: " +
				params.getMaxExposureCompensation());

		// A maximum of 0 means compensation is unsupported and is left alone; a maximum of 4 sets
		// 3.
		if (params.getMaxExposureCompensation() > 0) {
			params.setExposureCompensation(params.getMaxExposureCompensation() - 1);
		}
	}

	private void disableFlash(Camera.Parameters params) {
		// A null flash mode means the camera has no flash, so setting a mode is skipped.
		if (params.getFlashMode() != null) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
	}

	private void setFocusMode(Camera.Parameters params) {
		List<String> focusModes = params.getSupportedFocusModes();
		// Takes the first mode in the camera's list that is infinity or fixed; if neither is
		// listed, focus stays unchanged.
		for (String mode : focusModes) {
			if (mode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) || mode.equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
				params.setFocusMode(mode);
				AppLog.debug("Init", "Focus mode set: " + mode);
				return;
			}
		}
	}

	/**
	 * Clears the shared flag so the next thread started can initialise even while another run is
	 * still marked in progress.
	 */
	public static void resetInitializing() {
		initializing = false;
	}
}
