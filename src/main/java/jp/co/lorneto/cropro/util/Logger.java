/*
 * Logs under the tag CroPro; verbose, info and debug messages appear only when Config.DEBUG is
 * true, while warnings and errors are always written.
 */
package jp.co.lorneto.cropro.util;

import android.util.Log;

import jp.co.lorneto.cropro.Config;

public class Logger {
	private static final String TAG = "CroPro";

	public static final void v(String message) {
		if (Config.DEBUG) {
			Log.v(TAG, message);
		}
	}
	
	public static final void i(String message) {
		if (Config.DEBUG) {
			Log.i(TAG, message);
		}
	}
	
	public static final void d(String message) {
		if (Config.DEBUG) {
			Log.d(TAG, message);
		}
	}
	
	public static final void w(String message) {
		Log.w(TAG, message);
	}
	
	public static final void e(String message) {
		Log.e(TAG, message);
	}
}
