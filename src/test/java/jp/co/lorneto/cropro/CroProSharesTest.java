package jp.co.lorneto.cropro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lantatra.f4.bbm.an.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.lorneto.cropro.activity.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class CroProSharesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A concurrent list, because the polling lambdas read it while callbacks append to it.
	 */
	private final List<Integer> codes = new CopyOnWriteArrayList<>();

	private void share(String cpn) {
		int count = codes.size();
		CroProManager.sendShares(app, "p1", cpn, true, (code, log) -> codes.add(code));
		Device.runUntil(() -> codes.size() > count, 30000);
	}

	/** The DialogActivity the worker starts next, and its type. */
	private Intent dialog(int type) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity also removes the intent from Robolectric's queue, so each call
		// waits for a later start.
		Device.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 30000);
		assertEquals(DialogActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(type, next[0].getIntExtra("DialogActivity", 0));
		return next[0];
	}

	@Test
	public void callbackGetsServerCodeAndDialogsRetryOrStop() {
		StandInServers.start();
		share("cpn1");
		share("cpn9");
		assertEquals(List.of(0, 7), codes);
		// Pressing the positive button resends cpn9: the third share request carries it, and it
		// adds a third code.
		Robolectric.buildActivity(DialogActivity.class, dialog(2)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.runUntil(() -> codes.size() == 3, 30000);
		assertEquals("cpn9", StandInServers.requestsTo("/shares/create/cropro").get(2).form().get("cpn"));
		dialog(2);

		AdvertisingIdClient.setLimitAdTrackingEnabled(true);
		CroProManager.sendShares(app, "p1", "cpn8", true, (code, log) -> codes.add(code));
		// With ad tracking limited, the cpn8 send starts a type-1 dialog and adds no code, as the
		// four-code list below shows.
		dialog(1);
		AdvertisingIdClient.setLimitAdTrackingEnabled(false);
		share("cpn1");
		assertEquals(List.of(0, 7, 7, 0), codes);
		assertNull(shadowOf(app).getNextStartedActivity());

		// sends made while shares and a purchase wait on the worker leave them their own endpoints
		CroProManager.sendShares(app, "p1", "cpn1", false, (code, log) -> {
			CroProManager.sendShares(app, "p1", "cpn1", false, (c, l) -> codes.add(c));
			CroProManager.sendPurchase(120, "JPY");
			CroProManager.sendEvent(app);
		});
		Device.runUntil(() -> !StandInServers.requestsTo("/attendance/receive").isEmpty(), 30000);
		// Six share requests: cpn1, cpn9, its resend, the later cpn1 and the two sent here, so
		// cpn8 sent none.
		assertEquals(6, StandInServers.requestsTo("/shares/create/cropro").size());
		assertEquals(1, StandInServers.requestsTo("/purchase/receive").size());
	}
}
