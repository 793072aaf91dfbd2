/*
 * Robolectric tests for FSLockscreenService, which setUp creates and starts before each test so
 * that its broadcast and call-state listeners are active. send broadcasts one action, runs the
 * main looper, and returns the activity started as a result, or null if none was. callState
 * changes the shadow telephony state, which reaches the service's listener. The tests check that
 * the scanner starts on screen changes, that it is held back after calls and alarms, that an
 * answered call closes it, what stopping the service undoes, and that boot starts the service. The
 * static isOnCall flag is shared, so setUp clears it.
 */
package pl.meltatix.fingerscanner.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

import pl.meltatix.fingerscanner.activities.FingerScanner;

@RunWith(RobolectricTestRunner.class)
public class FSLockscreenServiceTest {

	private Application app;
	private ServiceController<FSLockscreenService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// wasOnCall is cleared by the screen-off each test sends first
		FSLockscreenService.isOnCall = false;
		// startCommand is called with flags 0 and start id 1.
		service = Robolectric.buildService(FSLockscreenService.class).create().startCommand(0, 1);
	}

	/** Broadcasts the action and returns the activity it started, if any. */
	private Intent send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		// The queue returns its oldest started activity or null, so each send reports only what
		// its own broadcast started.
		return shadowOf(app).getNextStartedActivity();
	}

	private void callState(int state) {
		// Setting the shadow call state notifies the listeners, and idling delivers that change
		// before the test goes on.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean keyguardEnabled() {
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// The test relies on the shadow lock reflecting the keyguard calls the service makes.
		return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock("t"))).isEnabled();
	}

	private int state(Class<?> cls) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, cls));
	}

	@Test
	public void screenOffStartsScannerAsLockscreen() {
		Intent started = send(Intent.ACTION_SCREEN_OFF);
		assertEquals(FingerScanner.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("IS_LOCKSCREEN", false));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// One screen-off starts exactly one activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		Intent onScreenOn = send(Intent.ACTION_SCREEN_ON);
		assertTrue(onScreenOn.getBooleanExtra("IS_LOCKSCREEN", false));
	}

	@Test
	public void screenOnSuppressedDuringAndAfterCall() {
		// While the phone rings, neither screen-off nor screen-on starts the scanner.
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(send(Intent.ACTION_SCREEN_OFF));
		assertNull(send(Intent.ACTION_SCREEN_ON));
		callState(TelephonyManager.CALL_STATE_IDLE);
		// Screen-on is still held back after the call returns to idle.
		assertNull(send(Intent.ACTION_SCREEN_ON));
		// the next screen-off clears the call flag
		assertNotNull(send(Intent.ACTION_SCREEN_OFF));
		assertNotNull(send(Intent.ACTION_SCREEN_ON));
	}

	@Test
	public void screenOnSuppressedAfterEachAlarmAction() {
		String[] alarms = {"com.android.deskclock.ALARM_ALERT",
				"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT", "com.sonyericsson.alarm.ALARM_ALERT",
				"com.lge.alarm.alarmclock.AlarmAlert", "com.htc.android.ALARM_ALERT"};
		for (String alarm : alarms) {
			// A screen-off before each alarm starts the scanner and clears any earlier hold-back,
			// so each alarm is tested on its own.
			assertNotNull(send(Intent.ACTION_SCREEN_OFF));
			send(alarm);
			// The alarm action is passed as the assertion message, so a failure names the action
			// that was not handled.
			assertNull(alarm, send(Intent.ACTION_SCREEN_ON));
		}
	}

	@Test
	public void answeredCallClosesOpenScanner() {
		Intent lock = new Intent(app, FingerScanner.class).putExtra("IS_LOCKSCREEN", true);
		// The scanner is only created here, in lockscreen mode.
		FingerScanner scanner = Robolectric.buildActivity(FingerScanner.class, lock).create().get();
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(scanner.isFinishing());
		// Ringing leaves the scanner open; only going off-hook finishes it.
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void stopReenablesKeyguardAndDisablesReceivers() {
		assertFalse(keyguardEnabled());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(FSLockscreenService.LockScreenReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(OnBootReceiver.class));

		// Destroying the service re-enables the keyguard and disables both receiver components, so
		// a screen-off afterwards starts nothing.
		service.destroy();

		assertTrue(keyguardEnabled());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(FSLockscreenService.LockScreenReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(OnBootReceiver.class));
		assertNull(send(Intent.ACTION_SCREEN_OFF));
	}

	@Test
	public void bootStartsService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot broadcast starts the service rather than an activity, so the test reads the
		// queue of started services.
		assertEquals(FSLockscreenService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
