// Stand-in for the licensing library's LicenseChecker, which no package registry serves.
// It holds no key and asks no server: every check is refused with Policy.NOT_LICENSED (561).
package com.google.android.a.a;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context) {
    }

    public void checkAccess(m callback) {
        callback.dontAllow(561);
    }
}
