package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lantatra.f4.bbm.an.contants.ResultCode;
import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.AuthUtils;
import com.lantatra.f4.bbm.an.util.NoahUtils;
import com.lantatra.f4.bbm.an.util.SettingUtils;

import java.util.List;

import jp.noahapps.sdk.Noah;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.GameServer;
import standin.PlayStore;
import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String TOP = "http://web2.app.example/bb/top";
	private Application app;

	@Before
	public void setUp() {
		StandInServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInServers.clear();
		app = RuntimeEnvironment.getApplication();
		PlayStore.install(app);
		AuthUtils.setAuthToken("tok-main");
	}

	@Test
	@Config(qualifiers = "w361dp-h640dp-mdpi")
	public void showsTopPageWithDeviceHeadersCentredIn640x960() {
		// The device id is set before the activity starts, so the top page request can carry it.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("dev-1");
		MainActivity main = start(null).get();
		WebView web = main.findViewById(R.id.webView1);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) web.getLayoutParams();
		// 361x640 holds 361x541.5: 99 px left over, 49 above and 50 below
		assertEquals(List.of(0, 49, 0, 50), List.of(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin));
		// The spacers above and below take the same 49 and 50 px as the margins.
		assertEquals(49, main.findViewById(R.id.topSpacer).getLayoutParams().height);
		assertEquals(50, main.findViewById(R.id.bottomSpacer).getLayoutParams().height);

		ShadowWebView.LoadDataWithBaseURL page = awaitPage(web);
		// The page is shown through loadDataWithBaseURL, with a numeric __counter added to the
		// URL.
		assertTrue(page.baseUrl, page.baseUrl.matches(TOP + "\\?__counter=\\d+"));
		// The shown data is the server's HTML with one newline added.
		assertEquals(GameServer.TOP_HTML + "\n", page.data);
		// No wait is needed, because the page has already been shown.
		RecordedRequest top = StandInServers.awaitRequest("/bb/top", 0);
		assertEquals("tok-main", top.header("USER_TOKEN_JCRRJ98EBK"));
		String mac = NoahUtils.getMacAddressString();
		// An empty MAC address means the header is left out.
		assertEquals(mac.isEmpty() ? null : mac, top.header("F4S_IOS_ADDRESS"));
		assertEquals("dev-1", top.header("F4S_IOS_DEVID"));
		assertEquals("1.0", top.header("F4S_CLIENT_VER"));
		assertEquals(Build.HARDWARE, top.header("F4S_IOS_PLATFORM"));
		assertEquals(Noah.getNoahID(), top.header("F4S_IOS_NOAHID"));
		assertEquals("283", top.header("F4S_DPI")); // 160 dpi * 640 / 361
	}

	@Test
	@Config(qualifiers = "w401dp-h480dp-mdpi")
	public void initialUrlExtraIsLoadedInsteadOfTopPage() {
		MainActivity main = start(TOP + "?from=push").get();
		WebView web = main.findViewById(R.id.webView1);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) web.getLayoutParams();
		// 401x480 holds 320x480: 81 px left over, 40 left and 41 right
		assertEquals(List.of(40, 0, 41, 0), List.of(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin));
		String shown = awaitPage(web).baseUrl;
		// The extra's own query is kept, and the counter is added after an ampersand.
		assertTrue(shown, shown.matches(TOP + "\\?from=push&__counter=\\d+"));
		for (RecordedRequest top : StandInServers.requestsTo("/bb/top")) {
			// Each request to the server carries only the extra's query, never __counter.
			assertEquals("from=push", top.query);
		}
	}

	@Test
	public void rewardCheckAfterFirstPageShowsCodeMessageAndClearsQuery() {
		SettingUtils settings = new SettingUtils(app);
		settings.setString(Settings.REWARD_QUERY, "serial-1");
		GameServer.rewardCodeFor("serial-1", ResultCode.REWARD_OVERLIMIT_CODE.code);
		ActivityController<MainActivity> controller = start(null);
		WebView web = controller.get().findViewById(R.id.webView1);
		clickPopup(web, R.string.message_reward_overlimit_code);
		RecordedRequest reward = StandInServers.awaitRequest("/bb/reward", 0);
		List<RecordedRequest> all = StandInServers.requests();
		// The reward check is sent only after the top page request.
		assertTrue(all.indexOf(StandInServers.awaitRequest("/bb/top", 0)) < all.indexOf(reward));
		assertEquals("tok-main", reward.header("USER_TOKEN_JCRRJ98EBK"));
		assertEquals("serial-1", reward.header("F4S_IOS_QUERY"));
		// Once checked, the stored query is removed.
		assertNull(settings.getString(Settings.REWARD_QUERY, null));

		controller.pause().resume();
		// Resuming runs the check again, this time without the query header.
		Device.runUntil(() -> StandInServers.requestsTo("/bb/reward").size() == 2, 20000);
		assertNull(StandInServers.requestsTo("/bb/reward").get(1).header("F4S_IOS_QUERY"));
	}

	@Test
	public void failedLoadsShowNetworkOrSessionPopup() {
		// nothing listens on port 81: no result, network popup, the page stays
		MainActivity main = start("http://web2.app.example:81/bb/top").get();
		WebView web = main.findViewById(R.id.webView1);
		clickPopup(web, R.string.message_network_error);

		// a link to a page the server does not have (404): session expired, then log in again
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://web2.app.example/bb/gone"));
		clickPopup(web, R.string.message_session_expired);
		assertEquals("tok-main", StandInServers.awaitRequest("/bb/gone", 0).header("USER_TOKEN_JCRRJ98EBK"));
		// After the session popup the activity starts WaitActivity, finishes and requests no top
		// page.
		assertEquals(WaitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertTrue(StandInServers.requestsTo("/bb/top").isEmpty());
	}

	@Test
	public void webViewErrorsShowErrorPageAndPopupForTheirCode() {
		MainActivity main = start(null).get();
		WebView web = main.findViewById(R.id.webView1);
		awaitPage(web);
		StandInServers.clear();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Each row is an error code and the popup message it must bring up.
		int[][] cases = {
				{ WebViewClient.ERROR_TIMEOUT, R.string.message_timeout },
				{ WebViewClient.ERROR_CONNECT, R.string.message_network_error },
				{ WebViewClient.ERROR_AUTHENTICATION, R.string.message_session_expired },
				{ WebViewClient.ERROR_BAD_URL, R.string.message_network_error } };
		for (int[] c : cases) {
			client.onReceivedError(web, c[0], "failed", TOP);
			// Every error first shows the error page from the app's assets.
			assertEquals("file:///android_asset/error_page.html", shadowOf(web).getLastLoadedUrl());
			clickPopup(web, c[1]);
		}
		// getNextStartedActivity returns started screens in order, so this is the first one the
		// errors started.
		assertEquals(WaitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// only the last (other code) loads the top page again; loads run one after another
		StandInServers.awaitRequest("/bb/top", 20000);
		// The wait above ensures the top page request is counted only after it arrives.
		assertEquals(1, StandInServers.requestsTo("/bb/top").size());
	}

	@Test
	public void finishedPageIsSavedAndLinksAndAlertsAreDispatched() {
		MainActivity main = start(null).get();
		WebView web = main.findViewById(R.id.webView1);
		awaitPage(web);
		StandInServers.clear();
		shadowOf(web).getWebViewClient().onPageFinished(web, TOP + "?__counter=7");
		// The finished URL is saved as given, counter included.
		assertEquals(TOP + "?__counter=7", new SettingUtils(app).getString(Settings.LAST_ACCESS_URL, null));

		// A market link is not loaded in the web view but opened with ACTION_VIEW.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.parse("market://details?id=x"), viewer.getData());
		// a page of another site opens in a viewer, not in the game's web view
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/news"));
		assertEquals(Uri.parse("http://www.example.org/news"), shadowOf(app).getNextStartedActivity().getData());

		// The alert's message is a game URL, which is then loaded from the server with its query;
		// the JsResult's receiver does nothing.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, TOP, TOP + "?via=alert", new JsResult(r -> { })));
		RecordedRequest alert = StandInServers.awaitRequest("/bb/top", 20000);
		assertEquals("via=alert", alert.query);
		assertEquals("tok-main", alert.header("USER_TOKEN_JCRRJ98EBK"));
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		MainActivity main = start(null).get();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back shows a dialog, and its negative button keeps the activity.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アプリケーションを終了してよろしいですか？", shadowOf(exit).getMessage().toString());
		// The second back shows the exit question, and its positive button finishes the activity.
		press(exit, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	private ActivityController<MainActivity> start(String initialUrl) {
		Intent intent = new Intent(app, MainActivity.class);
		if (initialUrl != null) {
			intent.putExtra("webViewInitialUrl", initialUrl);
		}
		// setup takes the activity through create, start and resume, so the first page load starts
		// here.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static ShadowWebView.LoadDataWithBaseURL awaitPage(WebView web) {
		// Page data arrives from another thread, so this waits up to 20 seconds.
		Device.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
		return shadowOf(web).getLastLoadDataWithBaseURL();
	}

	/** Waits for the popup with the message, presses its button and checks the page was told. */
	private void clickPopup(WebView web, int message) {
		// Polls until the latest dialog is showing with the expected message, because popups
		// appear after network work ends.
		Device.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && app.getString(message).equals(shadowOf(d).getMessage().toString());
		}, 20000);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Pressing the button tells the page through postNetworkError.
		assertEquals("javascript:postNetworkError();", shadowOf(web).getLastLoadedUrl());
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posts to the main thread before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
