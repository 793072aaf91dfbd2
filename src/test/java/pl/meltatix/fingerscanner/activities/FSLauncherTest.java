/*
 * Drives FSLauncher and the FSSettings screen through Robolectric to check the home-key flow: a
 * saved launcher is started exactly once, the lockscreen comes up instead while FingerScanner's
 * static flags say it is active, a missing launcher falls back to another home activity, and the
 * settings checkboxes enable or disable FSLauncher and FakeHome and start or stop
 * FSLockscreenService. setUp clears the static flags and registers one other home activity, so
 * every test starts on a device with a single foreign launcher.
 */
package pl.meltatix.fingerscanner.activities;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.activities.settings.FSSettings;
import pl.meltatix.fingerscanner.services.FSLockscreenService;

@RunWith(RobolectricTestRunner.class)
public class FSLauncherTest {

	// the device launcher; its name sorts after this app's, so an enabled FSLauncher is listed first
	private static final ComponentName HOME = new ComponentName("the.launcher", "the.launcher.Home");
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Static flags are cleared before each test so the home key acts as if no scanner screen
		// were open.
		FingerScanner.activityRunning = false;
		FingerScanner.lockscreenMode = false;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(HOME);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(HOME, filter);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private FSLauncher pressHome() {
		// The HOME category on an explicit class stands in for the system delivering the home key
		// to FSLauncher; setup takes it through create, start and resume.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, FSLauncher.class);
		return Robolectric.buildActivity(FSLauncher.class, home).setup().get();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void saveLauncher(String pkg, String cls) {
		prefs().edit().putString("fingerscanner_key_launcherpackage", pkg)
				.putString("fingerscanner_key_launchername", cls).commit();
	}

	private int state(Class<?> cls) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, cls));
	}

	private FSSettings.SettingsFragment openSettings() {
		FSSettings settings = Robolectric.buildActivity(FSSettings.class).setup().get();
		// Idling runs the fragment transaction and work posted during create, so findFragmentById
		// can find the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return (FSSettings.SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContent);
	}

	/** Taps the preference's row in the settings list, as a user would. */
	private CheckBoxPreference tap(FSSettings.SettingsFragment fragment, String key) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity so the click goes to the row holding that exact preference;
			// performItemClick goes through the list's own click handling, as a tap would.
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return (CheckBoxPreference) fragment.findPreference(key);
	}

	private void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeWithSavedLauncherStartsItOnceOrBringsUpLockscreen() {
		saveLauncher(HOME.getPackageName(), HOME.getClassName());
		FSLauncher launcher = pressHome();
		// The saved launcher is the first started activity and no second one follows, and
		// FSLauncher closes itself.
		assertEquals(HOME, shadowOf(app).getNextStartedActivity().getComponent());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(launcher.isFinishing());

		// With both flags set, home has to start FingerScanner with the IS_LOCKSCREEN extra
		// instead of the saved launcher.
		FingerScanner.activityRunning = true;
		FingerScanner.lockscreenMode = true;
		pressHome();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FingerScanner.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("IS_LOCKSCREEN", false));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void goneLauncherFallsBackToFirstHomeThatIsNotThisApp() {
		// Enabling FSLauncher makes it a home candidate listed ahead of HOME, and checkActivities
		// makes starting an unknown component fail, so the fallback has to skip this app and pick
		// HOME.
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, FSLauncher.class),
				COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		shadowOf(app).checkActivities(true);
		saveLauncher("com.example.gone", "com.example.gone.Home");
		pressHome();
		assertEquals(HOME, shadowOf(app).getNextStartedActivity().getComponent());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void openingSettingsSavesLauncherAndTickingLockscreenStartsService() {
		// Starts from a stored override of true; opening settings unticks it, stops
		// FSLockscreenService and stores HOME as the launcher.
		prefs().edit().putBoolean("fingerscanner_key_overridehome", true).commit();
		FSSettings.SettingsFragment fragment = openSettings();
		assertEquals(FSLockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(((CheckBoxPreference) fragment.findPreference("fingerscanner_key_overridehome")).isChecked());
		assertEquals(HOME.getClassName(), prefs().getString("fingerscanner_key_launchername", null));

		assertTrue(tap(fragment, "fingerscanner_key_aslockscreen").isChecked());
		assertEquals(FSLockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void overrideHomeAsksAndContinueEnablesLauncher() {
		prefs().edit().putBoolean("fingerscanner_key_aslockscreen", true).commit();
		FSSettings.SettingsFragment fragment = openSettings();
		// Clears activities started while settings opened, so the null check after the negative
		// answer sees only what the dialog started.
		shadowOf(app).clearNextStartedActivities();

		CheckBoxPreference override = tap(fragment, "fingerscanner_key_overridehome");
		// The negative answer leaves the box unticked, starts nothing and leaves FSLauncher not
		// enabled.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(override.isChecked());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNotEquals(COMPONENT_ENABLED_STATE_ENABLED, state(FSLauncher.class));

		tap(fragment, "fingerscanner_key_overridehome");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(override.isChecked());
		assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(FSLauncher.class));
		assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(FakeHome.class));
		// The positive answer also opens a home chooser, which the test reads as the next started
		// activity.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
		// picking this app in the chooser only closes FSLauncher
		FSLauncher picked = Robolectric.buildActivity(FSLauncher.class, chooser.setClass(app, FSLauncher.class)).setup().get();
		assertTrue(picked.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// turning the lock screen off unticks the override and disables the launcher again
		tap(fragment, "fingerscanner_key_aslockscreen");
		assertFalse(override.isChecked());
		assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(FSLauncher.class));
	}
}
