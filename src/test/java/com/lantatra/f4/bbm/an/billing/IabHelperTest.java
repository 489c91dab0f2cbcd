/*
 * Tests IabHelper's purchase signature check with an RSA key pair made in setUp. The helper is
 * given the Base64 public key and finishes setup against the installed billing service. Each
 * purchase's data is then signed with the matching private key. buyPaid runs the purchase flow,
 * takes the paid answer, replaces its signature and feeds it back through handleActivityResult;
 * query runs an inventory query and waits for its callback. A signature over altered data must
 * give HELPER_VERIFICATION_FAILED, both for a new purchase and for an owned one.
 */
package com.lantatra.f4.bbm.an.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.lantatra.f4.bbm.an.Device;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.PlayStore;

/** The signature check every purchase from the store passes (job 10 rests on it), with a key pair of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	private KeyPair keys;
	private Activity activity;
	private IabHelper helper;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Keys are regenerated before each test, so signatures never carry over between tests.
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlayStore.install(activity.getApplication());
		// NO_WRAP gives the public key as one Base64 line.
		helper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		IabResult[] setup = new IabResult[1];
		helper.startSetup(result -> setup[0] = result);
		// startSetup reports back asynchronously, so no purchase is attempted until the callback
		// has run, waiting up to 20 s.
		Device.runUntil(() -> setup[0] != null, 20000);
		assertTrue(setup[0].isSuccess());
	}

	private String sign(String data) throws Exception {
		// SHA1withRSA over the UTF-8 bytes, Base64 without line breaks: the helper accepts
		// signatures made this way, as the untampered case shows.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/** Buys gem100; the store's paid answer, signed with the test's key over its data, or over other data when tampered. */
	private Object[] buyPaid(boolean tampered) throws Exception {
		// The listener fills finished[0] with the IabResult and finished[1] with the Purchase.
		Object[] finished = new Object[2];
		// Request code 7 goes out with the purchase screen; screen.requestCode is what is fed back
		// below.
		helper.launchPurchaseFlow(activity, "gem100", 7, (result, purchase) -> {
			finished[0] = result;
			finished[1] = purchase;
		}, "nonce-1");
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		// The purchase is paid with the placeholder "unsigned", and that signature is overwritten
		// a few lines down.
		StandInBillingService.payNextPurchase("unsigned");
		StandInBillingService.ScreenResult paid = StandInBillingService.purchaseScreenResult();
		String data = paid.data.getStringExtra("INAPP_PURCHASE_DATA");
		// Tampering signs the data with one space appended, so the signature no longer matches the
		// data the helper receives.
		paid.data.putExtra("INAPP_DATA_SIGNATURE", sign(tampered ? data + " " : data));
		// true means the helper took the request code as its own.
		assertTrue(helper.handleActivityResult(screen.requestCode, paid.resultCode, paid.data));
		return finished;
	}

	@Test
	public void paidPurchaseIsAcceptedOnlyWithItsSignature() throws Exception {
		Object[] good = buyPaid(false);
		assertTrue(((IabResult) good[0]).isSuccess());
		Purchase purchase = (Purchase) good[1];
		assertEquals("gem100", purchase.getSku());
		assertEquals("nonce-1", purchase.getDeveloperPayload());
		assertTrue(purchase.getOrderId().startsWith("standin.order."));

		// The same flow, with a signature over altered data, must be rejected.
		Object[] bad = buyPaid(true);
		assertEquals(IabHelper.HELPER_VERIFICATION_FAILED, ((IabResult) bad[0]).getResponse());
	}

	private Object[] query() {
		Object[] finished = new Object[2];
		helper.queryInventoryAsync((result, inventory) -> {
			finished[1] = inventory;
			// The inventory is stored before the result because the wait below watches
			// finished[0], so finished[1] is already set when the wait ends.
			finished[0] = result;
		});
		Device.runUntil(() -> finished[0] != null, 20000);
		return finished;
	}

	@Test
	public void ownedPurchaseIsInInventoryOnlyWithItsSignature() throws Exception {
		String data = "{\"orderId\":\"o7\",\"productId\":\"gem100\",\"purchaseToken\":\"tk7\",\"developerPayload\":\"p\"}";
		StandInBillingService.addOwnedPurchase(data, sign(data));
		Object[] found = query();
		assertTrue(((IabResult) found[0]).isSuccess());
		Inventory inventory = (Inventory) found[1];
		assertEquals(Arrays.asList("gem100"), inventory.getAllOwnedSkus());
		assertEquals("o7", inventory.getPurchase("gem100").getOrderId());
		// The price comes from the service's sku details, not from the purchase data.
		assertEquals("¥120", inventory.getSkuDetails("gem100").getPrice());

		// An owned purchase whose data names o8 but carries the signature of the o7 data fails the
		// whole query.
		StandInBillingService.addOwnedPurchase(data.replace("o7", "o8"), sign(data));
		assertEquals(IabHelper.HELPER_VERIFICATION_FAILED, ((IabResult) query()[0]).getResponse());
	}
}
