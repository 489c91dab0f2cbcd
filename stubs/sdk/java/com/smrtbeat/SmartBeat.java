// Stand-in for SmartBeat (crash and log reporting service): keeps what the app hands it
// (API key, user id, switches) so a run can show it; nothing is sent anywhere.
package com.smrtbeat;

import android.app.Application;

public final class SmartBeat {
	private static volatile String apiKey;
	private static volatile String userId;
	private static volatile boolean autoScreenCapture;
	private static volatile boolean logCat;

	private SmartBeat() {
	}

	public static void initAndStartSession(Application application, String key) {
		apiKey = key;
	}

	public static void enableAutoScreenCapture() {
		autoScreenCapture = true;
	}

	public static void enableLogCat() {
		logCat = true;
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
