/*
 * Reduces the reply to a radio search on the current player to a single result count, and
 * broadcasts it as RADIO_SEARCH_RETURN under the helper's callback id. When the request or the
 * parsing fails, an ERROR_MSG broadcast is sent first.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.HashMap;

class RadioSearchCallback extends SqueezeCmd.RequestCallback {
	final private SearchBoxHelper helper;

	RadioSearchCallback(SearchBoxHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public boolean onFailure(Object data, Object context) {
		helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").addCategory(helper._callbackId).
				putExtra("message", "Search Error: "+data.toString()));
		helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RADIO_SEARCH_RETURN").
				addCategory(helper._callbackId).
				putExtra("count", 0));
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data, Object context) {
		int searchResults = 0;
		if (data != null) {
			try {
				HashMap<String,Object> results = (HashMap<String,Object>)data;
				// A count is reported only when the reply has a count key and a non-empty
				// item_loop whose first item's style is not itemNoAction; for example, count 5
				// with a first item styled itemNoAction gives 0.
				if (results.containsKey("count")) {
					Object[] items = (Object[])results.get("item_loop");
					if (items != null && items.length > 0 && 
							!"itemNoAction".equals(((HashMap<String,Object>)items[0]).get("style"))) {
						searchResults = Utils.getInt(results.get("count"), 0);
					} else {
						searchResults = 0; // No items or no action
					}
				} else {
					searchResults = 0; // Results not available
				}
			} catch (Exception x) {
				// If a cast fails, searchResults keeps its value (0 unless already set) and is
				// still broadcast below, so the spinner is cleared.
				helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").addCategory(helper._callbackId).
						putExtra("message", "Search Error: "+x.getMessage()));
			}			
		}
		helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RADIO_SEARCH_RETURN").
				addCategory(helper._callbackId).
				putExtra("count", searchResults));
	}
}
