/*
 * Binds the store's billing service, then lists owned items, starts purchases, reads the purchase
 * screen's result and consumes purchases through it. startSetup must finish first, since every
 * later call uses the service it stores. Owned-item queries and consumes each run on a new thread
 * and hand their result back on the main thread through mainHandler. A purchase has two halves:
 * launchPurchaseFlow records the request code and listener and opens the store's screen, and
 * handleActivityResult matches that pair, clears it, and parses and verifies what the screen
 * returned. dispose unbinds, drops the service and forgets any pending purchase.
 */
package com.lantatra.f4.bbm.an.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.lantatra.f4.bbm.an.util.Logger;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing, version 3, for one-time ("inapp") items: binds the store's billing service,
 * queries owned items, starts a purchase, reads the purchase screen's result and consumes purchases.
 * Every purchase the store hands over is checked against the app's public key before it is accepted.
 */
public class IabHelper {
    /**
     * Tag for every warning and error this class logs, and for debug lines when debug logging is
     * on.
     */
    private static final String TAG = "IabHelper";

    // response codes of the store
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * describe turns any store code not listed here, such as 2, into "unknown code".
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // this helper's own codes
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Every helper code is negative, starting at -1001, so none can be mistaken for one of the
     * store's codes, which start at 0.
     */
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;
    public static final int HELPER_SEND_INTENT_FAILED = -1004;
    public static final int HELPER_USER_CANCELLED = -1005;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int HELPER_MISSING_TOKEN = -1007;
    public static final int HELPER_UNKNOWN_ERROR = -1008;

    // the billing service's bundle keys
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Holds the PendingIntent that launchPurchaseFlow starts.
     */
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    /**
     * The purchase data and signature come back as intent extras under these two keys;
     * handleActivityResult reads them.
     */
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * queryInventory only checks that the item list is present; it takes each sku from the
     * purchase data instead.
     */
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Set when more owned items remain; queryInventory passes it back to getPurchases to fetch the
     * next page.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Key of the query bundle that asks getSkuDetails about the owned skus.
     */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    /**
     * startSetup uses this action, limited to this package, both to look for the service and to
     * bind it.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Passed to every billing service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Called once from inside startSetup when the service cannot be found or bound, otherwise from
     * onServiceConnected.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called on the main thread. On failure the inventory still holds the purchases that were
     * added before the step that failed.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The purchase is null on every failure except a failed signature check, where the parsed
     * purchase comes with the result.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Called on the main thread after the consume thread finishes.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context; it supplies the package name and package manager and is used to
     * bind and unbind.
     */
    private final Context context;
    /**
     * Base64 key read by verifyPurchase on every check; if it is null or empty, every purchase
     * fails verification.
     */
    private final String publicKey;
    /**
     * The query and consume threads post their results here so that listeners run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private ServiceConnection connection;
    /**
     * Volatile because the connection callbacks set it on the main thread while the query and
     * consume threads read it.
     */
    private volatile IInAppBillingService service;

