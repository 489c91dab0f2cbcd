// Stand-in for Google Play services (AdvertisingIdClient): one advertising id for the device, a
// UUID made once and kept in the application's SharedPreferences "gms_ads". Ad tracking is not
// limited unless a test says so with setLimitAdTrackingEnabled.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
	private static final String PREFERENCES = "gms_ads";
	private static final String KEY_ID = "adid";

	private static volatile boolean limitAdTracking;

	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	private AdvertisingIdClient() {
	}

	/**
	 * Works on the main thread here. Play services throws IllegalStateException there.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id;
		synchronized (AdvertisingIdClient.class) {
			id = prefs.getString(KEY_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_ID, id).commit();
			}
		}
		return new Info(id, limitAdTracking);
	}

	/** For tests: whether the user has limited ad tracking (false unless set). */
	public static void setLimitAdTrackingEnabled(boolean limited) {
		limitAdTracking = limited;
	}
}
