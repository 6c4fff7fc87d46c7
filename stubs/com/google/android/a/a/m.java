// Stand-in for the licensing library's callback interface LicenseCheckerCallback (the obfuscated
// name the code calls), which no package registry serves.
package com.google.android.a.a;

public interface m {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
