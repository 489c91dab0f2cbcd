package com.lantatra.f4.bbm.an.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's listing as the store describes it (an entry of DETAILS_LIST).
 */
public class SkuDetails {
    private final String json;
    private final String sku;
    private final String price;

    /**
     * Only productId and price are read, and either one gives "" when missing. The price stays the
     * store's display text, not a number.
     */
    public SkuDetails(final String json) throws JSONException {
        this.json = json;
        final JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    /** The price as the store shows it, e.g. "¥120". */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
