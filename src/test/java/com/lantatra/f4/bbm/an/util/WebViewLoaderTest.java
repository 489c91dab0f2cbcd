/*
 * Drives WebViewLoader with hand-made connections. MainActivity is set up and left to load its
 * first page. For each case, a loader runs doInBackground and onPostExecute directly on the test
 * thread and the main looper is idled. The popup that appears is then checked for its message and
 * dismissed with its positive button. Afterwards exactly one request to /bb/top must have arrived.
 */
package com.lantatra.f4.bbm.an.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.Device;
import com.lantatra.f4.bbm.an.MainActivity;
import com.lantatra.f4.bbm.an.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.PlayStore;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WebViewLoaderTest {
	/** Answers the stand-in cannot give: a read timeout, and a success status other than 200 (204). */
	@Test
	public void timeoutAndOtherStatusShowTheirPopups() throws Exception {
		StandInServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlayStore.install(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = main.findViewById(R.id.webView1);
		// Waiting for the first loadDataWithBaseURL lets the startup requests finish before clear,
		// so only the requests that follow the popups are counted.
		Device.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
		StandInServers.clear();

		load(main, web, answering(0, new SocketTimeoutException("read timed out")));
		press(main, R.string.message_timeout);
		load(main, web, answering(204, null));
		press(main, R.string.message_network_error);
		// the timeout popup loads nothing; the other status loads the top page again
		assertNotNull(StandInServers.awaitRequest("/bb/top", 20000));
		assertEquals(1, StandInServers.requestsTo("/bb/top").size());
	}

	private static void load(MainActivity main, WebView web, HttpURLConnection connection) {
		WebViewLoader loader = new WebViewLoader(main, web);
		// Calling both methods directly skips the executor, so the load has finished before the
		// popup is looked up.
		loader.doInBackground(connection);
		loader.onPostExecute(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(MainActivity main, int message) {
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(message), shadowOf(popup).getMessage().toString());
		// Idling after the click lets whatever the button posts run before the next step.
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static HttpURLConnection answering(int status, IOException failure) throws IOException {
		// The URL is only carried by the object; connect never opens a socket, so no request from
		// these loads reaches a server.
		return new HttpURLConnection(new URL("http://web2.app.example/bb/top")) {
			@Override
			public void connect() throws IOException {
				// With a failure set, connect throws it, as a real connection would on a timeout;
				// otherwise the call returns and the given status is reported.
				if (failure != null) {
					throw failure;
				}
			}

			@Override
			public int getResponseCode() {
				return status;
			}

			@Override
			public InputStream getInputStream() {
				// The body is always empty, so the 204 case has nothing to read.
				return new ByteArrayInputStream(new byte[0]);
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}
		};
	}
}
