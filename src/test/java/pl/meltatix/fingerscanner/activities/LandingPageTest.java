/*
 * Robolectric tests that drive LandingPage through its buttons, its first-start work and its ad
 * pacing. launch builds the activity and empties the queue of started intents, so press returns
 * only the intent from one click. The tests share the static FingerScanner.onCallMode, which the
 * ad tests watch to tell whether an interstitial is showing, and the default SharedPreferences,
 * which keep their values across launches within one test. A test must call launch before press,
 * because press reads the queue that launch emptied.
 */
package pl.meltatix.fingerscanner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.meltatix.fingerscanner.R;
import pl.meltatix.fingerscanner.activities.howtouse.HowToUseActivity;
import pl.meltatix.fingerscanner.activities.settings.FSSettings;

// Instrumenting LandingPage (and its ad listener) routes its System.currentTimeMillis to the
// looper's fake clock, so idleFor moves the ad pacing on.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pl.meltatix.fingerscanner.activities.LandingPage")
public class LandingPageTest {

	/**
	 * Default preferences of the test application, written before a launch and read back after it
	 * by the migration test.
	 */
	private SharedPreferences sp;

	@Before
	public void setUp() {
		// The field is static, so a value set while an ad showed in one test would otherwise still
		// be there in the next test.
		FingerScanner.onCallMode = false;
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private LandingPage launch() {
		LandingPage page = Robolectric.buildActivity(LandingPage.class).setup().get();
		// A first start opens the tutorial, which queues an intent, so clearing the queue here
		// keeps that intent from being returned by the first press.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return page;
	}

	private Intent press(LandingPage page, int id) {
		page.findViewById(id).performClick();
		// The queue hands back its oldest intent, or null if the click started nothing, so each
		// press sees the result of its own click only.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void buttonsStartTheirScreensAndIntents() {
		LandingPage page = launch();
		// Masking the flags with both bits checks that both are set and ignores any other flags
		// the intent carries.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		int[] ids = {R.id.b_lp_preview, R.id.b_lp_settings, R.id.b_lp_htu};
		Class<?>[] targets = {FingerScanner.class, FSSettings.class, HowToUseActivity.class};
		for (int i = 0; i < ids.length; i++) {
			Intent intent = press(page, ids[i]);
			// ids and targets are parallel arrays, so entry i of one belongs to entry i of the
			// other.
			assertEquals(targets[i].getName(), intent.getComponent().getClassName());
			assertEquals(flags, intent.getFlags() & flags);
		}

		Intent rate = press(page, R.id.b_lp_rate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=pl.meltatix.fingerscanner", rate.getDataString());

		Intent chooser = press(page, R.id.b_lp_share);
		// Share wraps the ACTION_SEND intent in a chooser, so the send intent is read from the
		// chooser's EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The test uses contains, so only the store link for the package is fixed and the rest of
		// the shared text may change.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=pl.meltatix.fingerscanner"));

		Button preview = page.findViewById(R.id.b_lp_preview);
		// A press should scale the text to 1.2 times the navigation dimension, and a release
		// should set it back to that dimension.
		float base = page.getResources().getDimension(R.dimen.navigation_button_size);
		long now = SystemClock.uptimeMillis();
		// The touch is at (5, 5), inside the button, with the same down time and event time and no
		// meta state.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(base * 1.2f, preview.getTextSize(), 0.01f);
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(base, preview.getTextSize(), 0.01f);
	}

	@Test
	public void tutorialOpensOnFirstStartOnly() {
		// Fresh preferences count as a first start, so this launch queues the tutorial; the test
		// builds the activity directly because launch would clear that intent.
		Robolectric.buildActivity(LandingPage.class).setup();
		assertEquals(HowToUseActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());

		// The first launch stored its state in the preferences, so this second build starts
		// nothing.
		Robolectric.buildActivity(LandingPage.class).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Each case clears the preferences, so every launch runs as a first start with no stored
	 * version, and afterwards the version must read 1.
	 */
	@Test
	public void scanningTimeMigratesOnlyWhenNoVersionWasStored() {
		// stored time (null = missing) -> expected after the first start without a stored version
		String[][] cases = {{"0", "2"}, {"2", "4"}, {"3", "3"}, {null, "3"}};
		for (String[] c : cases) {
			// commit writes at once, so the launch on the next line reads this value.
			sp.edit().clear().putString("fingerscanner_key_scanningtime", c[0]).commit();
			launch();
			assertEquals(c[1], sp.getString("fingerscanner_key_scanningtime", null));
			assertEquals(1, sp.getInt("fingerscanner_key_appversion", -1));
		}

		// With version 0 already stored, scanning time "1" is left as it is and only the version
		// is raised to 1, so migration depends on the version being missing.
		sp.edit().clear().putInt("fingerscanner_key_appversion", 0)
				.putString("fingerscanner_key_scanningtime", "1").commit();
		launch();
		assertEquals("1", sp.getString("fingerscanner_key_scanningtime", null));
		assertEquals(1, sp.getInt("fingerscanner_key_appversion", -1));
	}

	/**
	 * Trace: at 1900 ms no ad; at 2100 ms the ad shows and onCallMode is true; once it closes, a
	 * press 89 s later shows nothing, and a press at 91 s shows the next ad.
	 */
	@Test
	public void interstitialIsDueAfterTwoSecondsThenNinetyAfterClose() {
		LandingPage page = launch();
		Looper main = Looper.getMainLooper();

		// 1900 ms is still under the two seconds before the first ad is due.
		shadowOf(main).idleFor(Duration.ofMillis(1900));
		press(page, R.id.b_lp_preview);
		assertFalse(FingerScanner.onCallMode);

		// 2100 ms have now passed since launch, which is past the two-second mark.
		shadowOf(main).idleFor(Duration.ofMillis(200));
		press(page, R.id.b_lp_settings);
		assertTrue(FingerScanner.onCallMode);
		shadowOf(main).idle(); // the ad closes
		assertFalse(FingerScanner.onCallMode);

		// The 90-second wait counts from the moment the ad closed, and 89 s is still short of it.
		shadowOf(main).idleFor(Duration.ofSeconds(89));
		press(page, R.id.b_lp_htu);
		assertFalse(FingerScanner.onCallMode);

		// The time since the close is now 91 s, past 90, so this press shows an ad again.
		shadowOf(main).idleFor(Duration.ofSeconds(2));
		press(page, R.id.b_lp_preview);
		assertTrue(FingerScanner.onCallMode);
	}

	@Test
	public void rateWithoutStoreShowsToast() {
		LandingPage page = launch();
		// With checkActivities on, starting an intent that no activity resolves throws, which is
		// the path that shows the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		page.findViewById(R.id.b_lp_rate).performClick();
		assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
	}
}
