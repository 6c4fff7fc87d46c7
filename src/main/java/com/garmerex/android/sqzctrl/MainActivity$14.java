/*
 * Shows the non-cancelable license-check dialog while the activity is active. While paused it
 * reposts the activity's showLicenseDialog runnable on _mHandler after 2000 ms instead.
 */
package com.garmerex.android.sqzctrl;

import android.app.DialogFragment;

import com.garmerex.android.sqzctrl.dialog.CheckLicenseDialog;

class MainActivity$14 implements Runnable {
	final MainActivity activity;
	
	MainActivity$14(final MainActivity ma){
		activity = ma;
	}
	
	public void run(){
		if (!activity.isPaused){
			final DialogFragment frag = CheckLicenseDialog.newInstance(activity.getResources()
					.getString(R.string.license_check_title));
			frag.setCancelable(false);
			frag.show(activity._fragMngr, "checklicense");
		}
		else
			activity._mHandler.postDelayed(activity.showLicenseDialog, 2000);
	}
}
