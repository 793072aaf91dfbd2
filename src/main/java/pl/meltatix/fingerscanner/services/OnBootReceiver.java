/*
 * Logs and starts FSLockscreenService when the system reports that boot has completed.
 */
package pl.meltatix.fingerscanner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.meltatix.fingerscanner.support.AppLog;

/**
 * Enabled by FSLockscreenService while it runs, so the lockscreen service comes back after a
 * reboot.
 */
public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored, and comparing from the constant side makes a null action
		// simply fail the check.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			AppLog.debug("OnBootReceiver", "boot completed, starting lockscreen service");
			context.startService(new Intent(context, FSLockscreenService.class));
		}
	}
}
