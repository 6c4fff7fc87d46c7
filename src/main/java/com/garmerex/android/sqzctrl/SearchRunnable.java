/*
 * Runs one debounced search when SearchBoxHelper's timer fires, reading the service, the current
 * connection and _searchString at that moment. It does nothing while the service is missing or
 * disconnected.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class SearchRunnable implements Runnable {
	private final SearchBoxHelper helper;

	SearchRunnable(SearchBoxHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public void run() {
	    if (helper._mService != null && helper._mService.isConnected()) {
			// Counts are first reset to -1, so the panel shows spinners until the callbacks
			// broadcast real values.
			SqueezeCmd currPlayer = helper._mService.getCurrentConnection();
			// Reset the result counts for Radio
			helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RADIO_SEARCH_RETURN").
					addCategory(helper._callbackId).putExtra("count", -1));
	    	// Library counts are requested only from a local server, so for other connections the
	    	// library rows keep whatever they showed. The radio search is sent to the current
	    	// player for every connection type.
	    	if (currPlayer.getType() == ServerManager.LOCAL_SERVER) {
	    		// Reset the result counts for Local search
	    		helper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.LOCAL_SEARCH_RETURN").
							addCategory(helper._callbackId).
							putExtra("artists", -1).
							putExtra("albums", -1).
							putExtra("genres", -1).
							putExtra("songs", -1));
				currPlayer.sendServerCmd(helper._localSearchReturn,
						"search", 0, 200, "term:"+helper._searchString);		
			}
			currPlayer.sendCurrentPlayerCmd(helper._radioSearchReturn,
					"search", "items", 0, 200, "search:"+helper._searchString, "menu:search");
	    
	    }
	}
}
