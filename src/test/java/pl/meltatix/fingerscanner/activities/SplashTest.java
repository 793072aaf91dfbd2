/*
 * Robolectric tests for Splash, covering both answers to its camera permission request. When
 * camera is granted, Splash starts LandingPage after a short delay on the main looper and
 * finishes. When camera is denied, Splash shows a dialog and stays open until its OK button is
 * pressed.
 */
package pl.meltatix.fingerscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void grantedCameraGoesOnToLandingPage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Camera is granted before setup, so Splash takes the granted branch as it starts.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

		// 400 ms of fake time is enough for the delayed start; the exact delay is not checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

		assertEquals(LandingPage.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void deniedCameraShowsDialogWhoseOkClosesSplash() {
		// No permission is granted here, so setup requests camera.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

		// Robolectric never answers a permission request itself, so the test sends the denial
		// straight to the activity's callback.
		splash.onRequestPermissionsResult(9006, new String[]{Manifest.permission.CAMERA},
				new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(splash.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the OK click posted before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
