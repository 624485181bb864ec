/*
 * Parses one purchase's JSON once, in the constructor; the product id is required, while the
 * developer payload is optional.
 */
package com.gn.droidoptimizer.receiver2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the purchase data JSON that the billing service returns.
 */
public class BillingPurchase {
    private final String sku;
    private final String developerPayload;

    public BillingPurchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // getString throws JSONException when productId is missing, so no purchase exists without
        // an SKU.
        sku = json.getString("productId");
        // optString does not throw when the payload is missing.
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "BillingPurchase: " + sku;
    }
}
