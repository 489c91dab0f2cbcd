package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.NoahUtils;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import jp.appAdForce.android.LtvManager;
import jp.noahapps.sdk.Noah;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.PlayStore;
import standin.RecordedRequest;
import standin.StandInServers;

/** Jobs 7 and 8: game: commands and bb-api: calls from the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPageCallTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView web;

	@Before
	public void showTopPage() {
		StandInServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaInfo(1000, 0) gives each player a 1000 ms length and no preparing delay, so
		// background music can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.webView1);
		Device.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
	}

	private void page(String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// Runs every task queued on the main looper, such as dialogs and posted view changes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private CharSequence popup() {
		// Reads the message of the most recently created alert dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/** The alpha the next fade-in of the mask reaches. */
	private float fadeAlpha() {
		// INDICATOR_START fades the mask in. Sampling the animation now starts it, and sampling 10
		// seconds later is past its end, so t holds its final alpha.
		page("game:INDICATOR_START");
		Animation fade = activity.findViewById(R.id.view1).getAnimation();
		Transformation t = new Transformation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		fade.getTransformation(now, t);
		fade.getTransformation(now + 10000, t);
		return t.getAlpha();
	}

	/**
	 * Under this locale the test expects FADE:0.5 to be read as one half and the sensor values to
	 * be sent with points, as 9.500000.
	 */
	@Test
	@Config(qualifiers = "de-rDE") // a device whose locale writes a decimal comma
	public void eachGameCommandReachesItsOwnBranch() {
		SettingUtils settings = activity.getSettingUtils();
		page("game:SE_DISABLE");
		assertFalse(settings.getBoolean(Settings.SE_ENABLE, true));
		page("game:SE_ENABLE");
		assertTrue(settings.getBoolean(Settings.SE_ENABLE, false));
		page("game:BGM_DISABLE");
		assertFalse(settings.getBoolean(Settings.BGM_ENABLE, true));
		page("game:SOUND_SETTING");
		// SOUND_SETTING sends the stored background music setting to the page, which is false just
		// after BGM_DISABLE.
		assertEquals("javascript:(function(){mediaBGMSetting(false);})()", lastUrl());
		page("game:BGM_ENABLE");
		assertTrue(settings.getBoolean(Settings.BGM_ENABLE, false));

		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Keeps the shadow of each player created from here on, so the size check below counts
		// players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		page("game:BGM:bgm_main");
		assertEquals(State.STARTED, players.get(0).getState());
		page("game:BGM_PAUSE");
		assertEquals(State.PAUSED, players.get(0).getState());
		page("game:BGM_RESUME");
		assertEquals(State.STARTED, players.get(0).getState());
		page("game:BGM_STOP");
		// END means the player was released; a size of 1 shows that pause and resume kept the same
		// player.
		assertEquals(State.END, players.get(0).getState());
		assertEquals(1, players.size());

		page("game:FADE:0.5");
		assertEquals(0.5f, fadeAlpha(), 0.001f);
		page("game:FADE_DEFAULT");
		// FADE_DEFAULT returns the mask to an alpha of 0.1.
		assertEquals(0.1f, fadeAlpha(), 0.001f);

		page("game:NOTIFY_CAR:123");
		// LtvManager.SENT records each report; the last one must carry the id 123 taken from the
		// command.
		assertEquals(123, LtvManager.SENT.get(LtvManager.SENT.size() - 1).id);
		page("game:CLEAR_CACHE");
		assertEquals(activity.getString(R.string.message_cache_cleared), popup().toString());
		page("game:SHOW_NATIVE_ERROR");
		assertEquals(activity.getString(R.string.message_navigation_error), popup().toString());
		page("game:NOAH_COMMIT:act");
		// The commit runs off the main thread, so the test waits for it.
		Device.runUntil(() -> Noah.COMMITTED.contains("act"), 10000);
		ViewGroup frame = activity.findViewById(R.id.frameLayout1);
		int children = frame.getChildCount();
		page("game:NOAH_BANNER_SHOW");
		// The banner container is added as a new child at the old child count; its first child
		// holds the banner while it is shown.
		ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) frame.getChildAt(children)).getChildAt(0);
		assertEquals(1, bannerLayout.getChildCount());
		page("game:NOAH_BANNER_CLOSE");
		assertEquals(0, bannerLayout.getChildCount());
		page("game:WEBVIEW_CLEAR_CACHE");
		// WEBVIEW_CLEAR_CACHE does not clear history at once; the next page start does.
		assertFalse(shadowOf(web).wasClearHistoryCalled());
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://web2.app.example/bb/top", null);
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		View header = activity.findViewById(R.id.headerSurfaceView);
		View footer = activity.findViewById(R.id.footerSurfaceView);
		page("game:DRAW_HF_ON");
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.VISIBLE, footer.getVisibility());
		page("game:DRAW_HF_OFF");
		// OFF uses INVISIBLE, not GONE, so both views keep their place in the layout.
		assertEquals(View.INVISIBLE, header.getVisibility());
		assertEquals(View.INVISIBLE, footer.getVisibility());

		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor[] motion = { ShadowSensor.newInstance(Sensor.TYPE_GRAVITY), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
				ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR) };
		for (Sensor sensor : motion) {
			sensors.addSensor(sensor);
		}
		page("game:DEVICE_START");
		// The page must get no callback until all three sensors have reported once; the check runs
		// before each event, so the third event's result is checked below.
		for (Sensor sensor : motion) {
			assertFalse(lastUrl().contains("mediaDeviceCallBack"));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { 0, 0, 9.5f }).setTimestamp(77).build(), sensor);
		}
		// The event's timestamp 77 comes first, then values with six decimals; lastUrl is the
		// failure message so a mismatch shows the actual URL.
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:(function(){mediaDeviceCallBack(77,0.000000,0.000000,9.500000,"));
		// leaving the app and coming back keeps the motion updates on
		controller.pause().stop().restart().start().resume();
		// The full leave and return cycle keeps the activity registered as a listener until
		// DEVICE_END.
		assertTrue(sensors.hasListener(activity));
		page("game:DEVICE_END");
		assertFalse(sensors.hasListener(activity));

		page("game:CROPRO_SEND:cpn1");
		// The share request is sent off the main thread, so the test waits for it up to 20
		// seconds.
		Device.runUntil(() -> !StandInServers.requestsTo("/shares/create/cropro").isEmpty(), 20000);
		RecordedRequest share = StandInServers.requestsTo("/shares/create/cropro").get(0);
		assertEquals("POST", share.method);
		assertEquals("cpn1", share.form().get("cpn"));
	}

	@Test
	public void noahCommitRetriedAfterConnectWhileUnconnected() {
		// commits the service answers UNCONNECTED use up the retries left from earlier
		for (int i = 0; i < 3; i++) {
			Noah.reset();
			page("game:NOAH_COMMIT:act");
		}
		Noah.reset();
		// Idling after the connect lets its result reach the main thread before the next commit.
		NoahUtils.get().connect();
		shadowOf(Looper.getMainLooper()).idle();
		// the connect renews them, so the next UNCONNECTED commit reconnects
		Noah.reset();
		page("game:NOAH_COMMIT:act");
		// An UNCONNECTED commit after the renewal reconnects, so isConnect turns true.
		assertTrue(Noah.isConnect());
	}

	@Test
	public void apiCallsOpenViewerOfferAndPurchase() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStore.install(app);
		Noah.reset();
		// An unknown method name changes nothing: no screen is started and the SDK is not
		// connected.
		page("bb-api://noSuchMethod(1)");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(Noah.isConnect());

		page("bb-api://openUrl(http://example.com/news)");
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://example.com/news", viewer.getDataString());

		page("bb-api://noahOffer(0)");
		assertTrue(Noah.isConnect());

		page("bb-api://itemTransaction(gem_100,http://web2.app.example/bb/top)");
		Device.runUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null, 20000);
	}
}
