/*
 * Relays app-wide local broadcasts to the download screen it was built with. An orientation-change
 * broadcast reapplies the orientation stored in default preferences, and an exit broadcast
 * finishes the activity. SongDownload registers it in onCreate and unregisters it in onDestroy, so
 * it keeps working while the screen is stopped.
 */
package com.garmerex.android.sqzctrl.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

class BackgroundReceiver extends BroadcastReceiver {
	final SongDownload activity;

	BackgroundReceiver(SongDownload activity) {
		this.activity = activity;
	}

	@Override 
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.garmerex.android.sqzctrl.ORIENTATION_CHANGE")) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			activity.setRequestedOrientation(settings.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)); 
		} else if (action.equals("com.garmerex.android.sqzctrl.EXIT")) 
			activity.finish();
	}
}
