// Stand-in for the GCM client library (GCMRegistrar): checks the device and manifest, keeps the
// registration id and the "registered on server" flag in SharedPreferences, and asks the push
// server stand-in for a registration id.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * The library also throws when the Google Services Framework package is missing; this stub
	 * checks only the API level.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API level 8 (is " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info for " + packageName, e);
		}
		if (info.requestedPermissions != null) {
			for (String p : info.requestedPermissions) {
				if (permission.equals(p)) {
					return;
				}
			}
		}
		if (info.permissions != null) {
			for (PermissionInfo p : info.permissions) {
				if (permission.equals(p.name)) {
					return;
				}
			}
		}
		throw new IllegalStateException("Application does not define permission " + permission);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Hands off to PushServerStandIn instead of sending the library's registration request to
	 * Google services.
	 */
	public static void register(Context context, String... senderIds) {
		PushServerStandIn.register(context, senderIds);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
	}

	static void setRegistrationId(Context context, String id) {
		prefs(context).edit().putString(KEY_REG_ID, id).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
