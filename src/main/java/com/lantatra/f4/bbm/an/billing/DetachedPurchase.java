package com.lantatra.f4.bbm.an.billing;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase kept as text (the app's retry queues hold these): the purchase data and its signature in one JSON object.
 */
public class DetachedPurchase {
    /**
     * These two key names are the stored text's format. Renaming either makes earlier queued text
     * unreadable, because the string constructor throws when a key is missing.
     */
    private static final String KEY_DATA = "purchaseData";
    private static final String KEY_SIGNATURE = "signature";

    private final String purchaseData;
    private final String signature;

    /**
     * Keeps the store's purchase JSON exactly as returned, so the signature still matches it when
     * toPurchase rebuilds the Purchase.
     */
    public DetachedPurchase(final Purchase purchase) {
        purchaseData = purchase.getOriginalJson();
        signature = purchase.getSignature();
    }

    /** Reads the text that {@link #toJson()} gave. */
    public DetachedPurchase(final String json) throws JSONException {
        final JSONObject o = new JSONObject(json);
        purchaseData = o.getString(KEY_DATA);
        signature = o.getString(KEY_SIGNATURE);
    }

    public String toJson() {
        final Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_DATA, purchaseData);
        map.put(KEY_SIGNATURE, signature);
        return new JSONObject(map).toString();
    }

    /**
     * Throws JSONException when the kept purchase data is not a JSON object.
     */
    public Purchase toPurchase() throws JSONException {
        return new Purchase(purchaseData, signature);
    }
}
