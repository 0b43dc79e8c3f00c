// Stand-in for the in-app billing helper's Purchase (Google Play billing sample code): an order
// read from its JSON receipt.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final JSONObject json;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId", null);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    public String getToken() {
        return json.optString("token", json.optString("purchaseToken", null));
    }
}
