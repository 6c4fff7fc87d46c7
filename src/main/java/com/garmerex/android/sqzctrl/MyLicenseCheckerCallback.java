package com.garmerex.android.sqzctrl;

import android.util.Log;

import com.google.android.a.a.m;

class MyLicenseCheckerCallback implements m {
	final MainActivity activity;
	
	MyLicenseCheckerCallback(MainActivity act) {
		activity = act;
	}
	
    /**
     * Cancels the pending license dialog and stores the success time that dontAllow checks for its
     * one-week grace period.
     */
    public void allow(int reason) {
    	Log.d("MainActivity", "license allow");
        // Should allow user access.
    	activity._mHandler.removeCallbacks(activity.showLicenseDialog);
    	if (activity._privData != null) {
    		activity._privData.edit().putLong("lastLicenseSuccess", System.currentTimeMillis()).apply();
    	}
        // check if activity alive, avoid "Unable to add window - token null is not for an application"
        if (!activity.isFinishing()) {
	    	activity._mHandler.post(new MainActivity$MyLicenseCheckerCallback$1(this));
        }
    }

    /**
     * 604800000 ms is 7 days (7 × 24 × 3600 × 1000), so a success within that window keeps the
     * dialog from showing. With no saved prefs the dialog always shows.
     */
    public void dontAllow(int reason) {
    	Log.w("MainActivity", "license don't allow");
    	activity._mHandler.removeCallbacks(activity.showLicenseDialog);
    	// Delay the license dialog if it was validated within the last week.
        // check if activity alive, avoid "Unable to add window - token null is not for an application"
        if (!activity.isFinishing() && (activity._privData == null || System.currentTimeMillis() - activity._privData.getLong("lastLicenseSuccess", 0) >= 604800000L)) {
	        activity._mHandler.post(new MainActivity$MyLicenseCheckerCallback$2(this, reason));
        }
    }

    /**
     * Unlike dontAllow, there is no grace period: the error dialog shows whenever the activity is
     * still alive.
     */
    public void applicationError(int errorCode) {
        // This is a polite way of saying the developer made a mistake
        // while setting up or calling the license checker library.
        // Please examine the error code and fix the error.
        Log.e("MainActivity", "License Application Error: " + errorCode );
        activity._mHandler.removeCallbacks(activity.showLicenseDialog);
        // check if activity alive, avoid "Unable to add window - token null is not for an application"
        if (!activity.isFinishing()) {
	        activity._mHandler.post(new MainActivity$MyLicenseCheckerCallback$3(this, errorCode));
        }
    }
}
