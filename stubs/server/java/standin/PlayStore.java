// Stand-in for Google Play on the device (device glue): makes the billing stand-in (StandInBillingService) the
// service that answers the in-app billing BIND intent, and hands the store's purchase screen result to the activity.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public final class PlayStore {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	private PlayStore() {
	}

	/** Makes the billing service resolvable and bindable; the store starts with nothing owned and nothing paid. */
	public static void install(Application app) {
		StandInBillingService.reset();
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);

		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = STORE_PACKAGE;
		resolveInfo.serviceInfo.name = StandInBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);

		IBinder binder = Robolectric.buildService(StandInBillingService.class).create().get().onBind(intent);
		ComponentName component = new ComponentName(STORE_PACKAGE, StandInBillingService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
	}

	/**
	 * Delivers the result of the purchase screen the activity last started (cancelled unless the test called
	 * StandInBillingService.payNextPurchase) to the activity's onActivityResult, under the request code it used.
	 */
	public static void deliverPurchaseScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null) {
			throw new IllegalStateException("no purchase screen was started");
		}
		StandInBillingService.ScreenResult result = StandInBillingService.purchaseScreenResult();
		shadowOf(activity).callOnActivityResult(request.requestCode, result.resultCode, result.data);
	}
}
