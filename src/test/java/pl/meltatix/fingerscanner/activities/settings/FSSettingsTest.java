/*
 * Robolectric tests for the FSSettings preference screen, its sub-screens and its dialogs. setUp
 * clears the static finishOnResume flag and registers a home-screen activity for the settings
 * screen to find. open builds the activity and runs its posted work, so open must come before
 * frag, pref and tap. tap clicks a preference row and returns the latest dialog; choose and button
 * then act on that dialog and idle the looper. store builds a new PreferenceStore on each call, so
 * the tests read back what was actually saved.
 */
package pl.meltatix.fingerscanner.activities.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.support.PreferenceStore;
import pl.meltatix.fingerscanner.support.WallpaperHelper;

@RunWith(RobolectricTestRunner.class)
public class FSSettingsTest {
	private FSSettings act;

	@Before
	public void setUp() {
		// The flag is static and private, so it is set by reflection to keep one test's value from
		// reaching the next.
		ReflectionHelpers.setStaticField(FSSettings.class, "finishOnResume", false);
		// The device's own launcher, which the settings screen looks up as the current home.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.launcher";
		home.activityInfo.name = "com.launcher.Home";
		// Any lookup of ACTION_MAIN with CATEGORY_HOME now resolves to this entry.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
	}

	private void open() {
		act = Robolectric.buildActivity(FSSettings.class).setup().get();
		// Idling shows dialogs the screen posts at start, such as the storage-permission prompt.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PreferenceFragment frag() {
		// This is whichever fragment currently fills settingsContent, so after a sub-screen opens
		// it returns that sub-screen's fragment.
		return (PreferenceFragment) act.getFragmentManager().findFragmentById(R.id.settingsContent);
	}

	private Preference pref(String key) {
		return frag().findPreference("fingerscanner_key_" + key);
	}

