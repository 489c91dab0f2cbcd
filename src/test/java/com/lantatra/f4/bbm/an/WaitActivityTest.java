/*
 * Checks the waiting screen from start to finish. It keeps the screen on and cycles its wait
 * frames. A touch starts nothing until login finishes; the login request carries the game user id,
 * and its answer stores the token and opens MainActivity. A touch after that opens MainActivity
 * again. The AsyncTask executor is replaced by a list, so the login request is held until the
 * frames have been checked and then run on its own thread.
 */
package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lantatra.f4.bbm.an.util.AuthUtils;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.GameServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WaitActivityTest {
	@Test
	public void animatesThenLogsInAndMovesToMain() {
		StandInServers.start();
		// With a null token, the later token check can pass only if the login set it.
		AuthUtils.setAuthToken(null);
		// the login request waits until the frames were seen (its 200 stops them)
		List<Runnable> held = new CopyOnWriteArrayList<>();
		// With held::add as the executor, each submitted task is queued instead of run; the test
		// later expects exactly one.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<WaitActivity> controller = Robolectric.buildActivity(WaitActivity.class).setup();
		WaitActivity activity = controller.get();
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		// frames change 2 s after a resume, then every 250 ms (timed from a second resume: the first shows slowly here)
		ImageView frame = activity.findViewById(R.id.imageView2);
		controller.pause();
		Device.runFor(100);
		// The frame shown at pause is the baseline, so any change after the resume must come from
		// the restarted timer.
		int shown = frameOf(frame);
		long resumed = System.currentTimeMillis();
		controller.resume();
		Device.runUntil(() -> frameOf(frame) != shown, 10000);
		// The first change must not come before the 2000 ms delay, measured from the resume.
		assertTrue(System.currentTimeMillis() - resumed >= 2000);
		// Reaching wait_04 shows that the cycle keeps going after the first change.
		Device.runUntil(() -> frameOf(frame) == R.drawable.wait_04, 10000);

		View screen = activity.findViewById(R.id.imageView1);
		touch(screen);
		// While the login is still held, a touch starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		assertEquals(1, held.size());
		// Running the queued task on a separate thread lets the request block on the network while
		// this thread waits in runUntil.
		new Thread(held.get(0)).start();
		// peek leaves the started intent queued for the getNextStartedActivity check below.
		Device.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		String userId = new SettingUtils(app).getGameUserId();
		assertEquals(userId, StandInServers.awaitRequest("/bb/login", 0).header("USER_ID_FBA9X88MAE"));
		// The stored token must be the one the server derives from that same user id.
		assertEquals(GameServer.tokenFor(userId), AuthUtils.getAuthToken());

		touch(screen);
		// After login, a touch opens MainActivity again.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static int frameOf(ImageView view) {
		// Frames are compared by the drawable resource id they were created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1,1) is sent, with no matching ACTION_UP.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
