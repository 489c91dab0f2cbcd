/*
 * Tests the bridge between the page's JavaScript and a WebSocket. The activity exposes a factory
 * as the WebSocketFactory interface, and each client it creates connects with the current auth
 * token in a header. Socket events reach the page as samSocket calls evaluated in the WebView. The
 * DeviceWebView shadow throws when evaluateJavascript runs off the main looper, so every event
 * must be posted to the UI thread before it reaches the page. A client created with an empty token
 * ends in an onerror or popupError call instead of opening.
 */
package com.lantatra.f4.bbm.an.websocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.Device;
import com.lantatra.f4.bbm.an.MainActivity;
import com.lantatra.f4.bbm.an.R;
import com.lantatra.f4.bbm.an.util.AuthUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServers;

/** Job 12: the page's WebSocket through the WebSocketFactory interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSocketBridgeTest.DeviceWebView.class)
public class WebSocketBridgeTest {
	private static final String URL = "ws://web2.app.example:8025/ws";

	/** As on a device, the WebView refuses calls from any thread but the UI thread. */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// On a plain thread myLooper() is null, which also fails this check.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("WebView called on thread " + Thread.currentThread().getName());
			}
			// On the main thread the call reaches the standard shadow, which records the script
			// for getLastEvaluatedJavascript.
			super.evaluateJavascript(script, callback);
		}
	}

	@Test
	public void socketEventsReachThePage() throws Exception {
		StandInServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.webView1);
		Device.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
		// The interface object is taken from the shadow and cast, so the test calls getNew as the
		// page would.
		SamuraiFactory factory = (SamuraiFactory) shadowOf(web).getJavascriptInterface("WebSocketFactory");

		// The token is set before getNew because the handshake is checked for this value below.
		AuthUtils.setAuthToken("tok-ws");
		SamuraiClient socket = factory.getNew(URL);
		// onopen is the first event the page sees, and waiting for it ensures the handshake
		// request was recorded.
		Device.runUntil(() -> "samSocket.onopen();".equals(shadowOf(web).getLastEvaluatedJavascript()), 20000);
		assertEquals("tok-ws", StandInServers.requestsTo("/ws").get(0).header("USER_TOKEN_JCRRJ98EBK"));
		// the page gets the message as sent, percent signs and all
		socket.send("say \"hi\" 100%25");
		// The expected script escapes the quotes for a JavaScript string literal and keeps %25
		// unchanged, so the message is not URL-decoded on the way.
		Device.runUntil(() -> "samSocket.onmessage(\"echo:say \\\"hi\\\" 100%25\");".equals(shadowOf(web).getLastEvaluatedJavascript()), 20000);
		socket.close();
		Device.runUntil(() -> "samSocket.onclose();".equals(shadowOf(web).getLastEvaluatedJavascript()), 20000);

		// an empty token (a login answered with an empty body) is refused
		AuthUtils.setAuthToken("");
		factory.getNew(URL);
		// The regex accepts either samSocket.onerror(); or popupError();.
		Device.runUntil(() -> shadowOf(web).getLastEvaluatedJavascript().matches("(samSocket.onerror|popupError)\\(\\);"), 20000);
	}
}
