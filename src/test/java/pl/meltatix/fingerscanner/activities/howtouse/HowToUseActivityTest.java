/*
 * Robolectric tests for HowToUseActivity's pager of tutorial steps. Page 3 is the start page;
 * single protection uses pages 0 to 2, with Step 1 on page 2, and double protection uses the pages
 * from 4 up, with the dot index equal to the page minus 4. state reports the mode label, whether
 * the indicator is visible, and the indicator's dot count and selected dot. page reports the step,
 * description and image of the fragment currently showing. The class holds two static flags that
 * persist between tests, so resetStatics clears them by reflection before each test.
 */
package pl.meltatix.fingerscanner.activities.howtouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.meltatix.fingerscanner.R;

@RunWith(RobolectricTestRunner.class)
public class HowToUseActivityTest {

	@Before
	public void resetStatics() throws Exception {
		// Both flags are private and static, so they are reset by reflection; a flag left set
		// could finish the next activity as soon as it resumes.
		for (String name : new String[]{"finishRequested", "active"}) {
			Field f = HowToUseActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setBoolean(null, false);
		}
	}

	private static void idle() {
		// One second of fake time lets the pager's scroll and any posted work finish before the
		// test checks the state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void click(HowToUseActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Mode text, indicator visibility and the dots the indicator draws (count, selected). */
	private static String state(HowToUseActivity a) {
		View ind = a.findViewById(R.id.dot_indicator);
		// The indicator's settings are read from its private field, and readConfig turns a missing
		// field into a test failure rather than a null.
		com.rd.draw.data.Indicator config = readConfig(ind);
		return ((TextView) a.findViewById(R.id.tvHTUMode)).getText() + "|" + ind.getVisibility()
				+ "|" + config.getCount() + "|" + config.getLastSelectedPosition();
	}

	private static com.rd.draw.data.Indicator readConfig(View indicator) {
		try {
			Field f = indicator.getClass().getDeclaredField("config");
			f.setAccessible(true);
			return (com.rd.draw.data.Indicator) f.get(indicator);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Text of a view on the pager's current page (FragmentPagerAdapter tags pages by position). */
	private static String page(HowToUseActivity a) {
		ViewPager pager = a.findViewById(R.id.pager);
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", and the
		// page's fragment must already exist or getView fails with a null pointer.
		View page = a.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
		// getCreatedFromResId gives the drawable's resource id, so the image can be compared with
		// an R.drawable constant.
		return ((TextView) page.findViewById(R.id.tvStep)).getText() + "|"
				+ ((TextView) page.findViewById(R.id.tvDescription)).getText() + "|"
				+ shadowOf(((ImageView) page.findViewById(R.id.ivHTU)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void walkThroughStepsThenSkipCloses() {
		HowToUseActivity a = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
		ViewPager pager = a.findViewById(R.id.pager);
		assertEquals(3, pager.getCurrentItem());
		// The indicator is hidden with 0 dots until a mode is chosen.
		assertEquals("Slide left or right|" + View.INVISIBLE + "|0|0", state(a));

		click(a, R.id.tv_htu_sp);
		assertEquals(2, pager.getCurrentItem());
		// Single protection shows 3 dots, and page 2 is dot 2, which holds Step 1.
		assertEquals("Single protection|" + View.VISIBLE + "|3|2", state(a));
		assertEquals("Step 1|" + a.getString(R.string.htu_sp_dp_1) + "|" + R.drawable.htu_camcovered, page(a));
		pager.setCurrentItem(0);
		idle();
		assertEquals("Single protection|" + View.VISIBLE + "|3|0", state(a));
		assertEquals("Step 3|" + a.getString(R.string.htu_sp_3) + "|" + R.drawable.htu_unlocked, page(a));

		pager.setCurrentItem(3);
		idle();
		// Going back to the start hides the indicator, but it keeps the count of 3 from the last
		// mode.
		assertEquals("Slide left or right|" + View.INVISIBLE + "|3|0", state(a));
		click(a, R.id.tv_htu_dp);
		assertEquals(4, pager.getCurrentItem());
		assertEquals("Double protection|" + View.VISIBLE + "|4|0", state(a));
		pager.setCurrentItem(6);
		idle();
		// Page 6 minus 4 gives dot 2, which holds Step 3 of double protection.
		assertEquals("Double protection|" + View.VISIBLE + "|4|2", state(a));
		assertEquals("Step 3|" + a.getString(R.string.htu_dp_3) + "|" + R.drawable.htu_camuncovered, page(a));

		pager.setCurrentItem(3);
		idle();
		// Skip is pressed from the start page and closes the activity.
		click(a, R.id.bHTUSkip);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backOnStepReturnsToStartAndBackOnStartLeaves() {
		HowToUseActivity a = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
		ViewPager pager = a.findViewById(R.id.pager);
		// Page 7 is a double-protection page, and back from there jumps straight to page 3 rather
		// than to the previous step.
		pager.setCurrentItem(7);
		idle();
		a.onBackPressed();
		idle();
		assertEquals(3, pager.getCurrentItem());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void requestFinishClosesOnNextResumeOnlyWhileOpen() {
		ActivityController<HowToUseActivity> c = Robolectric.buildActivity(HowToUseActivity.class).setup();
		// requestFinish only sets a flag; the activity checks it the next time it resumes.
		HowToUseActivity.requestFinish();
		assertFalse(c.get().isFinishing());
		// Pausing and resuming triggers the check, which finishes the open activity.
		c.pause().resume();
		assertTrue(c.get().isFinishing());
		c.stop().destroy();

		HowToUseActivity.requestFinish();
		// A request made while no instance is open does not finish the next instance that is
		// built.
		assertFalse(Robolectric.buildActivity(HowToUseActivity.class).setup().get().isFinishing());
	}

	@Test
	public void videoButtonViewsYoutubeAndOnlyLogsWithoutApp() {
		HowToUseActivity a = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
		click(a, R.id.bHTU_YT);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		// The video button sends an ACTION_VIEW intent with this exact URI.
		assertEquals("vnd.youtube:8rFsLfB2Djg", sent.getDataString());

		// Now no activity resolves the intent, so the start throws; the activity handles it
		// without starting anything and stays open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(a, R.id.bHTU_YT);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}
}
