// Stand-in for the analytics SDK's EasyTracker, which no package registry serves.
// It records and sends nothing: the app runs without analytics.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();
    private static final bm tracker = new bm();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static bm getTracker() {
        return tracker;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
