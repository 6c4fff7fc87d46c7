/*
 * Turns the server's titles reply into rows for AlbumPopup's track list, formatting each track's
 * duration and audio details. It then refreshes the adapter on the popup's handler and unbinds
 * from the service.
 */
package com.garmerex.android.sqzctrl.dialog;

import com.garmerex.android.sqzctrl.Utils;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback;

import java.util.HashMap;

class TracksReturnCallback extends RequestCallback {

	final AlbumPopup popup;

	TracksReturnCallback(AlbumPopup popup) {

		this.popup = popup;
	}

	/**
	 * @see com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback#onFailure(Object, Object)
	 */
	@Override
	public boolean onFailure(Object data, Object param) { return false; }

	/**
	 * @see com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback#onSuccess(Object, Object)
	 */
	@Override
	public void onSuccess(Object data, Object param) {
		if (data != null) {
			HashMap map = (HashMap)data;
			Object[] trackLoop = (Object[])map.get("titles_loop");
			// Clearing first makes each reply replace the rows rather than append to them; a reply
			// without titles_loop leaves the list empty.
			popup._trackList.clear();
			if (trackLoop != null) {
				int count = trackLoop.length;

				for (int i=0; i< count; i++) {
					map = (HashMap)trackLoop[i];

					double duration = Utils.getDouble(map.get("duration"), 0);
					if (duration > 0) {
						// Round the whole duration first so seconds never show as 60
						long total = Math.round(duration);
						// For example, 125.6 seconds rounds to 126, giving 2 minutes 6 seconds,
						// shown as 2:06.
						int sec = (int) (total % 60);
						int min = (int) (total / 60);
						map.put("duration", min +":"+ (sec < 10 ? "0"+ sec : sec));
					} else {
						// A missing or non-positive duration shows as blank.
						map.put("duration", "");
					}

					String bitrate = (String) map.get("bitrate");
					int samplerate = Utils.getInt(map.get("samplerate"), 0);
					int samplesize = Utils.getInt(map.get("samplesize"), 0);
					String trackInfo = "";
					// For example, size 24, rate 96000 and bitrate 320kbps give "24bit 96000Hz
					// (320kbps)"; without a size the text begins with a space.
					if (samplesize > 0) trackInfo += samplesize +"bit";
					if (samplerate > 0) trackInfo += " "+ samplerate +"Hz";
					if (!(bitrate == null || bitrate.isEmpty())) trackInfo += " ("+ bitrate +")";
					map.put("track_info", trackInfo);

					popup._trackList.add(map);
				}
			}

			// Posted to the handler's thread; it is skipped while paused because onPause has
			// already refreshed.
			popup._mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!popup._isPaused) {
						popup._listAdapter.notifyDataSetChanged();
					}
				}
			 });
		}

		// Runs even when data is null, so each reply ends the pending bind.
		synchronized(popup.mConnection) {
			try {
				popup.getActivity().unbindService(popup.mConnection);
			} catch (Exception e) {
				// Ignore
			}
		  popup._mBinding = false;
		}
	}
}
