/*
 * Checks the opening movie screen. On setup it plays the raw opening resource and stores
 * IS_FIRST_MOVIE as false, and when playback completes it moves to WaitActivity. The second test
 * feeds the prepared listener a player at full volume to show that a disabled BGM setting mutes
 * it. It then pauses and resumes the activity to show that the playback position is restored and
 * playback restarts.
 */
package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class OpeningMovieActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void playsOpeningThenMovesToWait() {
		VideoView video = Robolectric.buildActivity(OpeningMovieActivity.class).setup().get().findViewById(R.id.videoView1);
		ShadowVideoView player = shadowOf(video);
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.opening, player.getVideoURIString());
		// The default of true makes the assertion pass only if the activity actually wrote false.
		assertFalse(new SettingUtils(app).getBoolean(Settings.IS_FIRST_MOVIE, true));

		player.getOnCompletionListener().onCompletion(null);
		assertEquals(WaitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mutedWhenBgmOffAndPauseResumeKeepsPosition() {
		ActivityController<OpeningMovieActivity> controller = Robolectric.buildActivity(OpeningMovieActivity.class).setup();
		VideoView video = controller.get().findViewById(R.id.videoView1);
		// The setting changes after setup but before onPrepared, so the listener must read it at
		// prepare time, not when the activity was created.
		new SettingUtils(app).setBoolean(Settings.BGM_ENABLE, false);
		MediaPlayer mp = new MediaPlayer();
		// Volume starts at 1, so 0 on both channels can only come from the listener.
		mp.setVolume(1, 1);
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
		assertEquals(0f, shadowOf(mp).getRightVolume(), 0f);

		// 1500 ms is the position the activity must remember across the pause.
		video.seekTo(1500);
		controller.pause();
		// the device's player loses its place while the screen is paused
		video.seekTo(0);
		controller.resume();
		// Reading 1500 after the view was reset to 0 shows that the activity seeks back to its
		// saved position on resume.
		assertEquals(1500, video.getCurrentPosition());
		assertTrue(video.isPlaying());
	}
}
