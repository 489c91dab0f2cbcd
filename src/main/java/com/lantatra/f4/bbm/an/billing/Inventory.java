/*
 * Collects what one inventory query found: purchases and listings, each stored under its sku, and
 * IabHelper.queryInventory fills both.
 */
package com.lantatra.f4.bbm.an.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: the owned purchases and the listings of the owned items.
 */
public class Inventory {
    /**
     * Linked maps keep skus in the order they were added; a second entry for the same sku replaces
     * the first.
     */
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();

    /**
     * Returns a copy, so changing the list leaves the inventory as it was.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(purchases.keySet());
    }

    public Purchase getPurchase(final String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(final String sku) {
        return details.get(sku);
    }

    void addPurchase(final Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(final SkuDetails skuDetails) {
        details.put(skuDetails.getSku(), skuDetails);
    }
}
