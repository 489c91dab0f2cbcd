/*
 * Shows a logo image, fades it out and then opens the next activity, or moves on at once when the
 * image is touched. onResume starts a timer that, after 3000 ms, posts the fade animation to the
 * UI thread and starts a second 1000 ms timer that calls moveNext. onStop sets isStopped and
 * cancels the outer timer, and the inner timer checks that flag before moving on.
 */
package com.lantatra.f4.bbm.an;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractLogoActivity extends AbstractMoveNextActivity {
	private Timer timer = null;
	/**
	 * Volatile because onResume and onStop write it on the main thread while the Timer thread
	 * reads it.
	 */
	private volatile boolean isStopped = false;
	
	public AbstractLogoActivity(int layoutResId, Class<? extends Activity> moveToClass) {
		super(layoutResId, moveToClass);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = findViewById(R.id.imageView1);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				moveNext();
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		// Fade out the logo after a while, then move on
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				final View view = findViewById(R.id.imageView1);
				// TimerTask runs on the timer's own thread, so the animation is posted to run on
				// the UI thread that owns the view.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout));
						
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
						    public void run() {
								// Only guarded at the final step: if the activity stopped or a touch
								// already moved on during the fade, no transition is started.
								if (!isStopped && !isFinishing()) {
									moveNext();
								}
								// Cancelling ends this single-use timer's thread after its one
								// run.
								timer.cancel();
						    }
						}, 1000);
					}
				});
			}
		}, 3000);
		// Cleared on each resume so that, after a stop and resume, the transition is allowed
		// again.
		isStopped = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		isStopped = true;
		// onResume schedules a new timer
		if (timer != null) {
			timer.cancel();
		}
		super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		View view = findViewById(R.id.imageView1);
		view.setOnTouchListener(null);
		super.onDestroy();
	}
}
