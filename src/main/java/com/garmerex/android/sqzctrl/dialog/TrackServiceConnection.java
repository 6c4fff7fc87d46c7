/*
 * Bridges AlbumPopup's bind to ServerManager. If a bind is still pending when the service
 * connects, it clears the flag and asks the current server connection for up to 200 titles of the
 * album, sorted by track number. The reply goes to the popup's tracksReturn.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.garmerex.android.sqzctrl.ServerManager.LocalBinder;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class TrackServiceConnection implements ServiceConnection {

	final AlbumPopup popup;

	TrackServiceConnection(AlbumPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		synchronized(this) {
			if (popup._mBinding) {
				popup._mBinding = false;
				SqueezeCmd sq = ((LocalBinder) service).getService().getCurrentConnection();
				// With no current server connection, no request is sent and the list stays empty.
				if (sq != null) {
					sq.sendServerCmd(popup.tracksReturn,
								   "titles",
								   0,
								   200,
								   "album_id:"+ popup._albumId,
								   "sort:tracknum",
								   "tags:dIrT");
				}
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		Log.e(AlbumPopup.TAG, "onServiceDisconnected");
		popup._mBinding = false;
	}
}
