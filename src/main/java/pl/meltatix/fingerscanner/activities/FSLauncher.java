/*
 * Serves as a home-screen entry point that hands control on and then finishes. It exits at once
 * when the choose-default-launcher extra is set; otherwise it reads a stored launcher package and
 * class into fields. If FingerScanner is both running and in lockscreen mode, it brings that
 * activity forward. Otherwise it starts the stored home activity, falling back to a home activity
 * found through the package manager.
 */
package pl.meltatix.fingerscanner.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

import pl.meltatix.fingerscanner.support.AppLog;
import pl.meltatix.fingerscanner.support.PreferenceStore;

public class FSLauncher extends AppCompatActivity {

	private String targetPackage;
	private String targetClass;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug("FingerScanner Launcher", "FingerScanner Launcher Agent");
		final Bundle extras = getIntent().getExtras();
		// A missing extra reads as false, so only an explicit true skips the launch.
		if (extras != null && extras.getBoolean("fingerscanner_key_choosedefaultlauncher", false)) {
			finish();
			return;
		}

		final PreferenceStore ps = new PreferenceStore(getApplicationContext());
		// Either value may be null, and launchSelectedLauncher then goes straight to the fallback.
		targetPackage = ps.getLauncherPackage();
		targetClass = ps.getLauncherName();

		launchFingerScanner();
		// Finishing after the start request keeps this activity from staying on top of what it
		// started.
		finish();
	}

	private void launchFingerScanner() {
		AppLog.debug("FingerScanner Launcher", "isRunning: " + FingerScanner.activityRunning + " isLockscreen: " + FingerScanner.lockscreenMode);
		// Both static flags must be true, or a launcher opens instead of the lockscreen.
		if (FingerScanner.activityRunning && FingerScanner.lockscreenMode) {
			// bring it up
			final Intent fs = new Intent(this, FingerScanner.class);
			fs.putExtra("IS_LOCKSCREEN", true);
			fs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(fs);
		} else {
			// start the selected launcher
			launchSelectedLauncher();
		}
	}

	private void launchSelectedLauncher() {
		AppLog.debug("FingerScanner Launcher", "pcg: " + targetPackage + " name: " + targetClass);
		if (targetPackage != null && targetClass != null) {
			try {
				final ComponentName comp = new ComponentName(targetPackage, targetClass);
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				// Pairing the HOME category with an explicit component targets the stored launcher
				// directly, not whatever the system would choose.
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(comp);
				startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				// The stored component is unavailable, so the fallback picks a home activity from
				// the system's list.
				AppLog.error("FingerScanner Launcher", "Activity: " + targetPackage + " not found!");
				launchHomeFallback();
			}
		} else {
			launchHomeFallback();
		}
	}

	private void launchHomeFallback() {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY keeps only activities that also accept CATEGORY_DEFAULT.
		final List<ResolveInfo> res = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		ActivityInfo info = null;
		for (int i = 0; i < res.size(); i++) {
			AppLog.debug("FingerScanner Launcher", i + " " + res.get(i).activityInfo.packageName);
		}
		// skip this app if it is the first home activity found
		if (!res.get(0).activityInfo.packageName.equals(getPackageName())) {
			info = res.get(0).activityInfo;
		} else {
			info = res.get(1).activityInfo;
		}
		// Both names are needed to build the explicit component; otherwise nothing is started.
		if (info.packageName != null && info.name != null) {
			intent.setComponent(new ComponentName(info.packageName, info.name));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
		}
	}
}
