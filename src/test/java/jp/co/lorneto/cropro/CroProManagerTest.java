/*
 * Checks the requests the CroPro manager sends once MainActivity is up. These are an attendance
 * event, a config post and, when the page navigates to a game:CROPRO_SEND: URL, a shares post
 * whose cpn is the part after that prefix. Each request must carry an X-Auth-Signature header
 * equal to signature() of its body. The config and shares posts carry the game user id as pid.
 */
package jp.co.lorneto.cropro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.MainActivity;
import com.lantatra.f4.bbm.an.R;
import com.lantatra.f4.bbm.an.util.NoahUtils;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class CroProManagerTest {
	/** The request as the app should sign it: Base64(HMAC-SHA256("not set", body)). */
	static String signature(RecordedRequest request) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("not set".getBytes("UTF-8"), "HmacSHA256"));
		// The raw body bytes are signed as received, so any change in how the form is encoded
		// changes the expected value.
		return Base64.getEncoder().encodeToString(mac.doFinal(request.body));
	}

	@Test
	public void resumeSendsEventAndConfigAndPageSendsShares() throws Exception {
		StandInServers.start();
		// the device has storage, so FingerPrint keeps its file there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String pid = NoahUtils.get().getGameUserId();
		RecordedRequest event = StandInServers.awaitRequest("/attendance/receive", 30000);
		RecordedRequest config = StandInServers.awaitRequest("/config/receive", 30000);
		assertEquals(signature(event), event.header("X-Auth-Signature"));
		assertEquals(signature(config), config.header("X-Auth-Signature"));
		// tracking is sent as the string "1", and the config must report the same adid as the
		// event.
		assertEquals("1", event.form().get("tracking"));
		assertEquals(event.form().get("adid"), config.form().get("adid"));
		assertEquals(pid, config.form().get("pid"));

		WebView web = main.findViewById(R.id.webView1);
		// Calling the WebViewClient directly simulates the page navigating to the game: URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "game:CROPRO_SEND:cpn1");
		RecordedRequest shares = StandInServers.awaitRequest("/shares/create/cropro", 30000);
		assertEquals(signature(shares), shares.header("X-Auth-Signature"));
		assertEquals("cpn1", shares.form().get("cpn"));
		assertEquals(pid, shares.form().get("pid"));
	}
}