    // the purchase waiting for the purchase screen's result
    private int purchaseRequestCode;
    /**
     * Together with purchaseRequestCode this is the one pending purchase; a non-null listener
     * means one is waiting, and a second launch replaces the first.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(final Context ctx, final String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(final boolean enable) {
        debugLog = enable;
    }

    /**
     * Checks that the store offers the billing service, binds it, and reports the outcome to the
     * listener once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // When no service answers the intent, setup fails at once with BILLING_UNAVAILABLE and
        // nothing is bound, so dispose has nothing to unbind.
        final List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found == null || found.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service not found on this device."));
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                debug("Billing service connected.");
                // The service is stored before the support check, so it is in place by the time
                // the listener hears of the result.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Any code other than OK becomes the result's code, so a 3 here gives a
                    // message ending in "store: billing unavailable".
                    final int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "In-app billing v3 not supported.");
                    }
                } catch (final RemoteException e) {
                    result = new IabResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                }
                listener.onIabSetupFinished(result);
            }

            // Only the service is cleared; the connection stays bound, and if the system connects
            // again, onServiceConnected runs and calls the setup listener a second time.
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                debug("Billing service disconnected.");
                service = null;
            }
        };
        // When binding fails, the connection is dropped so that dispose does not unbind something
        // that was never bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service could not be bound."));
        }
    }

    /**
     * Unbinds only if startSetup bound, and clears the pending purchase, so a purchase result that
     * arrives later makes handleActivityResult return false.
     */
    public void dispose() {
        debug("Disposing.");
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * Each call starts its own thread and fills a new Inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryInventory(inventory);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    /**
     * Needs a finished setup. On success it returns without calling the listener;
     * handleActivityResult calls it once the store's screen closes.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String developerPayload) {
        IabResult failure;
        try {
            debug("Buying " + sku);
            final Bundle bundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            // A bundle without a response code counts as OK (see responseCode).
            final int response = responseCode(bundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                final PendingIntent pendingIntent = bundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the screen opens, so that its result can be matched to this
                // listener.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                // The result comes to the activity's onActivityResult, which has to pass it to
                // handleActivityResult before the listener is called.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item.");
        } catch (final IntentSender.SendIntentException e) {
            Logger.e(TAG, "Could not send the purchase intent.", e);
            failure = new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (final RemoteException e) {
            Logger.e(TAG, "RemoteException while launching the purchase flow.", e);
            failure = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path ends here. The pending purchase is cleared and the listener gets a
        // null purchase, so an owned item gives code 7 and a lost binder call gives -1001.
        purchaseListener = null;
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result. Returns true when it was the result of the purchase this helper started.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result that does not match, or that arrives when nothing is pending, is left for the
        // caller and leaves the pending purchase untouched.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        final OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so each purchase is reported only once and a listener that
        // starts a new purchase keeps its own pending state.
        purchaseListener = null;

        // The order matters: the activity's result code comes first, then the data, then the
        // store's code in the extras, then parsing and verification.
        if (resultCode == Activity.RESULT_CANCELED) {
            debug("Purchase cancelled.");
            listener.onIabPurchaseFinished(new IabResult(HELPER_USER_CANCELLED, "User cancelled."), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response: " + resultCode), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // Missing extras or a missing code count as OK, so checking stops here only when the store
        // sent an actual error code.
        final int response = responseCode(data.getExtras());
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_UNKNOWN_ERROR,
                    "Purchase data or signature missing."), null);
            return true;
        }
        final Purchase purchase;
        try {
            // Parsed before verification, so that the sku can be named in the failure message and
            // the purchase passed along.
            purchase = new Purchase(purchaseData, signature);
        } catch (final JSONException e) {
            Logger.e(TAG, "Failed to parse purchase data.", e);
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // Verified against the raw string exactly as it was received, since the signature covers
        // those exact bytes.
        if (!verifyPurchase(purchaseData, signature)) {
            Logger.w(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
            listener.onIabPurchaseFinished(new IabResult(HELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        debug("Purchase successful: " + purchase);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Consumes on a new thread and reports on the main thread, passing the purchase back with the
     * result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    private IabResult consume(final Purchase purchase) {
        // An empty or missing token gives HELPER_MISSING_TOKEN without calling the service.
        final String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new IabResult(HELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
        }
        try {
            // The store's code becomes the result's code, so 8 means the store does not list the
            // item as owned.
            final int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                debug("Consumed sku " + purchase.getSku());
                return new IabResult(response, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (final RemoteException e) {
            return new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /**
     * Pages through the owned items, verifying and adding each one, then fetches listings for the
     * owned skus. Returns at the first problem, leaving in the inventory what was added before it.
     */
    private IabResult queryInventory(final Inventory inventory) {
        try {
            final String pkg = context.getPackageName();
            final ArrayList<String> owned = new ArrayList<String>();
            // Null asks for the first page.
            String continuation = null;
            do {
                final Bundle bundle = service.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, continuation);
                final int response = responseCode(bundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                final ArrayList<String> dataList = bundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                final ArrayList<String> signatureList = bundle.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                if (bundle.getStringArrayList(RESPONSE_INAPP_ITEM_LIST) == null || dataList == null || signatureList == null) {
                    return new IabResult(HELPER_BAD_RESPONSE, "Owned items response lacks its lists.");
                }
                // The data and signature lists are read side by side, so entry i of one goes with
                // entry i of the other.
                for (int i = 0; i < dataList.size(); i++) {
                    final String data = dataList.get(i);
                    final String signature = signatureList.get(i);
                    // A single bad signature stops the whole query with
                    // HELPER_VERIFICATION_FAILED; items from earlier pages and earlier entries
                    // stay in the inventory.
                    if (!verifyPurchase(data, signature)) {
                        Logger.w(TAG, "Owned purchase signature verification FAILED: " + data);
                        return new IabResult(HELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                    }
                    // The purchase is built only after its signature passes; the sku it adds to
                    // owned drives the listing query below.
                    final Purchase purchase = new Purchase(data, signature);
                    inventory.addPurchase(purchase);
                    owned.add(purchase.getSku());
                }
                // A missing or empty token ends the loop, so a store that returns two pages costs
                // two getPurchases calls.
                continuation = bundle.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuation));

            // When nothing is owned, getSkuDetails is not called and the result is still a
            // success.
            if (!owned.isEmpty()) {
                final Bundle query = new Bundle();
                query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, owned);
                final Bundle bundle = service.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
                final int response = responseCode(bundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
                final ArrayList<String> details = bundle.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                if (details == null) {
                    return new IabResult(HELPER_BAD_RESPONSE, "Sku details response lacks its list.");
                }
                for (final String json : details) {
                    // A listing whose JSON cannot be parsed throws JSONException, which ends the
                    // query with HELPER_BAD_RESPONSE.
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (final RemoteException e) {
            return new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (final JSONException e) {
            return new IabResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Checks the store's signature of the purchase data against the app's public key (base64 X.509, RSA).
     * A key or signature that cannot be read fails the check.
     */
    private boolean verifyPurchase(final String purchaseData, final String signature) {
        // An empty key, empty data or empty signature fails before any decoding.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            Logger.e(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            // The key is decoded and rebuilt on every check.
            final byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The verifier is fed the UTF-8 bytes of the data string.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (final Exception e) {
            Logger.e(TAG, "Purchase verification failed.", e);
            return false;
        }
    }

    /**
     * Reads RESPONSE_CODE from a bundle that may be null.
     */
    private static int responseCode(final Bundle bundle) {
        final Object o = (bundle == null) ? null : bundle.get(RESPONSE_CODE);
        if (o == null) {
            // the store leaves the code out when all went well
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Any Number is accepted, so an Integer 7 and a Long 7 both give 7.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // A code of any other type, such as a String, gives HELPER_UNKNOWN_ERROR.
        return HELPER_UNKNOWN_ERROR;
    }

    /** A short name for a response code, for log and result messages. */
    static String describe(final int code) {
        // IabResult's constructor uses this to append the name of the code to every message.
        switch (code) {
        case BILLING_RESPONSE_RESULT_OK: return "ok";
        case BILLING_RESPONSE_RESULT_USER_CANCELED: return "store: user cancelled";
        case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "store: billing unavailable";
        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "store: item unavailable";
        case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "store: developer error";
        case BILLING_RESPONSE_RESULT_ERROR: return "store: error";
        case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "store: item already owned";
        case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "store: item not owned";
        case HELPER_REMOTE_EXCEPTION: return "helper: remote exception";
        case HELPER_BAD_RESPONSE: return "helper: bad response";
        case HELPER_VERIFICATION_FAILED: return "helper: verification failed";
        case HELPER_SEND_INTENT_FAILED: return "helper: send intent failed";
        case HELPER_USER_CANCELLED: return "helper: user cancelled";
        case HELPER_UNKNOWN_PURCHASE_RESPONSE: return "helper: unknown purchase response";
        case HELPER_MISSING_TOKEN: return "helper: missing token";
        case HELPER_UNKNOWN_ERROR: return "helper: unknown error";
        default: return "unknown code";
        }
    }

    /**
     * Logs only after enableDebugLogging(true).
     */
    private void debug(final String msg) {
        if (debugLog) {
            Logger.d(TAG, msg);
        }
    }
}
