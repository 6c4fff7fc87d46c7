/*
 * Connection for the activity's bound ServerManager. On connect it takes the service from the
 * local binder, hands it to the background helper and to the navigation and search-box helpers
 * when they exist, starts server discovery, then marks the activity bound.
 */
package com.garmerex.android.sqzctrl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class MainActivity$2 implements ServiceConnection {
	final MainActivity activity;
	
	MainActivity$2(final MainActivity ma){
		this.activity = ma;
	}
	
	public void onServiceConnected(ComponentName className, IBinder service) {
		final ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
		activity._mService = binder.getService();
		activity._bgHelper.setService(activity._mService);
		if (activity._lHelper != null)
			activity._lHelper.setService(activity._mService); 
		if (activity._searchBoxHelper != null)
			activity._searchBoxHelper.setService(activity._mService);
		activity._mService.discoverServer();
		// _mBound is set and notifyAll is called under this object's lock, so a thread waiting on
		// the connection resumes only after the service is wired into the helpers.
		synchronized (this){
			activity._mBound = true;
			notifyAll(); 
		}
	}
	public void onServiceDisconnected(ComponentName className) {
		Log.e("MainActivity", "onServiceDisconnected");
		// Only the flag is cleared and _mService stays set, which is why the disconnect paths
		// check _mBound first.
		activity._mBound = false;
	}
}
