/*
 * Parses the billing service's purchase JSON once in the constructor and exposes the fields
 * through getters; the item type and signature are kept exactly as passed.
 */
package com.velvovia.store.google.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: its JSON purchase data and signature.
 */
public class Purchase {
    private String itemType;
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;
    private String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Malformed JSON throws JSONException from here; fields missing from valid JSON become
        // empty strings or 0 through the opt getters.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.productId = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        // Kept as the raw number the service sent.
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // The token key is tried first with purchaseToken as the fallback, so data carrying either
        // key yields the token; with neither it is an empty string.
        this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }
}
