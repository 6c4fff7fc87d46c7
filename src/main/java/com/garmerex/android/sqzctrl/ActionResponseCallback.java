/*
 * Handles the server's reply to an action command. When the reply's count reads as true, it hands
 * the returned item list to InputDialog's response dialog, together with the triggering action and
 * base actions packed in a Bundle. On failure it broadcasts an error message instead. Both methods
 * unpack the same positional user_data array, so callers must build it in that fixed order.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garmerex.android.sqzctrl.dialog.InputDialog;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.HashMap;
import java.util.Map;

/**
 * user_data must be an Object[] of action, item, base actions, callbackId and Activity, in that order.
 * onFailure also reads the Activity at index 4.
 */
class ActionResponseCallback extends SqueezeCmd.RequestCallback {

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object result, Object user_data) {
		// Results that are not maps are ignored, so no dialog appears and no error is sent.
		if (result instanceof Map<?,?>) {
			Object[] userData = (Object[])user_data;
			Map<String, Object> response = (Map<String, Object>)result;
			
			HashMap<String,Object> action = (HashMap<String,Object>)userData[0];
			HashMap<String,Object> item = (HashMap<String,Object>)userData[1];
			HashMap<String,Object> baseActionMap = (HashMap<String,Object>)userData[2];
			// Index 3 is read as a String and used as the response dialog's title.
			String title = (String)userData[3];
			Activity activity = (Activity)userData[4];
			// The Activity at index 4 supplies the FragmentManager the dialog is shown with.
			FragmentManager fm = activity.getFragmentManager();
			
			// The count is read as a boolean, with false as the fallback, and only a true reading
			// leads to the dialog.
			if(Utils.getBoolean(response.get("count"), false)) {
				Object[] list = (Object[])response.get("item_loop");
				Bundle params = new Bundle();
				params.putSerializable("action", action);
				params.putSerializable("baseActions", baseActionMap);
				InputDialog.showResponseDialog(fm, list, item, params, title);
			}
		}
	}

	@Override
	public boolean onFailure(Object msg, Object user_data) {
		// Reads only index 4, so the array must hold at least five elements even here.
		Activity activity = (Activity)((Object[])user_data)[4];
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
			.putExtra("message", "Error sending command: "+msg.toString()));
		return true;
	}
	
}
