/*
 * Lists every known server, lets the user pick one, and broadcasts the choice locally as JSON.
 * onCreateDialog rebuilds the static serverList and a parallel name list in a fixed order:
 * discovered servers from ServerManager.copyFoundServers, then ServerManager.serverList, then an
 * optional MySqueezebox entry read from the "mySBPrefs" preferences. A tap serializes
 * serverList[which] with Jetty's JSON and sends a SELECT_SERVER intent whose category is the
 * caller's callbackId. The cancel button sends nothing.
 */
package com.garmerex.android.sqzctrl.dialog;

import org.eclipse.jetty.util.ajax.JSON;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.ServerInfo;
import com.garmerex.android.sqzctrl.ServerManager;

import java.util.ArrayList;

public class ServerSelectionDialog extends DialogFragment {
	/**
	 * Static and shared by all instances; each onCreateDialog clears and refills it, and its order
	 * must match the names shown so a tapped index maps to the right ServerInfo.
	 */
	public static final ArrayList serverList = new ArrayList();
	
	public static ServerSelectionDialog newInstance(String targetIntent, 
			boolean haveMySB) {
		ServerSelectionDialog ssd = new ServerSelectionDialog();
		Bundle args = new Bundle();
		// The target intent name is stored under "callbackId" and later becomes the broadcast's
		// category.
		args.putString("callbackId", targetIntent);
		args.putBoolean("haveMySB", haveMySB);
		ssd.setArguments(args);
		return ssd;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		boolean haveMySB = args.getBoolean("haveMySB");
		final String callbackId = args.getString("callbackId");
		
		serverList.clear();
		ArrayList nameList = new ArrayList();
		
		// Example of the resulting order: with 2 discovered servers, 1 configured one and haveMySB
		// set, indexes 0 and 1 are discovered, 2 is configured and 3 is MySqueezebox.
		if (ServerManager.foundServerList != null && 
				ServerManager.foundServerList.size() > 0) {
			for (ServerInfo si : ServerManager.copyFoundServers()) {
				serverList.add(si);
				nameList.add(si.name);
			}
		}
		
		if (ServerManager.serverList != null && 
				ServerManager.serverList.length > 0) {
			for (ServerInfo si : ServerManager.serverList) {			
				serverList.add(si);
				nameList.add(si.name);
			}
		}
		
		if (haveMySB) {
			SharedPreferences mySBPrefs = this.getActivity()
					.getSharedPreferences("mySBPrefs", 
							Context.MODE_PRIVATE);
			// The MySqueezebox entry is built from its own preferences and flagged with isMySB,
			// while its shown name is a fixed label.
			ServerInfo mySBInfo = new ServerInfo(mySBPrefs);
			mySBInfo.isMySB = true;
			
			serverList.add(mySBInfo);
			nameList.add("MySqueezebox.com");
		}
		
		AlertDialog.Builder ssDiagBuilder = 
				new AlertDialog.Builder(this.getActivity())
				.setTitle(R.string.connectButtonText)
				.setItems
				((String[])nameList.toArray(new String[nameList.size()]), 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String json = JSON.toString
						((ServerInfo)serverList.get(which));
				// Adding callbackId as a category limits delivery to receivers whose intent filter
				// includes that category.
				Intent i = new Intent
						("com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog.SELECT_SERVER")
						.addCategory(callbackId)
						.putExtra("serverJS", json);
				LocalBroadcastManager.getInstance
						(ServerSelectionDialog.this.getActivity())
						.sendBroadcast(i);								
			}
		}).setNegativeButton(R.string.cancelButtonText, null);
		
		return ssDiagBuilder.create();
	}
}
