/*
 * Receives the bind callback for the ServerManager service and stores the service and its current
 * connection in the owning ContentListFragment's fields. _mBound is set while synchronized on this
 * connection object, followed by notifyAll. Threads waiting on this object therefore wake only
 * after the service and connection are stored.
 */
package com.garmerex.android.sqzctrl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BoundServiceConnection implements ServiceConnection {
	final ContentListFragment listFragment;
	
	BoundServiceConnection(ContentListFragment fragment) {
		listFragment = fragment;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to the ServerManager service, cast the IBinder and get
		// instance
		ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
		listFragment._mService = binder.getService();
		listFragment._sqzCmd = listFragment._mService.getCurrentConnection();
		synchronized (this) {
			listFragment._mBound = true;
			this.notifyAll();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the flag is cleared; _mService and _sqzCmd keep their last values.
		listFragment._mBound = false;
	}
}
