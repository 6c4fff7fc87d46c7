// Stand-in for the in-app billing helper's Purchase (the obfuscated name the code calls), which
// no package registry serves. It reads the purchase JSON the store would send.
package com.garmerex.android.a;

import org.json.JSONException;
import org.json.JSONObject;

public class o {
    private final String packageName, sku, developerPayload;
    private final int purchaseState;

    public o(String itemType, String json, String signature) throws JSONException {
        JSONObject obj = new JSONObject(json);
        packageName = obj.optString("packageName");
        sku = obj.optString("productId");
        purchaseState = obj.optInt("purchaseState");
        developerPayload = obj.optString("developerPayload");
    }

    public String b() {
        return packageName;
    }

    public String c() {
        return sku;
    }

    public int d() {
        return purchaseState;
    }

    public String e() {
        return developerPayload;
    }
}
