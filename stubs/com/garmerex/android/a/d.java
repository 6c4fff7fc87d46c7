// Stand-in for the in-app billing helper IabHelper (the obfuscated name the code calls), which no
// package registry serves. It answers "not paid": set-up succeeds and the inventory is empty.
// Only a test's own call to setTestPurchase puts a purchase into the inventory; setTestStoreDown
// makes set-up fail as when the store cannot be reached.
package com.garmerex.android.a;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class d {
    private static o testPurchase;
    private static boolean testStoreDown;

    public d(Context context, String base64PublicKey) {
    }

    public static void setTestPurchase(o purchase) {
        testPurchase = purchase;
    }

    public static void setTestStoreDown(boolean down) {
        testStoreDown = down;
    }

    public void a(l listener) {
        listener.onIabSetupFinished(testStoreDown ? new m(3, "Billing service unavailable on device.")
                : new m(0, "Setup successful."));
    }

    public n a(boolean querySkuDetails, List moreSkus) {
        return new n(testPurchase);
    }

    public void a(Activity act, String sku, int requestCode, Object listener, String payload) {
    }

    public void a(o purchase, Object listener) {
    }

    public void a() {
    }

    public void a(boolean enable) {
    }

    public void b() {
    }

    public static String a(int code) {
        return "code " + code;
    }
}
