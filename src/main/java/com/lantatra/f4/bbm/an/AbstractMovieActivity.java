/*
 * Plays a bundled video full screen and moves to the next activity when the video ends or is
 * touched. The video comes from getMovieResourceId. When that returns null, the intent's
 * "filename" extra is looked up in ResourceIdConverter, and the "moveto" extra names the target
 * class, with MainActivity used if that class cannot be loaded. onPause saves the playback
 * position and sets paused, and onResume seeks back to it. When the background-music setting is
 * off, the video plays muted.
 */
package com.lantatra.f4.bbm.an;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.SettingUtils;

public abstract class AbstractMovieActivity extends AbstractMoveNextActivity {
	private boolean paused = false;
	/**
	 * Milliseconds from getCurrentPosition, used only while paused is true.
	 */
	private int stopPosition = 0;

	protected AbstractMovieActivity(Class<? extends Activity> moveToClass) {
		super(R.layout.activity_movie, moveToClass);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Integer videoResourceId = getMovieResourceId();
		if (videoResourceId == null) {
			Intent intent = getIntent();
			String filename = intent.getStringExtra("filename");
			String moveToClassName = intent.getStringExtra("moveto");
			// Null when ResourceIdConverter.build has not run or the name is not a raw resource.
			videoResourceId = ResourceIdConverter.get().get(filename);
			
			try {
				// The extra must hold a fully qualified class name, because Class.forName does not
				// resolve short names.
				setMoveTo((Class<? extends Activity>) Class.forName(moveToClassName));
			} catch (ClassNotFoundException e) {
				setMoveTo(MainActivity.class);
			}
		}
		
		VideoView videoView = ((VideoView) findViewById(R.id.videoView1));
		// Builds an android.resource URI of the form package/numeric-id, which VideoView can open
		// directly from the raw resources.
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoResourceId));
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				moveNext();
				return false;
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				moveNext();
			}
		});
		final Context appContext = getApplicationContext(); 
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				SettingUtils settingUtils = new SettingUtils(appContext);
				// Defaults to true, so sound plays unless the setting was explicitly turned off.
				boolean bgmEnable = settingUtils.getBoolean(Settings.BGM_ENABLE, true);
				if (!bgmEnable) {
			        // Sets the left and right channels to zero.
			        mp.setVolume(0, 0);
				}
			}
		});
		videoView.start();
	}

	@Override
	protected void onPause() {
		VideoView videoView = ((VideoView) findViewById(R.id.videoView1));
		// Saves the position only while playing, so a video that has finished or not yet started
		// is not restarted on resume.
		if (videoView.isPlaying()) {
			stopPosition = videoView.getCurrentPosition();
			videoView.pause();
			paused = true;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		VideoView videoView = ((VideoView) findViewById(R.id.videoView1));
		if (paused) {
			// Continues from the saved point, for example 12000 ms, instead of from the start.
			videoView.seekTo(stopPosition);
			videoView.start();
			paused = false;
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		VideoView videoView = ((VideoView) findViewById(R.id.videoView1));
		videoView.stopPlayback();
		super.onStop();
		
		// Detaches the listeners and the video as soon as the screen stops, since the base onStop
		// has already finished the activity.
		onDestroy();
    }
	
	@Override
	protected void onDestroy() {
		VideoView videoView = ((VideoView) findViewById(R.id.videoView1));
		videoView.setOnTouchListener(null);
		videoView.setOnCompletionListener(null);
		videoView.setVideoURI(null);
		super.onDestroy();
	}
	
	protected abstract Integer getMovieResourceId();
}
