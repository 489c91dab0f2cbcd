/*
 * Tests GCMIntentService by handing intents straight to onHandleIntent. Registration intents are
 * expected to reach /bb/push_register on StandInServers, and a message intent is expected to post
 * a notification that opens MainActivity.
 */
package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lantatra.f4.bbm.an.util.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Creates the service through Robolectric and calls onHandleIntent directly, so the test does
	 * not wait for a worker thread.
	 */
	private void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void registrationChangesReachPushRegisterPage() {
		// Starts the servers and clears any recorded requests before the first registration.
		StandInServers.start();
		StandInServers.clear();
		String userId = new SettingUtils(app).getGameUserId();
		deliver(new Intent(REGISTRATION).putExtra("registration_id", "APA91-new"));
		// Waits up to 10 seconds for the request. The headers should carry the new registration id
		// and the saved game user id.
		RecordedRequest registered = StandInServers.awaitRequest("/bb/push_register", 10000);
		assertEquals("APA91-new", registered.header("F4S_AND_REG_ID"));
		assertEquals(userId, registered.header("F4S_IOS_USER_ID"));

		StandInServers.clear();
		// An unregistration carries the package name under "unregistered"; the next request should
		// have no registration id header but keep the user id.
		deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
		RecordedRequest unregistered = StandInServers.awaitRequest("/bb/push_register", 10000);
		assertNull(unregistered.header("F4S_AND_REG_ID"));
		assertEquals(userId, unregistered.header("F4S_IOS_USER_ID"));
	}

	@Test
	public void messageShowsNotificationOpeningMain() {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "クラコン開始"));
		// The notification is looked up under the id R.string.app_name, so the service is expected
		// to post it under that id.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertEquals("クラコン開始", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent should open MainActivity and carry the message text under
		// GCM_MESSAGE.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("クラコン開始", open.getStringExtra("GCM_MESSAGE"));
	}
}
