/*
 * Builds the connection-error alert. Its message names the failed server, which is the current
 * local server name, the account label, or nothing for other types, followed by the error text.
 * Retry broadcasts RETRY_CONNECTION with the caller's callbackId as category. Cancel closes the
 * dialog. An optional neutral button hands over to ServerSelectionDialog with the same callbackId.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.ServerManager;

import java.util.ArrayList;

/**
 * This class shows the reconnect dialog when something is wrong with the connection.
 *
 */
public class ConnectErrorDialog extends DialogFragment {

	public static final String RETRY_CONNECTION = "com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog.RETRY";
	public static final String SELECT_SERVER = "com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog.SELECT_SERVER";

	public static final ArrayList serverList = new ArrayList();

	/**
	 * The action string becomes the callback category used by the retry broadcast and passed on to
	 * server selection.
	 */
	public static ConnectErrorDialog newInstance(String action, int serverType, String errorMessage) {
		ConnectErrorDialog frag = new ConnectErrorDialog();
		Bundle args = new Bundle();
		args.putString("callbackId", action);
		args.putInt("serverType", serverType);
		args.putString("errorMsg", errorMessage);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Bundle args = getArguments();
		final int serverType = args.getInt("serverType");
		String errorMsg = args.getString("errorMsg");
		final String action = args.getString("callbackId");
		String serverName= "";

		Resources res = getResources();

		// 0: local server, 1: remote account
		switch (serverType) {
		case ServerManager.LOCAL_SERVER:
			serverName = ServerManager.getCurrentLocalServerName();
			break;
		case ServerManager.MYSB_SERVER:
			serverName = res.getText(R.string.label_my_squeezebox_account).toString();
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.title_connection_error)
			.setMessage(res.getText(R.string.msg_connection_error)
					    + serverName
					    + res.getText(R.string.msg_error_cause) 
					    + errorMsg);

		// A null listener means Cancel only closes the dialog and sends no broadcast.
		builder.setNegativeButton(R.string.dialog_cancel, null);

		// Offer manual server selection unless remote without any known servers.
		if ((serverType != ServerManager.MYSB_SERVER)
				|| ((ServerManager.foundServerList != null)
						&& (ServerManager.foundServerList.size() > 0))
				|| ((ServerManager.serverList != null)
						&& (ServerManager.serverList.length > 0)) ) {
			
			builder.setNeutralButton(R.string.dialog_other,
					new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The second argument is false only when the failed connection was the account
					// type.
					ServerSelectionDialog frag = ServerSelectionDialog.newInstance(action, (serverType != ServerManager.MYSB_SERVER));
					frag.show(getFragmentManager(), "server_selector");
				}
			});
		}
		builder.setPositiveButton(R.string.dialog_retry, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// Receivers must filter on the same category the caller supplied, since the intent
	        	// carries no extras.
	        	Intent intent = new Intent(RETRY_CONNECTION).addCategory(action);
	     	    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	        }
	    });

		return builder.create();
	}
	
}
