package com.lantatra.f4.bbm.an.websocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.Device;
import com.lantatra.f4.bbm.an.MainActivity;
import com.lantatra.f4.bbm.an.R;
import com.lantatra.f4.bbm.an.util.AuthUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServers;

/** Job 12: the page's WebSocket through the WebSocketFactory interface. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketBridgeTest {
	private static final String URL = "ws://web2.app.example:8025/ws";

	@Test
	public void socketEventsReachThePage() throws Exception {
		StandInServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.webView1);
		Device.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
		SamuraiFactory factory = (SamuraiFactory) shadowOf(web).getJavascriptInterface("WebSocketFactory");

		AuthUtils.setAuthToken("tok-ws");
		SamuraiClient socket = factory.getNew(URL);
		Device.runUntil(() -> "javascript:samSocket.onopen();".equals(shadowOf(web).getLastLoadedUrl()), 20000);
		assertEquals("tok-ws", StandInServers.requestsTo("/ws").get(0).header("USER_TOKEN_JCRRJ98EBK"));
		socket.send("say \"hi\"");
		Device.runUntil(() -> "javascript:samSocket.onmessage(\"echo:say \\\"hi\\\"\");".equals(shadowOf(web).getLastLoadedUrl()), 20000);
		socket.close();
		Device.runUntil(() -> "javascript:samSocket.onclose();".equals(shadowOf(web).getLastLoadedUrl()), 20000);

		// an empty token (a login answered with an empty body) is refused
		AuthUtils.setAuthToken("");
		factory.getNew(URL);
		Device.runUntil(() -> shadowOf(web).getLastLoadedUrl().matches("javascript:(samSocket.onerror|popupError)\\(\\);"), 20000);
	}
}
