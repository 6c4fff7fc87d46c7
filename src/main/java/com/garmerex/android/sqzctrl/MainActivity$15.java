/*
 * Handles the app's action broadcasts by matching the action string and calling into the activity:
 * error display after a disconnect, license retry or store page, in-app retry, buy or try, dialog
 * cancel handling, re-initialization, restart into phone mode and exit. The cancel and restart
 * branches read tabletModePurchasedState and tabletMode from the activity's private preferences.
 * Actions that match no branch are ignored.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class MainActivity$15 extends BroadcastReceiver {
	final MainActivity activity;
	
	MainActivity$15(final MainActivity act){
		activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// The service is disconnected only when the activity is bound and the service reference
		// exists; the "msg" extra is then shown under the "error" tag.
		if ("com.garmerex.android.sqzctrl.CONNECTION_BROKEN_DISMISS".equals(action)){
			if (activity._mBound)
				if(activity._mService != null)
					activity._mService.disconnect();
			activity.showErrorDialog(intent.getStringExtra("msg"), "error", true);
		}
		else if ("com.garmerex.android.sqzctrl.RETRY_LICENSE".equals(action))
			activity.doLicenseCheck(true);
		else if ("com.garmerex.android.sqzctrl.BUY_LICENSE".equals(action)){
			final Intent i = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
			// Started for result with request code 345, so the return from the store page reaches
			// onActivityResult with that code.
			activity.startActivityForResult(i, 345);
		}
		else if ("com.garmerex.android.sqzctrl.RETRY_INAPP".equals(action))
			activity._inAppHelper.checkTabletMode(true);
		else if ("com.garmerex.android.sqzctrl.BUY_INAPP".equals(action))
			activity._inAppHelper.purchaseTabletMode();
		else if ("com.garmerex.android.sqzctrl.TRY_INAPP".equals(action))
			activity._inAppHelper.tryTabletMode();
		else if ("com.garmerex.android.sqzctrl.CANCEL_DIALOG".equals(action)){
			// Only cancels whose "actionIntent" extra is BUY_INAPP or RETRY_INAPP change any
			// state.
			final String actionIntent = intent.getStringExtra("actionIntent");
			if ("com.garmerex.android.sqzctrl.BUY_INAPP".equals(actionIntent) || "com.garmerex.android.sqzctrl.RETRY_INAPP".equals(actionIntent)){
				// The default of -1 detects a missing key: the state is then stored as 0 and init
				// runs.
				if (activity._privData.getInt("tabletModePurchasedState", -1) 
						== -1){
					activity._privData.edit().putInt("tabletModePurchasedState", 0).apply();
					activity.init();
				}				
				else{
					// Otherwise, unless the state is 1, an activity in tablet mode is recreated;
					// state 0 with tabletMode true recreates, state 1 does nothing.
					if (activity._privData.getInt("tabletModePurchasedState", 0) != 1)
						if (activity._privData.getBoolean("tabletMode", false))
							activity.recreate();
				}
			}
		}
		else if ("com.garmerex.android.sqzctrl.INIT_APP".equals(action)){
			// Both static flags are cleared before init runs again.
			SqueezeControl.firstInstall = false;
			SqueezeControl.newVersion = false;
			activity.init();
		}
		else if ("com.garmerex.android.sqzctrl.RESTART_APP".equals(action)){
			// Same gate as the cancel branch, but tabletMode is stored as false before recreate,
			// so the new instance starts with it false.
			if (activity._privData.getInt("tabletModePurchasedState", 0) != 1)
				if (activity._privData.getBoolean("tabletMode", false)){
					activity._privData.edit().putBoolean("tabletMode", false).apply();
					// re-create to switch to phone mode
					activity.recreate();
				}
		}
		else if ("com.garmerex.android.sqzctrl.EXIT_APP".equals(action)){
			// Same bound and non-null check as the connection-broken branch before finishing.
			if (activity._mBound)
				if(activity._mService != null)
					activity._mService.disconnect();
			activity.finish();
		}
	}
}
