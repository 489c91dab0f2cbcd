/*
 * Stand-in for Google Play's in-app billing service (the store side of IInAppBillingService, version 3).
 * It answers as a store where nothing is paid: billing is supported, every item is listed at a fixed price,
 * nothing is owned, and the purchase screen ends cancelled (RESPONSE_CODE 1). Only a test's own call makes it
 * hold an owned purchase (addOwnedPurchase) or end the next purchase screen paid (payNextPurchase).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends Service {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String PRICE = "¥120";

    /** What the store's purchase screen gives back to the activity that started it. */
    public static final class ScreenResult {
        public final int resultCode;
        public final Intent data;

        ScreenResult(final int resultCode, final Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    // owned purchases: purchase data JSON and its signature, in the same order
    private static final ArrayList<String> ownedData = new ArrayList<String>();
    private static final ArrayList<String> ownedSignatures = new ArrayList<String>();
    private static String lastPackage;
    private static String lastSku;
    private static String lastPayload;
    private static String nextPaidSignature;
    private static int orderCount;

    /** Test hook: the store holds this purchase as owned (not consumed). */
    public static synchronized void addOwnedPurchase(final String purchaseJson, final String signature) {
        ownedData.add(purchaseJson);
        ownedSignatures.add(signature);
    }

    /** Test hook: the next purchase screen ends paid, its purchase data signed with this (given) signature. */
    public static synchronized void payNextPurchase(final String signature) {
        nextPaidSignature = signature;
    }

    /** Test hook: back to a store with nothing owned and nothing paid. */
    public static synchronized void reset() {
        ownedData.clear();
        ownedSignatures.clear();
        lastPackage = null;
        lastSku = null;
        lastPayload = null;
        nextPaidSignature = null;
    }

    /**
     * The result the purchase screen of the last buy request returns: cancelled with RESPONSE_CODE 1, or,
     * only when a test called payNextPurchase, paid with the purchase data of that request (then owned).
     */
    public static synchronized ScreenResult purchaseScreenResult() {
        final Intent data = new Intent();
        if (nextPaidSignature == null) {
            data.putExtra("RESPONSE_CODE", 1);
            return new ScreenResult(Activity.RESULT_CANCELED, data);
        }
        orderCount++;
        final Map<String, Object> purchase = new HashMap<String, Object>();
        purchase.put("orderId", "standin.order." + orderCount);
        purchase.put("packageName", lastPackage);
        purchase.put("productId", lastSku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", lastPayload);
        purchase.put("purchaseToken", "standin.token." + orderCount);
        final String json = new JSONObject(purchase).toString();
        addOwnedPurchase(json, nextPaidSignature);
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", nextPaidSignature);
        nextPaidSignature = null;
        return new ScreenResult(Activity.RESULT_OK, data);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(final int apiVersion, final String packageName, final String type) {
            // Always 0, whatever the version or type. Google Play answers 3 when billing is
            // unavailable.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle) {
            final ArrayList<String> details = new ArrayList<String>();
            final ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                // Every requested SKU is listed, at PRICE. Google Play leaves out SKUs it does not
                // know.
                for (final String sku : skus) {
                    final Map<String, Object> item = new HashMap<String, Object>();
                    item.put("productId", sku);
                    item.put("type", type);
                    item.put("price", PRICE);
                    item.put("title", sku);
                    details.add(new JSONObject(item).toString());
                }
            }
            final Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type,
                final String developerPayload) {
            synchronized (StandInBillingService.class) {
                lastPackage = packageName;
                lastSku = sku;
                lastPayload = developerPayload;
            }
            // A buy intent is given even for an owned SKU, where Google Play answers 7 (item
            // already owned).
            final Intent screen = new Intent(ACTION_PURCHASE);
            screen.setPackage(getPackageName());
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            screen.putExtra("sku", sku);
            final Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(StandInBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken) {
            final ArrayList<String> skus = new ArrayList<String>();
            final ArrayList<String> data = new ArrayList<String>();
            final ArrayList<String> signatures = new ArrayList<String>();
            final Bundle bundle = new Bundle();
            synchronized (StandInBillingService.class) {
                try {
                    // Type and continuationToken are ignored: all owned purchases come in one
                    // page, without INAPP_CONTINUATION_TOKEN.
                    for (int i = 0; i < ownedData.size(); i++) {
                        skus.add(new JSONObject(ownedData.get(i)).getString("productId"));
                        data.add(ownedData.get(i));
                        signatures.add(ownedSignatures.get(i));
                    }
                } catch (final JSONException e) {
                    bundle.putInt("RESPONSE_CODE", 6);
                    return bundle;
                }
            }
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken) {
            if (purchaseToken == null || purchaseToken.isEmpty()) {
                return 5;
            }
            synchronized (StandInBillingService.class) {
                for (int i = 0; i < ownedData.size(); i++) {
                    if (purchaseToken.equals(tokenOf(ownedData.get(i)))) {
                        ownedData.remove(i);
                        ownedSignatures.remove(i);
                        break;
                    }
                }
            }
            // 0 even when no owned purchase has this token. Google Play reports an error then.
            return 0;
        }
    };

    private static String tokenOf(final String purchaseJson) {
        try {
            return new JSONObject(purchaseJson).optString("purchaseToken");
        } catch (final JSONException e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }
}
