/*
 * A single Robolectric test that touches the logo while it fades and checks that the opening movie
 * screen starts just once and that no timer thread remains after the screen stops.
 */
package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogoF4ActivityTest {
	@Test
	public void touchOnLogoMovesToOpeningMovie() {
		ActivityController<LogoF4Activity> controller = Robolectric.buildActivity(LogoF4Activity.class).setup();
		View logo = controller.get().findViewById(R.id.imageView1);
		// touched while the logo fades: the move happens once, and no timer outlives the screen
		Device.runUntil(() -> logo.getAnimation() instanceof AlphaAnimation, 10000);
		long now = SystemClock.uptimeMillis();
		// A down event at (1, 1) with no meta state.
		logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OpeningMovieActivity.class.getName(), next.getComponent().getClassName());
		Device.runFor(1500);
		// After another 1.5 seconds, no second start may be recorded.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		controller.pause().stop();
		// java.util.Timer names its threads "Timer-" and a number, so this waits until every such
		// thread has ended after stop.
		Device.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")), 5000);
	}
}
