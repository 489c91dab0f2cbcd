package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.google.android.gcm.PushServerStandIn;
import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.receiver.ClaconBroadcastReceiver;
import com.lantatra.f4.bbm.an.receiver.ClaconUtl;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import java.util.Calendar;

import jp.appAdForce.android.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class LogoSegaActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same application as the activity, so it reads and writes the same stored settings.
	 */
	private final SettingUtils settings = new SettingUtils(app);

	@Before
	public void setUp() {
		StandInServers.start();
		StandInServers.clear();
	}

	@After
	public void tearDown() {
		ClaconUtl.setTestCurrentDate(null);
	}

	@Test
	public void launchRegistersSetsAlarmAndMovesOnAfterFade() {
		Calendar now = Calendar.getInstance();
		now.set(2024, Calendar.MAY, 15, 11, 0, 0);
		// ClaconUtl reads this fixed time, so the alarm time below can be worked out exactly.
		ClaconUtl.setTestCurrentDate(now);
		settings.setString(Settings.LAST_ACCESS_URL, "http://web2.app.example/bb/top");
		AdManager.SENT_CONVERSIONS.clear();
		long start = System.currentTimeMillis();
		LogoSegaActivity activity = Robolectric.buildActivity(LogoSegaActivity.class).setup().get();

		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// Robolectric does not run started services, so the test builds the service and hands it
		// the captured intent itself.
		Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
		RecordedRequest push = StandInServers.awaitRequest("/bb/push_register", 10000);
		assertEquals(PushServerStandIn.ISSUED.get(PushServerStandIn.ISSUED.size() - 1), push.header("F4S_AND_REG_ID"));
		assertEquals(settings.getGameUserId(), push.header("F4S_IOS_USER_ID"));
		assertTrue(AdManager.SENT_CONVERSIONS.contains("default"));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		now.set(Calendar.HOUR_OF_DAY, 12);
		// The alarm is due one hour on, at 12:00:00. Calendar.set keeps the milliseconds from
		// getInstance, so both sides are compared in whole seconds.
		assertEquals(now.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
		assertEquals(ClaconBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertNull(settings.getString(Settings.LAST_ACCESS_URL, null));

		View logo = activity.findViewById(R.id.imageView1);
		Device.runUntil(() -> logo.getAnimation() instanceof AlphaAnimation, 10000);
		Intent[] next = new Intent[1];
		// The array slot lets the lambda keep the intent it polled, because a lambda cannot assign
		// a local.
		Device.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
		assertEquals(OpeningMovieActivity.class.getName(), next[0].getComponent().getClassName());
		// At least 4000 ms pass between building the activity and moving on.
		assertTrue(System.currentTimeMillis() - start >= 4000);
	}

	@Test
	public void storedRegistrationIdIsSentAgain() {
		// A REGISTRATION intent with an id makes the service store and send it; that first send is
		// awaited and cleared, so only the second send is checked.
		Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-stored");
		Robolectric.buildService(GCMIntentService.class, registered).create().get().onHandleIntent(registered);
		StandInServers.awaitRequest("/bb/push_register", 10000);
		StandInServers.clear();

		Robolectric.buildActivity(LogoSegaActivity.class).setup();
		// With an id stored, the screen starts no registration service and sends the stored id
		// directly.
		assertNull(shadowOf(app).getNextStartedService());
		RecordedRequest push = StandInServers.awaitRequest("/bb/push_register", 10000);
		assertEquals("APA91-stored", push.header("F4S_AND_REG_ID"));
		assertEquals(settings.getGameUserId(), push.header("F4S_IOS_USER_ID"));
	}
}
