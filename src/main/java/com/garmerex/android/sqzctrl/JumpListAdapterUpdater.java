/*
 * Installs a prepared adapter on the fragment's jump list view; it is posted to a handler so that
 * the view is changed on the handler's thread.
 */
package com.garmerex.android.sqzctrl;

import android.widget.ArrayAdapter;

class JumpListAdapterUpdater implements Runnable {
	final JumpListCallback callback;
	private final ArrayAdapter adapter;
	
	JumpListAdapterUpdater(JumpListCallback callback, ArrayAdapter adapter) {
		this.callback = callback;
		this.adapter = adapter;
	}

	public void run() {
		callback.listFragment._jumpList.setAdapter(adapter);
	}
}
