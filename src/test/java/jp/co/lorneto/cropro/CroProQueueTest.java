/*
 * Tests how CroProManager queues posts and skips repeated ones. Events left unsent in the
 * cropro_prefs preferences are sent first and the stored list is removed. A second resume with
 * nothing changed sends no new event or config, and a changed advertising id sends both again.
 * Limited ad tracking sends the event with tracking 0. resume() sends event, config and shares in
 * that order and waits for the shares post, on the basis that all three run in order on one
 * worker.
 */
package jp.co.lorneto.cropro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lantatra.f4.bbm.an.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class CroProQueueTest {
	/**
	 * One queued event with uuid u0, as a JSON array stored under unsent_events.
	 */
	static final String UNSENT = "[{\"adid\":\"old\",\"tracking\":true,\"uuid\":\"u0\",\"created_at\":1}]";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Event and config, then shares on the same worker: once the shares post is in, the others are done. */
	private void resume() {
		// The shares count before sending is the baseline; the wait ends when one more shares post
		// arrives.
		int shares = StandInServers.requestsTo("/shares/create/cropro").size();
		CroProManager.sendEvent(app);
		CroProManager.sendConfig(app, "p1");
		CroProManager.sendShares(app, "p1", "cpn1", false, null);
		Device.runUntil(() -> StandInServers.requestsTo("/shares/create/cropro").size() > shares, 30000);
	}

	private static List<RecordedRequest> sent(String path, int count) {
		List<RecordedRequest> requests = StandInServers.requestsTo(path);
		// Asserting the count here makes every call to sent() also check that nothing extra was
		// posted.
		assertEquals(count, requests.size());
		return requests;
	}

	@Test
	public void queueIsDrainedAndOnlyChangesAreSentTheSameDay() {
		StandInServers.start();
		// the device has storage, so FingerPrint keeps its file there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences prefs = app.getSharedPreferences("cropro_prefs", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the queued entry is stored before sendEvent reads it.
		prefs.edit().putString("unsent_events", UNSENT).commit();
		resume();
		// Two attendance posts: the queued u0 first, then the current event.
		assertEquals("u0", sent("/attendance/receive", 2).get(0).form().get("uuid"));
		sent("/config/receive", 1);
		// The queue key is removed once it has been drained.
		assertNull(prefs.getString("unsent_events", null));

		resume();
		sent("/attendance/receive", 2);
		sent("/config/receive", 1);

		// Changing the stored adid to ad2 makes the third resume send a new event and a new config
		// that carry it.
		app.getSharedPreferences("gms_ads", Context.MODE_PRIVATE).edit().putString("adid", "ad2").commit();
		resume();
		assertEquals("ad2", sent("/attendance/receive", 3).get(2).form().get("adid"));
		assertEquals("ad2", sent("/config/receive", 2).get(1).form().get("adid"));

		// With limited tracking on, one more event is sent although the adid is unchanged, and its
		// tracking field is "0".
		AdvertisingIdClient.setLimitAdTrackingEnabled(true);
		CroProManager.sendEvent(app);
		// sendEvent alone posts no shares, so the wait counts attendance posts instead of using
		// resume().
		Device.runUntil(() -> StandInServers.requestsTo("/attendance/receive").size() == 4, 30000);
		assertEquals("0", sent("/attendance/receive", 4).get(3).form().get("tracking"));
	}
}
