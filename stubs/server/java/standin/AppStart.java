package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import com.google.android.gcm.GCMBaseIntentService;
import com.lantatra.f4.bbm.an.MainActivity;
import com.lantatra.f4.bbm.an.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches the app from its launcher in its host, Robolectric, as a device would
 * (mvn -Pstart test). It does the device's part only: the stand-in servers and store are there,
 * media files have a length, real time passes, each activity the app starts is created in turn,
 * the movie ends when its player completes and GCM's intents reach their service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private static final long MOVIE_MILLIS = 1000;

	@Test
	public void launch() throws Exception {
		StandInServers.start();
		// the device has external storage (the app keeps its user id and CroPro fingerprint there)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		PlayStore.install(app);
		// Every media source gets the same one-second duration here, whatever the file, whereas a
		// device's MediaPlayer reads the length from the media itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) MOVIE_MILLIS, 0));

		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (true) {
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).setup();
			System.out.println("[start] screen: " + screen.getSimpleName());
			if (screen == MainActivity.class) {
				showTopPage(controller.get());
				break;
			}
			next = waitForNextScreen(app, controller.get());
			controller.pause().stop();
		}
		for (RecordedRequest request : StandInServers.requests()) {
			System.out.println("[start] stand-in got: " + request + " " + request.headers);
		}
	}

	private static Intent waitForNextScreen(Application app, Activity activity) throws Exception {
		long shown = System.currentTimeMillis();
		long deadline = shown + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices(app);
			VideoView video = activity.findViewById(R.id.videoView1);
			if (video != null && System.currentTimeMillis() - shown >= MOVIE_MILLIS) {
				System.out.println("[start] the movie's player completes");
				// A real MediaPlayer passes itself to onCompletion; this call passes null instead.
				shadowOf(video).getOnCompletionListener().onCompletion(null);
			}
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(20);
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " started no next screen");
	}

	private static void runStartedServices(Application app) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			System.out.println("[start] service: " + service.getSimpleName() + " " + intent.getAction());
			GCMBaseIntentService gcm = (GCMBaseIntentService) Robolectric.buildService(service.asSubclass(GCMBaseIntentService.class), intent).create().get();
			// IntentService runs onHandleIntent on its own worker thread after onStartCommand;
			// here it runs directly on the test thread, with no onStartCommand.
			gcm.onHandleIntent(intent);
		}
	}

	private static void showTopPage(Activity main) throws Exception {
		ShadowWebView web = shadowOf((android.webkit.WebView) main.findViewById(R.id.webView1));
		long deadline = System.currentTimeMillis() + 30000;
		while (web.getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
		if (page == null) {
			throw new AssertionError("MainActivity showed no page");
		}
		System.out.println("[start] MainActivity shows " + page.baseUrl + ": " + page.data);
	}
}
