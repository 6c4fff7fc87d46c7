/*
 * Tracks whether the binding of SongDownload to ServerManager is live by setting its _mBound flag;
 * the binder the service hands back is not kept.
 */
package com.garmerex.android.sqzctrl.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ServerConnection implements ServiceConnection {
	final SongDownload activity;
	
	ServerConnection(SongDownload activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className,
			IBinder service) {
		activity._mBound = true;
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		activity._mBound = false;
	}
}
