/*
 * Turns the reply to a server-wide library search into four category counts and broadcasts them as
 * LOCAL_SEARCH_RETURN. The broadcast carries the helper's callback id as its category, so only
 * receivers filtering on that id react. Both the failure path and the success path end with that
 * broadcast, which replaces the -1 pending values SearchRunnable sent before the request.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.HashMap;

class LocalSearchCallback extends SqueezeCmd.RequestCallback {
	private final SearchBoxHelper helper;

	LocalSearchCallback(SearchBoxHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public boolean onFailure(Object data, Object context) {
		// On failure an ERROR_MSG broadcast carries the text of the failure data, and all four
		// counts are then reported as zero so the panel's progress spinners go away.
		helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").addCategory(helper._callbackId).
				putExtra("message", "Search Error: "+data.toString()));
		helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.LOCAL_SEARCH_RETURN").
				addCategory(helper._callbackId).
				putExtra("artists", 0).
				putExtra("albums", 0).
				putExtra("genres", 0).
				putExtra("songs", 0));
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data, Object context) {
		int artists = 0;
		int albums = 0;
		int genres = 0;
		int songs = 0;
		// Each count stays 0 when the reply is null, lacks its key, or a cast fails, and 0 is also
		// the fallback given to Utils.getInt; for example, a reply holding only albums_count 3
		// yields 0, 3, 0, 0.
		if (data != null) {
			try {
				HashMap<String,Object> results = (HashMap<String,Object>)data;
				if (results.containsKey("contributors_count")) {
					artists = Utils.getInt(results.get("contributors_count"), 0);
				}
				if (results.containsKey("albums_count")) {
					albums = Utils.getInt(results.get("albums_count"), 0);
				}
				if (results.containsKey("genres_count")) {
					genres = Utils.getInt(results.get("genres_count"), 0);
				}
				if (results.containsKey("tracks_count")) {
					songs = Utils.getInt(results.get("tracks_count"), 0);
				}
			} catch (Exception x) {
				// A malformed reply still falls through to the broadcast below, carrying whatever
				// counts were parsed before the exception.
				helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").addCategory(helper._callbackId).
						putExtra("message", "Search Error: "+x.getMessage()));
			}
		}
		helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.LOCAL_SEARCH_RETURN").
				addCategory(helper._callbackId).
				putExtra("artists", artists).
				putExtra("albums", albums).
				putExtra("genres", genres).
				putExtra("songs", songs));
	}
}
