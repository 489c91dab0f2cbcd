package jp.co.lorneto.cropro;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lantatra.f4.bbm.an.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
	@Test
	public void sendEventPostsItsQueueSignedAndEmptiesIt() throws Exception {
		StandInServers.start();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("cropro_prefs", Context.MODE_PRIVATE);
		// The queue is seeded before createInstance, so the manager starts with it in place.
		prefs.edit().putString("unsent_events", CroProQueueTest.UNSENT).commit();
		EventManager.createInstance(app);
		EventManager.getInstance().sendEvent();
		// The key disappearing is the sign that the queue was sent and emptied.
		Device.runUntil(() -> !prefs.contains("unsent_events"), 30000);
		List<RecordedRequest> events = StandInServers.requestsTo("/attendance/receive");
		assertEquals(2, events.size());
		assertEquals("u0", events.get(0).form().get("uuid"));
		// The header must equal the signature recomputed from the recorded request.
		assertEquals(CroProManagerTest.signature(events.get(1)), events.get(1).header("X-Auth-Signature"));
	}
}
