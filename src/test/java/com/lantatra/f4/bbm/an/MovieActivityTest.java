/*
 * Checks the movie screen that is started with a filename and a class name in its intent. It plays
 * the raw resource of that name and, once playback completes, opens the named class, falling back
 * to MainActivity when the name does not resolve. play builds the activity with that intent and
 * returns the shadow of its video view; nextScreen reads which activity was started.
 */
package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// MainActivity builds the map before the program reaches this screen
		ResourceIdConverter.get().build(app);
	}

	private ShadowVideoView play(String filename, String moveto) {
		Intent intent = new Intent(app, MovieActivity.class).putExtra("filename", filename).putExtra("moveto", moveto);
		// setup() runs create, start and resume, so the video URI and the completion listener are
		// already set when the shadow is returned.
		return shadowOf((android.widget.VideoView) Robolectric.buildActivity(MovieActivity.class, intent).setup().get().findViewById(R.id.videoView1));
	}

	private String nextScreen() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void playsNamedVideoThenOpensNamedClass() {
		ShadowVideoView player = play("first", WaitActivity.class.getName());
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.first, player.getVideoURIString());
		// Calling the completion listener directly simulates playback reaching its end.
		player.getOnCompletionListener().onCompletion(null);
		assertEquals(WaitActivity.class.getName(), nextScreen());
	}

	@Test
	public void unknownClassOpensMain() {
		play("first", "com.lantatra.f4.bbm.an.NoSuchActivity").getOnCompletionListener().onCompletion(null);
		assertEquals(MainActivity.class.getName(), nextScreen());
	}
}
