// Stand-in for the in-app billing helper's OnIabSetupFinishedListener (the obfuscated name the
// code calls), which no package registry serves.
package com.garmerex.android.a;

public interface l {
    void onIabSetupFinished(m result);
}
