/*
 * A single test method drives two activities in sequence, using the Intent recorded from the first
 * to build the second, and a recursive helper walks the view tree that results. The size qualifier
 * fixes the screen at 360 by 640 dp, and native graphics mode makes the saved drawing contain real
 * pixels.
 */
package pl.meltatix.fingerscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as the host (not a test of it): README's start command runs
 * it. It launches the launcher activity as a phone would, allows the camera, lets the splash
 * delay pass, then prints the texts of the screen that opens and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The activity class is read from the launch intent, so the run follows whichever activity
		// the manifest marks as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("pl.meltatix.fingerscanner");
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The grant is recorded before onRequestPermissionsResult is called directly, since no
		// real dialog answers the request; 9006 is passed as the request code.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		splash.onRequestPermissionsResult(9006, new String[]{Manifest.permission.CAMERA},
				new int[]{PackageManager.PERMISSION_GRANTED});
		// Robolectric's main looper is paused, so work the splash posts with a delay runs only
		// when the clock is advanced; without this, getNextStartedActivity would find nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		View decor = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(decor);

		// A zero width or height would make createBitmap throw, so the decor needs its laid-out
		// size from setup.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// isShown skips views that are hidden themselves or under a hidden parent; the walk visits
		// children depth-first in order.
		if (view instanceof TextView && view.isShown())
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
