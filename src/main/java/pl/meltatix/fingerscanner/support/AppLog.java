/*
 * Passes each tag and message unchanged to the android.util.Log call of the same severity, giving
 * the app one place through which its logging goes.
 */
package pl.meltatix.fingerscanner.support;

import android.util.Log;

/**
 * Thin wrapper of android.util.Log used across the app.
 */
public class AppLog {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}
}
