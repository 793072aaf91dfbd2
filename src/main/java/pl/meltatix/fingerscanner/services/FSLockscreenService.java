/*
 * Runs a started service that keeps the system keyguard disabled and opens the FingerScanner
 * activity as a lock screen when the screen turns off or on. onCreate disables the keyguard,
 * listens for call state and registers a receiver for screen and alarm broadcasts. onDestroy
 * undoes these steps and disables the receiver and boot components that onStartCommand enabled.
 * Call state is shared through static flags. isOnCall follows the current call. wasOnCall stays
 * set until the next screen-off outside a call, so turning the screen on after a call does not
 * bring the lock screen back.
 */
package pl.meltatix.fingerscanner.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import pl.meltatix.fingerscanner.activities.FingerScanner;
import pl.meltatix.fingerscanner.support.AppLog;

public class FSLockscreenService extends Service {
	
	private BroadcastReceiver lockScreenReceiver = new LockScreenReceiver();
	private static boolean wasOnCall = false;
	/**
	 * Public so that the views can read it; FingerprintScannerView keeps its scan bitmap while
	 * this is true.
	 */
	public static boolean isOnCall = false;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PhoneStateListener phoneStateListener;

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.debug("FSLockscreenService", "onStartCommand");
		setComponentsEnabled(true);
		// START_STICKY_COMPATIBILITY asks the system to restart the service after its process is
		// killed.
		return START_STICKY_COMPATIBILITY;
	}
	
	
	private void setComponentsEnabled(boolean state) {
		int compState;
		
		if(state)
			compState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		else
			compState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		
		ComponentName receiverComponent = new ComponentName(this, LockScreenReceiver.class);
		ComponentName bootComponent = new ComponentName(this, OnBootReceiver.class);
		// DONT_KILL_APP keeps the app's process running while the component states change.
		getPackageManager().setComponentEnabledSetting(receiverComponent, compState, PackageManager.DONT_KILL_APP);
		getPackageManager().setComponentEnabledSetting(bootComponent, compState, PackageManager.DONT_KILL_APP);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.debug("FSLockscreenService", "Service onCreate");
		
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("FingerScanner");
        // The keyguard stays disabled until onDestroy calls reenableKeyguard on this same lock.
        keyguardLock.disableKeyguard();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("com.android.deskclock.ALARM_ALERT");
		filter.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT");
		filter.addAction("com.sonyericsson.alarm.ALARM_ALERT");
		filter.addAction("com.lge.alarm.alarmclock.AlarmAlert");
		filter.addAction("com.htc.android.ALARM_ALERT");
		
		phoneStateListener = new CallStateListener();
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		
		// Screen on and off broadcasts reach only receivers registered at runtime, so this
		// registration is needed even though the receiver is also a manifest component.
		registerReceiver(lockScreenReceiver, filter);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.debug("FSLockscreenService", "onDestroy");
		// Unregistering a receiver that is not registered throws. The exception is printed so that
		// the rest of the teardown still runs.
		try {
			unregisterReceiver(lockScreenReceiver);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		setComponentsEnabled(false);
		keyguardLock.reenableKeyguard();
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	
	private class CallStateListener extends PhoneStateListener {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			switch(state){
				case TelephonyManager.CALL_STATE_RINGING:
					AppLog.debug("FSLockscreenService", "ringing");
					isOnCall = true;
					wasOnCall = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					AppLog.debug("FSLockscreenService", "offhook");
					isOnCall = true;
					wasOnCall = true;
					// Broadcasts the app's KILL_ACTIVITY action when a call is answered or placed.
					sendBroadcast(new Intent("pl.meltatix.fingerscanner.KILL_ACTIVITY"));
					break;
	            case TelephonyManager.CALL_STATE_IDLE:
	            	AppLog.debug("FSLockscreenService", "idle");
	            	// Only isOnCall is cleared here. wasOnCall stays true until the next
	            	// screen-off.
	            	isOnCall = false;
	                break;
            }
		}
	}
	
	
	public static class LockScreenReceiver extends BroadcastReceiver {
		
		/**
		 * An instance field, so it is kept only between broadcasts that reach this same receiver
		 * object, and it is cleared on screen-off.
		 */
		private boolean isAlarmAlert = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.debug("FSLockscreenService", "isOnCall " + isOnCall + " | wasOnCall " + wasOnCall + " | isAlarmAlert: " + isAlarmAlert);

			String action = intent.getAction();
			
			if(Intent.ACTION_SCREEN_OFF.equals(action)) {
				AppLog.debug("FSLockscreenService", "action SCREEN_OFF");
				// No lock screen is started while a call is active, and wasOnCall stays set.
				if(isOnCall) return;
				wasOnCall = false;
				isAlarmAlert = false;
				
				Intent i = new Intent(context, FingerScanner.class);
				i.putExtra("IS_LOCKSCREEN", true);
				// Always false at this point, because of the return above.
				i.putExtra("IS_ONCALL", isOnCall);
				// CLEAR_TOP is used only on screen-off, so any activities above an existing
				// FingerScanner are closed.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				context.startActivity(i);
			} else if(Intent.ACTION_SCREEN_ON.equals(action)) {
				AppLog.debug("FSLockscreenService", "action SCREEN_ON");
				// Screen-on is skipped if a call is active, a call took place since the last
				// screen-off, or an alarm broadcast arrived since then.
				if(isOnCall || wasOnCall || isAlarmAlert) return;

				Intent i = new Intent(context, FingerScanner.class);
				i.putExtra("IS_LOCKSCREEN", true);
				i.putExtra("IS_ONCALL", isOnCall);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				context.startActivity(i);
			} else if(isAlarmAction(action)) {
				AppLog.debug("FSLockscreenService", "action ALARM_ALERT");
				isAlarmAlert = true;
			}
		}
		
		
		private boolean isAlarmAction(String action) {
			// The same five alarm actions that onCreate adds to the filter.
			return (action.equals("com.android.deskclock.ALARM_ALERT")
					|| action.equals("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT")
					|| action.equals("com.sonyericsson.alarm.ALARM_ALERT")
					|| action.equals("com.lge.alarm.alarmclock.AlarmAlert")
					|| action.equals("com.htc.android.ALARM_ALERT"));
		}
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
}
