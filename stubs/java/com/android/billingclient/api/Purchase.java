/* Stand-in for Google Play Billing, which no registry serves (a billing service is not rebuilt): a purchase read from its JSON; purchaseState 1 is purchased, 2 pending. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;

    public Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() { return originalJson; }

    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }

    public String getPurchaseToken() { return json.optString("purchaseToken", null); }
}
