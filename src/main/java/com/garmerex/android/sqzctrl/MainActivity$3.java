/*
 * Turns server and network status broadcasts into dialogs on the activity. The helper's spinner is
 * hidden first, then the action is matched: most errors go through showErrorDialog with a tag and
 * a flag, while the no-server and connect-error cases build their own dialogs with the
 * MainActivity_CALLBACK action. Those two are put on pausedQueue while the activity is paused.
 * Unmatched actions only hide the spinner.
 */
package com.garmerex.android.sqzctrl;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog;
import com.garmerex.android.sqzctrl.dialog.NoServerDialog;

class MainActivity$3 extends BroadcastReceiver {
	final MainActivity activity;
	
	MainActivity$3(final MainActivity ma){
		this.activity = ma;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final Resources res = activity.getResources();
		
		// Hidden for every action, matched or not.
		if (activity._lHelper != null)
			activity._lHelper.showSpinner(false);

		if (action.equals("com.garmerex.android.sqzctrl.NO_NETWORK")){
			// The no-network message is skipped while a connection_broken dialog is present.
			final DialogFragment dialog = (DialogFragment)activity._fragMngr.findFragmentByTag("connection_broken");
			if (dialog == null){
				activity.showErrorDialog(res.getText(R.string.no_network).toString(), "no_network", false);
			}
		}
		else if (action.equals("com.garmerex.android.sqzctrl.NO_SERVER")){
			// The tag check stops a second no_server dialog; when paused, the queued runnable
			// checks again at run time, since one may have been shown meanwhile.
			if (!activity.isPaused){
				if (activity._fragMngr.findFragmentByTag("no_server") == null)
					NoServerDialog.newInstance("com.garmerex.android.sqzctrl.MainActivity_CALLBACK").show(activity._fragMngr, "no_server");
			}
			else
				activity.pausedQueue.add(new Runnable(){
					public void run(){
						if (activity._fragMngr.findFragmentByTag("no_server") == null)
							NoServerDialog.newInstance("com.garmerex.android.sqzctrl.MainActivity_CALLBACK").show(activity._fragMngr, "no_server");						
					}
				});
		}
		else if (action.equals("com.garmerex.android.sqzctrl.DISCOVERY_ERROR")){
			// A missing "message" extra is appended as the text null.
			final String msg = context.getString(R.string.discovery_error) + intent.getStringExtra("message");
			activity.showErrorDialog(msg, "discovery_error", false);
		}
		else if (action.equals("com.garmerex.android.sqzctrl.SERVER_ERROR") ||
				action.equals("com.garmerex.android.sqzctrl.ERROR") ||
				action.equals("com.garmerex.android.sqzctrl.ERROR") ||
				action.equals("com.garmerex.android.sqzctrl.ERROR_MSG")){
			// These error actions share the "error" tag and pass true, while the no-network,
			// discovery and no-player cases pass false.
			activity.showErrorDialog(intent.getStringExtra("message"), "error", true);
		}
		else if (action.equals("com.garmerex.android.sqzctrl.NO_PLAYER")){
			activity.showErrorDialog(activity.getResources().getText(R.string.no_player).toString(), "no_player", false);
		}
		else if (action.equals("com.garmerex.android.sqzctrl.SERVER_SWITCH_ERROR")){
			// Same tag and flag as the shared error case, with a fixed English prefix.
			activity.showErrorDialog("Error switching server: " + intent.getStringExtra("message"), "error", true);
		}
		else if (action.equals("com.garmerex.android.sqzctrl.CONNECT_ERROR")){
			final String msg = intent.getStringExtra("message");
			// -1 when the extra is absent; the value goes to ConnectErrorDialog unchanged.
			final int servertype = intent.getIntExtra("serverType", -1);
			// Unlike the no_server case, no existing-dialog check is made; msg and servertype are
			// final so the queued runnable can use them.
			if (!activity.isPaused)
				ConnectErrorDialog.newInstance("com.garmerex.android.sqzctrl.MainActivity_CALLBACK", servertype, msg).show(activity._fragMngr, "connect_error");
			else
				activity.pausedQueue.add(new Runnable(){
					public void run(){
						ConnectErrorDialog.newInstance("com.garmerex.android.sqzctrl.MainActivity_CALLBACK", servertype, msg).show(activity._fragMngr, "connect_error");
					}
				});
		}
	}
}
