// Stand-in for the in-app billing helper's Inventory (the obfuscated name the code calls), which
// no package registry serves. It holds at most the one purchase a test has set.
package com.garmerex.android.a;

public class n {
    private final o purchase;

    n(o purchase) {
        this.purchase = purchase;
    }

    public o a(String sku) {
        return purchase != null && sku.equals(purchase.c()) ? purchase : null;
    }
}
