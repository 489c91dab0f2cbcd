package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoF4ActivityTest {
	@Test
	public void touchOnLogoMovesToOpeningMovie() {
		LogoF4Activity activity = Robolectric.buildActivity(LogoF4Activity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.imageView1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OpeningMovieActivity.class.getName(), next.getComponent().getClassName());
	}
}
