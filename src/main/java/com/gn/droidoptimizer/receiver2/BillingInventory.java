/*
 * Holds owned purchases by SKU. BillingHelper fills the package-level map, and getPurchase returns
 * null for an SKU that is not owned.
 */
package com.gn.droidoptimizer.receiver2;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU.
 */
public class BillingInventory {
    final Map<String, BillingPurchase> purchases = new HashMap<>();

    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
