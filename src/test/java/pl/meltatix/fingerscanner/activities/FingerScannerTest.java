/*
 * Runs FingerScanner in Robolectric along its unlock paths: a finger held on the scanner without a
 * camera, grey camera frames under each protection setting, new and wrong PINs, plus the clock,
 * the wallpaper tint and the fingerprint drawing. open() writes string preferences, sets the
 * camera feature, builds the activity and joins any CameraInitThread before idling the main
 * looper, so every test starts after camera setup has finished. Scanning ticks on a Timer thread,
 * so until() alternates sleeping with idling the looper to let the posted updates land.
 */
package pl.meltatix.fingerscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.services.FSLockscreenService;
import pl.meltatix.fingerscanner.support.CameraInitThread;
import pl.meltatix.fingerscanner.views.FingerprintScannerView;

// The activities package is instrumented so that the clock reads Robolectric's settable time.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pl.meltatix.fingerscanner.activities")
public class FingerScannerTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static mode flags are reset so call or lockscreen state left by another test cannot
		// change what the screen does.
		FingerScanner.lockscreenMode = false;
		FingerScanner.onCallMode = false;
		FSLockscreenService.isOnCall = false;
		// Reset before each test so camera initialisation state from an earlier test does not
		// carry over.
		CameraInitThread.resetInitializing();
		// ShadowCamera hands the JPEG callback an empty array: let it decode to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	private FingerScanner open(boolean camera, String... prefs) throws InterruptedException {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// prefs is read as key, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < prefs.length; i += 2) editor.putString(prefs[i], prefs[i + 1]);
		editor.commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		FingerScanner a = Robolectric.buildActivity(FingerScanner.class).setup().get();
		// Joining here means the camera result is already posted when the looper idles; otherwise
		// the test could see the screen before initialisation ended.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof CameraInitThread) t.join();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(FingerScanner a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(FingerScanner a, int action) {
		// One event at (10, 10) with zero times; only the action differs between press and
		// release.
		a.findViewById(R.id.touchSurfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	private static void press(FingerScanner a, int... ids) {
		for (int id : ids) a.findViewById(id).performClick();
	}

	// ScanTask ticks on a Timer thread and posts to the paused main looper
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Polls at most 300 times at 20 ms, about 6 seconds, and returns quietly on timeout, so a
		// timeout shows up as the caller's failed assertion.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Bitmap grey(int v) {
		// Fifteen equal pixels in one row make a frame of uniform grey v, so two frames differ
		// only by their level.
		int[] pixels = new int[15];
		Arrays.fill(pixels, Color.rgb(v, v, v));
		return Bitmap.createBitmap(pixels, 15, 1, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void fingerHeldToTheEndWithoutCameraClosesScreen() throws Exception {
		FingerScanner a = open(false);
		touch(a, MotionEvent.ACTION_DOWN);
		assertEquals("Scanning", text(a, R.id.tvStatus));
		// Without a camera, holding the finger until the scan ends grants access and finishes the
		// activity.
		until(a::isFinishing);
		assertTrue(a.isFinishing());
		assertEquals(app.getString(R.string.accessOK), text(a, R.id.tvStatus));
	}

	@Test
	public void newPinEnteredTwiceIsSavedAndClosesScreen() throws Exception {
		FingerScanner a = open(false);
		// With no saved PIN, the first four digits become a new PIN that a second entry must
		// match; only then is it stored and the screen closed.
		press(a, R.id.bUnlockModeToggle);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pinMode).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.scanMode).getVisibility());
		press(a, R.id.b1, R.id.b2, R.id.b3, R.id.b4);
		assertEquals(app.getString(R.string.pin_confirm), text(a, R.id.tvPinStatus));
		assertFalse(a.isFinishing());
		press(a, R.id.b1, R.id.b2, R.id.b3, R.id.b4);
		assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(app).getString("fingerscanner_key_pincode", null));
		assertTrue(a.isFinishing());
	}

	@Test
	public void clockShowsFixedDateAndFollowsTimeTick() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(2021, Calendar.MARCH, 5, 9, 7, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
		FingerScanner a = open(false);
		assertEquals("09:", text(a, R.id.tvHours));
		assertEquals("07", text(a, R.id.tvMinutes));
		assertEquals("5 March 2021", text(a, R.id.tvDate));
		// 62 minutes after 09:07 is 10:09; the labels change only once the TIME_TICK broadcast is
		// sent and the looper runs the receiver.
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis() + 62 * 60_000L);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10:", text(a, R.id.tvHours));
		assertEquals("09", text(a, R.id.tvMinutes));
	}

	// Two frames through the activity's own picture path; returns status, its colour and whether it closed
	private String scanWithCamera(String protection, int first, int second) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		FingerScanner a = open(true, "fingerscanner_key_protection", protection);
		Camera.Parameters p = a.getCamera().getParameters();
		assertEquals(320, p.getPictureSize().width);
		assertEquals(p.getMaxExposureCompensation() - 1, p.getExposureCompensation());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, p.getFlashMode());
		touch(a, MotionEvent.ACTION_DOWN);
		// The first frame follows the touch; waiting for the status to end in ".." lets the scan
		// move on before the second frame is given.
		a.processPicture(grey(first));
		until(() -> text(a, R.id.tvStatus).endsWith(".."));
		a.processPicture(grey(second));
		until(() -> !text(a, R.id.tvStatus).startsWith("Scanning"));
		TextView status = a.findViewById(R.id.tvStatus);
		// Status text, text colour as hex ARGB and the finishing flag are joined with spaces, so
		// one string comparison checks all three.
		return status.getText() + " " + Integer.toHexString(status.getCurrentTextColor()) + " " + a.isFinishing();
	}

	@Test
	public void cameraFramesDecideBySingleOrDoubleProtection() throws Exception {
		// Protection "0" grants on levels 10 then 30 but denies on 10 then 200, leaving the screen
		// open in the error colour; protection "1" grants on 10 then 200.
		assertEquals("Access granted ff99cc00 true", scanWithCamera("0", 10, 30));
		assertEquals("Access denied ffff4444 false", scanWithCamera("0", 10, 200));
		assertEquals("Access granted ff99cc00 true", scanWithCamera("1", 10, 200));
	}

	@Test
	public void earlyReleaseResetsScan() throws Exception {
		FingerScanner a = open(false);
		touch(a, MotionEvent.ACTION_DOWN);
		touch(a, MotionEvent.ACTION_UP);
		assertEquals(app.getString(R.string.place_your_finger), text(a, R.id.tvStatus));
		// Waits 1.8 s after release to show no scan is still running that would later grant
		// access.
		Thread.sleep(1800);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals(app.getString(R.string.place_your_finger), text(a, R.id.tvStatus));
	}

	@Test
	public void wrongPinShowsErrorAndClearsTheEntry() throws Exception {
		FingerScanner a = open(false, "fingerscanner_key_pincode", "1234");
		// The fourth wrong digit triggers the check without any confirm key; the error shows and
		// the screen stays open.
		press(a, R.id.b5, R.id.b6, R.id.b7, R.id.b8);
		assertEquals(app.getString(R.string.accessERR), text(a, R.id.tvPinStatus));
		assertFalse(a.isFinishing());
		// the entry was cleared, so the right PIN typed next is taken whole
		press(a, R.id.b1, R.id.b2, R.id.b3, R.id.b4);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cameraInitReportsNoCameraAndRevokedPermission() throws Exception {
		FingerScanner a = open(false);
		assertNull(a.getCamera());
		// Without the camera feature there is no toast at all; with the feature but the permission
		// denied, the rejection toast shows and the camera stays null.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.place_your_finger), text(a, R.id.tvStatus));

		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		FingerScanner b = open(true);
		assertNull(b.getCamera());
		assertEquals(app.getString(R.string.permission_camera_rejected), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.place_your_finger), text(b, R.id.tvStatus));
	}

	// The device's system wallpaper (Robolectric's own wallpaper shadow does not load on SDK 35)
	@Implements(WallpaperManager.class)
	public static class SystemWallpaper {
		/**
		 * One shared instance, so the test can check by reference that the activity shows this
		 * exact drawable.
		 */
		static final BitmapDrawable WALLPAPER = new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		@Implementation
		protected Drawable getDrawable() {
			return WALLPAPER;
		}
	}

	@Test
	@Config(shadows = SystemWallpaper.class)
	public void systemWallpaperIsShownDimmedByTheTint() throws Exception {
		// A tint of 40 becomes the dim colour 0x66000000: alpha 0x66 is 102, which is 40 % of 255.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("fingerscanner_key_backgroundtint", 40).commit();
		// Background "1" is checked below by reference to be the system wallpaper.
		FingerScanner a = open(false, "fingerscanner_key_background", "1");
		assertTrue(a.findViewById(R.id.flHome).getBackground() == SystemWallpaper.WALLPAPER);
		assertEquals(0x66000000, ((ColorDrawable) a.findViewById(R.id.ivDimBackground).getBackground()).getColor());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fingerprintAsHighAsTheScannerIsStillDrawn() throws Exception {
		FingerprintScannerView v = open(false).findViewById(R.id.touchSurfaceView);
		// the 300px fingerprint in a 300px-high scanner needs no scaling
		v.layout(0, 0, 300, 300);
		v.surfaceCreated(v.getHolder());
		Bitmap screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		Bitmap fingerprint = BitmapFactory.decodeResource(app.getResources(), R.drawable.touch_black);
		// Comparing the centre pixel needs NATIVE graphics mode, which produces real pixel values
		// for both bitmaps.
		assertEquals(fingerprint.getPixel(150, 150), screen.getPixel(150, 150));
	}
}
