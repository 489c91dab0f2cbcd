/*
 * Tells the game server about push registration and records the outcome in GCMRegistrar. register
 * and unregister build the same register-page URL, call post, and then mark the device as
 * registered or not registered on the server. register returns false when an IOException is thrown
 * before that mark. post prepares a GET connection with caching off, adds the game user id from
 * SettingUtils, and hands the connection to a BackgroundLoader whose handler ignores the reply.
 */
package com.lantatra.f4.bbm.an.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.lantatra.f4.bbm.an.contants.AppUrl;
import com.lantatra.f4.bbm.an.util.BackgroundLoader;
import com.lantatra.f4.bbm.an.util.Misc;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ServerUtils {

	public static boolean register(final Context context, final String register_id) {
		boolean result = false;
		try {
			URL url = new URL(Misc.url(AppUrl.PushNotificationRegisterPage));
			post(context, url, register_id);
			GCMRegistrar.setRegisteredOnServer(context, true);
			result = true;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	public static void unregister(final Context context, final String register_id) {
		try {
			URL url = new URL(Misc.url(AppUrl.PushNotificationRegisterPage));
			post(context, url, null);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			// OK.
		}
	}

	private static void post(Context context, URL url, String register_id)
			throws IOException {
		SettingUtils settings = new SettingUtils(context);

		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("GET");
		http.setUseCaches(false);
		http.setDefaultUseCaches(false);

		// unregister passes null, so its request carries only the user id header, and an empty id
		// is left out the same way.
		if (register_id != null && !register_id.isEmpty()) {
			http.addRequestProperty("F4S_AND_REG_ID", register_id);
		}

		http.addRequestProperty("F4S_IOS_USER_ID", settings.getGameUserId());

		try {
			new BackgroundLoader(new BackgroundLoader.Handler() {
				@Override
				public void handle(BackgroundLoader.LoadedInfo result) {
					// Nothing to do
				}
			}).execute(http);
		} catch (Exception ex) {
			// Wrapping the failure as a RuntimeException means the IOException handlers in
			// register and unregister do not catch it, so it reaches their caller.
			throw new RuntimeException(ex);
		}
	}

}
