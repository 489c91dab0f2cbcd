/*
 * Parses the store's purchase JSON once in the constructor and keeps the fields and the raw text
 * that the signature covers.
 */
package com.lantatra.f4.bbm.an.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its purchase data (JSON) and the store's signature of that data.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(final String originalJson, final String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // JSON that cannot be parsed throws JSONException here; a missing key gives an empty
        // string, which IabHelper's consume reports as a missing token.
        final JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        // The productId is kept as the sku; Inventory stores purchases under it.
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The purchase token the store wants back to consume the purchase. */
    public String getToken() {
        return token;
    }

    /**
     * The raw text is kept unchanged because verification and DetachedPurchase both need the exact
     * signed string.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