	/** Taps the preference's row in the fragment's list, as a user would. */
	private Dialog tap(String key) {
		ListView list = frag().getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object; if no row matches, nothing
			// is clicked and the last dialog shown earlier is returned instead.
			if (list.getAdapter().getItem(i) == pref(key)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void choose(Dialog d, int row) {
		ListView l = ((AlertDialog) d).getListView();
		// The row is an index into the dialog's single-choice list.
		l.performItemClick(null, row, row);
		idle();
	}

	private static void button(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		idle();
	}

	private PreferenceStore store() {
		return new PreferenceStore(act);
	}

	@Test
	public void coloursAndLicencesOpenWithTitlesAndGoBack() {
		open();
		assertEquals("Settings", act.getSupportActionBar().getTitle());
		tap("colors");
		assertEquals("Colours", act.getSupportActionBar().getTitle());
		assertTrue(frag() instanceof FSSettings.ColorsFragment);
		act.onBackPressed();
		assertEquals("Settings", act.getSupportActionBar().getTitle());
		tap("licenses");
		assertEquals("Licences", act.getSupportActionBar().getTitle());
		assertTrue(frag() instanceof FSSettings.LicensesFragment);
		shadowOf(act).clickMenuItem(android.R.id.home);
		assertEquals("Settings", act.getSupportActionBar().getTitle());
		assertTrue(frag() instanceof FSSettings.SettingsFragment);
		assertFalse(act.isFinishing());
	}

	@Test
	public void storageDialogShownOnceThenOnlyOnRationale() {
		open();
		// On the first open the rationale dialog is shown, and its positive button requests read
		// and write storage together with code 9007.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Permission required", shadowOf(d).getTitle());
		button(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(9007, shadowOf(act).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(act).getLastRequestedPermission().requestedPermissions);
		// After the reset, getLatestDialog returns null unless a new dialog is shown.
		ShadowDialog.reset();
		// On the second open nothing is shown; once the platform reports that a rationale should
		// be shown, the dialog appears again.
		open();
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		open();
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void scanningTimeTwoShowsWarning() {
		open();
		Dialog d = tap("scanningtime");
		// Row 0 stores a scanning time of 2, closes the list and then shows the short-time
		// warning.
		choose(d, 0);
		assertFalse(d.isShowing());
		assertEquals(2, store().getProtection().getScanningTime());
		assertEquals(act.getString(R.string.short_time_warning),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void noCameraUnchecksAndDisablesUseCamera() {
		// Without a camera, the checkbox is unchecked and disabled, its summary is changed, and
		// false is also saved to the store.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		open();
		Preference cam = pref("usecamera");
		assertFalse(((android.preference.CheckBoxPreference) cam).isChecked());
		assertFalse(cam.isEnabled());
		assertEquals("This device has no camera", cam.getSummary());
		assertFalse(store().getProtection().isUseCamera());
	}

	@Test
	public void customWallpaperOpensPickerAndEmptyAnswerResetsToDefault() {
		open();
		// Row 2 saves WALLPAPER_CUSTOM at once and starts a cropping image picker with request
		// code 1011 and an output URI.
		choose(tap("background"), 2);
		ShadowActivity.IntentForResult sent = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(1011, sent.requestCode);
		assertEquals(Intent.ACTION_PICK, sent.intent.getAction());
		assertEquals("image/*", sent.intent.getType());
		assertEquals("true", sent.intent.getStringExtra("crop"));
		assertNotNull(sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(WallpaperHelper.WallpaperType.WALLPAPER_CUSTOM, store().getAppearance().getBackground());
		// A cancelled result with null data sets the background back to default, which also
		// disables the tint.
		shadowOf(act).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(WallpaperHelper.WallpaperType.WALLPAPER_DEFAULT, store().getAppearance().getBackground());
		assertEquals("Default", pref("background").getSummary());
		assertFalse(pref("backgroundtint").isEnabled());
	}

	@Test
	public void sliderStoresDraggedValueOnlyOnOk() {
		open();
		assertFalse(pref("backgroundtint").isEnabled());
		Dialog d = tap("background");
		choose(d, 1);
		assertFalse(d.isShowing());
		assertEquals(WallpaperHelper.WallpaperType.WALLPAPER_CURRENT, store().getAppearance().getBackground());
		assertTrue(pref("backgroundtint").isEnabled());
		// The same value is dragged and then cancelled, then dragged again and confirmed; the
		// stored tint stays 0 while each dialog is open and only OK saves 40.
		for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			d = tap("backgroundtint");
			((SeekBar) d.findViewById(R.id.sb)).setProgress(40);
			assertEquals(0, store().getAppearance().getBackgroundTint());
			button(d, which);
		}
		assertEquals(40, store().getAppearance().getBackgroundTint());
		assertEquals("40 %", pref("backgroundtint").getSummary());
	}

	@Test
	public void hexColourPersistsOnOkAndInvalidHexKeepsColour() {
		open();
		tap("colors");
		Dialog d = tap("timecolor");
		EditText hex = d.findViewById(R.id.etEnterHEX);
		// The valid hex is entered first, so after the invalid text the label turns red but the
		// preview keeps 12AB34, with six digits read as fully opaque.
		hex.setText("12AB34");
		hex.setText("12XY");
		assertEquals(Color.RED, ((TextView) d.findViewById(R.id.tvHEX)).getCurrentTextColor());
		assertEquals(0xFF12AB34, ((ColorDrawable) d.findViewById(R.id.colorDisplay).getBackground()).getColor());
		button(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0xFF12AB34, store().getAppearance().getTimeColor());
		ViewGroup swatch = frag().getView().findViewById(R.id.llColorImage_container);
		// The first child of the colours screen's swatch container shows the saved colour.
		assertEquals(0xFF12AB34, ((ColorDrawable) swatch.getChildAt(0).getBackground()).getColor());
		// A translucent colour keeps its alpha when the dialog is reopened and OK'd untouched.
		d = tap("timecolor");
		((EditText) d.findViewById(R.id.etEnterHEX)).setText("80FF0000");
		button(d, AlertDialog.BUTTON_POSITIVE);
		d = tap("timecolor");
		// When reopened, the dialog shows all eight digits, so OK without changes keeps the 0x80
		// alpha.
		assertEquals("80FF0000", ((EditText) d.findViewById(R.id.etEnterHEX)).getText().toString());
		button(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0x80FF0000, store().getAppearance().getTimeColor());
	}

	@Test
	public void pinMustMatchTwiceToBeSaved() {
		open();
		AlertDialog d = (AlertDialog) tap("pincode");
		EditText pin = d.findViewById(R.id.etPin);
		Button go = d.getButton(AlertDialog.BUTTON_POSITIVE);
		// Three digits leave OK disabled. The first four-digit press records the PIN, the
		// mismatched second entry shows the message and keeps the dialog open, and the third
		// entry, matching the first, saves it.
		pin.setText("123");
		assertFalse(go.isEnabled());
		pin.setText("1234");
		go.performClick();
		pin.setText("1243");
		go.performClick();
		assertEquals("PINs don't match", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
		assertTrue(d.isShowing());
		pin.setText("1234");
		go.performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals("1234", store().getProtection().getPinCode());
	}

	@Test
	public void fontFileInFolderIsListedAndChosen() throws Exception {
		// Storage is mounted and both storage permissions are granted, so the font folder under
		// external storage can be listed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = new File(Environment.getExternalStorageDirectory(), "FingerScanner/Fonts");
		dir.mkdirs();
		// The mixed-case .TtF extension must still count as a font, while notes.txt must not,
		// which gives the default font plus one entry.
		File font = new File(dir, "Mine.TtF");
		Files.copy(Paths.get("src/main/assets/fonts/GOTHIC.TTF"), font.toPath());
		new File(dir, "notes.txt").createNewFile();
		open();
		Dialog d = tap("font");
		ListView list = d.findViewById(R.id.fontsList);
		// The list fills without blocking the main thread, so the test polls up to 100 times with
		// 20 ms sleeps, idling the looper each time.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		idle();
		assertFalse(d.isShowing());
		// The full file path is saved, and the summary shows the name without its extension.
		assertEquals(font.getPath(), store().getAppearance().getFont());
		assertEquals("Mine", pref("font").getSummary());
	}

	@Test
	public void missingFontFileFallsBackAndNoStorageListsOnlyDefault() {
		// The stored path does not exist, so opening the screen saves "gothic_default" and shows
		// Default; with no mounted storage, the list holds only the default font and the message
		// is drawn in that colour.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fingerscanner_key_font", "/gone/Old.ttf").commit();
		open();
		assertEquals("Default", pref("font").getSummary());
		assertEquals("gothic_default", store().getAppearance().getFont());
		Dialog d = tap("font");
		assertEquals(1, ((ListView) d.findViewById(R.id.fontsList)).getAdapter().getCount());
		assertEquals(0xfff44336, ((TextView) d.findViewById(R.id.message)).getCurrentTextColor());
	}
}
