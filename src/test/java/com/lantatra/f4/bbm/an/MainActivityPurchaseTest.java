package com.lantatra.f4.bbm.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.webkit.WebView;

import com.lantatra.f4.bbm.an.billing.DetachedPurchase;
import com.lantatra.f4.bbm.an.billing.Purchase;
import com.lantatra.f4.bbm.an.contants.Settings;
import com.lantatra.f4.bbm.an.util.AuthUtils;
import com.lantatra.f4.bbm.an.util.SettingUtils;
import com.android.vending.billing.StandInBillingService;

import java.util.Arrays;
import java.util.List;

import jp.appAdForce.android.LtvManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.PlayStore;
import standin.RecordedRequest;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPurchaseTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StandInServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInServers.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AuthUtils.setAuthToken("tok-1");
	}

	private static String popup() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String text(int id) {
		return app.getString(id);
	}

	private static void itemTransaction(MainActivity main, String params) {
		WebView web = main.findViewById(R.id.webView1);
		// The call goes through the web view client just as a bb-api: link on the page would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bb-api://itemTransaction(" + params + ")");
	}

	@Test
	public void itemTransactionWithoutStoreCannotPurchase() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Reset so the dialog read below can only be one this call shows.
		ShadowAlertDialog.reset();
		itemTransaction(main, "gem100");
		assertEquals(text(R.string.message_cannot_purchase), popup());
	}

	@Test
	public void itemTransactionUnpaidIsCancelledAndPaidFailsSignatureCheck() {
		PlayStore.install(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);
		itemTransaction(main, "gem100,http://web2.app.example/bb/top");
		Device.runUntil(() -> shadow.getLastIntentSenderRequest() != null, 20000);
		// Sends the purchase screen's result back to the activity; nothing was paid, so the
		// purchase counts as cancelled.
		PlayStore.deliverPurchaseScreen(main);
		assertEquals(text(R.string.message_purchase_cancelled), popup());

		// The first request is kept, so the wait below notices a new request by identity.
		ShadowActivity.IntentSenderRequest first = shadow.getLastIntentSenderRequest();
		// The next purchase comes back paid with this signature string, which the signature check
		// then rejects.
		StandInBillingService.payNextPurchase("c2lnbmVk");
		itemTransaction(main, "gem100");
		Device.runUntil(() -> shadow.getLastIntentSenderRequest() != first, 20000);
		PlayStore.deliverPurchaseScreen(main);
		assertEquals(text(R.string.message_purchase_failed), popup());
		// A rejected purchase is neither queued for notifying nor reported.
		assertEquals(0, new SettingUtils(app).getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST).size());
		assertTrue(LtvManager.SENT.isEmpty());
	}

	private static String queued(String orderId, String signature) throws Exception {
		String json = "{\"orderId\":\"" + orderId + "\",\"productId\":\"gem100\",\"purchaseToken\":\"tk-" + orderId
				+ "\",\"developerPayload\":\"p\"}";
		// Builds a queued entry the way it is stored: the order JSON with product gem100 and token
		// tk-plus-orderId, and its signature, wrapped in a DetachedPurchase.
		return new DetachedPurchase(new Purchase(json, signature)).toJson();
	}

	@Test
	public void resumeNotifiesAndConsumesQueuedPurchases() throws Exception {
		PlayStore.install(app);
		SettingUtils settings = new SettingUtils(app);
		String unsigned = queued("o2", "");
		// Two entries: o1 with a signature and o2 with an empty one.
		settings.setStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST, Arrays.asList(queued("o1", "c2ln"), unsigned));
		Robolectric.buildActivity(MainActivity.class).setup();
		// Waits up to 45 seconds for five posts, an empty not-consumed list and one entry left
		// unnotified.
		Device.runUntil(() -> StandInServers.requestsTo("/bb/purchase_finished").size() == 5
				&& settings.getStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST).isEmpty()
				&& settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST).size() == 1, 45000);
		// Runs 500 ms more, so any extra post would show up in the count below.
		Device.runFor(500);

		List<RecordedRequest> posts = StandInServers.requestsTo("/bb/purchase_finished");
		assertEquals(5, posts.size());
		int signed = 0;
		for (RecordedRequest post : posts) {
			assertEquals("POST", post.method);
			assertEquals("tok-1", post.header("USER_TOKEN_JCRRJ98EBK"));
			assertTrue(post.header("F4S_DPI") != null && post.header("F4S_CLIENT_VER") != null);
			// Only o1's post carries its signature; the other four posts carry a different one.
			if (post.form().get("INAPP_DATA_SIGNATURE").equals("c2ln")) {
				signed++;
				assertTrue(post.form().get("INAPP_PURCHASE_DATA").contains("\"orderId\":\"o1\""));
			}
		}
		assertEquals(1, signed);
		// The unsigned purchase stays queued, and nothing is reported to LtvManager.
		assertEquals(Arrays.asList(unsigned), settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST));
		assertTrue(LtvManager.SENT.isEmpty());
	}
}
