/*
 * Runnable that ends a trial when the stored tabletModePurchasedState is anything but 2. It resets
 * that state to 0 and shows the trial-end dialog with a BUY_INAPP action, or queues the same
 * dialog on pausedQueue while the activity is paused.
 */
package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.dialog.UnlicensedDialog;

class MainActivity$1 implements Runnable {
	final MainActivity activity;
	
	MainActivity$1(final MainActivity ma){
		activity = ma;
	}
	
	public void run(){
		if (activity._privData.getInt("tabletModePurchasedState", 0) != 2){
			activity._privData.edit().putInt("tabletModePurchasedState", 0).apply();
			// The queued runnable repeats the same newInstance and show call, so a paused activity
			// shows the dialog only when its queue is run.
			if (!activity.isPaused)
				UnlicensedDialog.newInstance(R.string.trial_end, 
						R.string.trial_end_msg, "com.garmerex.android.sqzctrl.BUY_INAPP", true, null, false).show(activity._fragMngr, "trialend");
			else
				activity.pausedQueue.add(new Runnable(){
					public void run(){
						UnlicensedDialog.newInstance(R.string.trial_end, 
								R.string.trial_end_msg, "com.garmerex.android.sqzctrl.BUY_INAPP", true, null, false).show(activity._fragMngr, "trialend");
					}
				});
		}
	}
}
