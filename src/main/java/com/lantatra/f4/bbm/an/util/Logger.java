/*
 * Each method passes straight through to android.util.Log at one level; calls without a tag use
 * TAG.
 */
package com.lantatra.f4.bbm.an.util;

import android.util.Log;

/**
 * The app's log, onto android.util.Log; a message without a tag goes under "BB".
 */
public class Logger {
	/**
	 * The tag that d and i use when the caller gives none.
	 */
	private static final String TAG = "BB";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable t) {
		Log.d(tag, message, t);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
	}
}
