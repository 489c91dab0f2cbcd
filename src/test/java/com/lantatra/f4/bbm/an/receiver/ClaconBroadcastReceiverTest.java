/*
 * Tests the receiver that runs when its alarm fires. It sends a check request with the user id and
 * device headers. On an OK answer it posts a notification whose text depends on the current time,
 * with a content intent for the logo screen activity, and it sets the next alarm for the following
 * slot. ClaconUtl.setTestCurrentDate fixes the clock that the slot and message lookups read, and
 * tearDown clears it. The cases show slots at 12:00, 19:00 and 22:00, with later times rolling
 * over to 12:00 the next day.
 */
package com.lantatra.f4.bbm.an.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.lantatra.f4.bbm.an.LogoSegaActivity;
import com.lantatra.f4.bbm.an.R;
import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.NoahUtils;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import java.util.Calendar;

import jp.noahapps.sdk.Noah;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ClaconBroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		StandInServers.start();
		// clear drops requests recorded by earlier tests, so awaitRequest sees only this test's
		// check.
		StandInServers.clear();
		// the check runs at once on this thread; its answer is handled when the main looper runs
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Resetting to null keeps a fixed date from leaking into later tests.
		ClaconUtl.setTestCurrentDate(null);
	}

	private static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so times built here compare exactly at
		// second resolution.
		c.clear();
		c.set(year, month, day, hour, minute);
		return c;
	}

	private void alarmGoesOff() {
		// The receiver is called directly, as the alarm would call it.
		new ClaconBroadcastReceiver().onReceive(app, new Intent(app, ClaconBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okNotifiesSlotMessageAndSetsNextAlarm() {
		// 19:30 lies between the 19:00 and 22:00 slots, so the expected text is the second slot's
		// and the next alarm is 22:00 the same day.
		ClaconUtl.setTestCurrentDate(at(2024, Calendar.MAY, 15, 19, 30));
		alarmGoesOff();
		RecordedRequest check = StandInServers.awaitRequest("/bb/clacon_check", 10000);
		assertEquals(new SettingUtils(app).getGameUserId(), check.header("USER_ID_FBA9X88MAE"));
		assertEquals(NoahUtils.getMacAddressString(), check.header("F4S_IOS_ADDRESS"));
		assertEquals(Build.HARDWARE, check.header("F4S_IOS_PLATFORM"));
		assertEquals(Noah.getNoahID(), check.header("F4S_IOS_NOAHID"));

		Notification n = notifications.getNotification(R.string.app_name);
		assertEquals("第2クラコン開戦！あなたの攻撃で勝利を掴め！", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(LogoSegaActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Both sides are divided by 1000, so the alarm time is compared to the second.
		assertEquals(at(2024, Calendar.MAY, 15, 22, 0).getTimeInMillis() / 1000, alarms.getNextScheduledAlarm().triggerAtTime / 1000);
	}

	@Test
	public void otherAnswerDoesNothing() {
		// a blank user id: the server answers NG
		new SettingUtils(app).setString(Settings.GAME_USER_ID, " ");
		alarmGoesOff();
		assertNotNull(StandInServers.awaitRequest("/bb/clacon_check", 10000));
		assertEquals(0, notifications.size());
		// A failed check also leaves no alarm, so nothing fires again.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void nextClaconTimeIsNextSlot() {
		// Each pair is a current time and the expected next slot. 11:59 gives 12:00, 12:30 gives
		// 19:00 and 21:59 gives 22:00. 23:00 on the last day of a year gives 12:00 on the first
		// day of the next, crossing both day and year.
		Calendar[][] cases = {
			{ at(2024, Calendar.MAY, 15, 11, 59), at(2024, Calendar.MAY, 15, 12, 0) },
			{ at(2024, Calendar.MAY, 15, 12, 30), at(2024, Calendar.MAY, 15, 19, 0) },
			{ at(2024, Calendar.MAY, 15, 21, 59), at(2024, Calendar.MAY, 15, 22, 0) },
			{ at(2024, Calendar.DECEMBER, 31, 23, 0), at(2025, Calendar.JANUARY, 1, 12, 0) },
		};
		for (Calendar[] c : cases) {
			ClaconUtl.setTestCurrentDate(c[0]);
			assertEquals(c[1].getTimeInMillis() / 1000, ClaconUtl.getNextClaconTime().getTimeInMillis() / 1000);
		}
	}

	@Test
	public void messageFitsWeekdayAndSlot() {
		// Monday 13:59, Sunday 14:00 and Saturday 21:00 each expect their own message text.
		ClaconUtl.setTestCurrentDate(at(2024, Calendar.MAY, 13, 13, 59));
		assertEquals("第１クラコン開戦！今日の戦い始めです忘れずに参戦しましょう！", ClaconUtl.getNotificationMessage());
		ClaconUtl.setTestCurrentDate(at(2024, Calendar.MAY, 19, 14, 0));
		assertEquals("第2クラコン開戦！戦士たちよその戦いに刮目せよ！", ClaconUtl.getNotificationMessage());
		ClaconUtl.setTestCurrentDate(at(2024, Calendar.MAY, 18, 21, 0));
		assertEquals("第3クラコン開戦！その力みんなのために使ってください！", ClaconUtl.getNotificationMessage());
	}
}
