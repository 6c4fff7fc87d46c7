/*
 * Handles the status broadcasts of the download manager while SongDownload is started, choosing by
 * the intent's "type" extra. An update reloads the list with a new FetchItems. Start and stop swap
 * the look, text and action tag of the download-all button. A failure shows an error dialog.
 */
package com.garmerex.android.sqzctrl.download;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.dialog.ErrorDialog;

class StatusReceiver extends BroadcastReceiver {
	
	final SongDownload activity;
	
	StatusReceiver(SongDownload activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().contentEquals("com.garmerex.android.sqzctrl.download.SongDownloadManager.STATUS")) {
			switch (intent.getIntExtra("type", 0)) {
				case SongDownloadManager.Status.UPDATE:
					FetchItems task = new FetchItems(activity);
					task.execute();
					
					break;
				case SongDownloadManager.Status.START:
					activity._dlButton.setBackgroundResource(2130837539);
					activity._dlButton.setText(2131099782); 
					// The tag now holds the value downloadAllItems maps to stopDownload, so the
					// next press stops downloads; the STOP case puts back the start value.
					activity._dlButton.setTag(R.id.btn_download_action, 2131230724);
		
					break;
				case SongDownloadManager.Status.STOP:
					activity._dlButton.setBackgroundResource(2130837538);
					activity._dlButton.setText(2131099778);
					activity._dlButton.setTag(R.id.btn_download_action, 2131230723);
					
					break;
				case SongDownloadManager.Status.FAILURE:
					String errorType = intent.getStringExtra("errorType");
					FragmentManager manager = activity.getFragmentManager();
					// The dialog is tagged with errorType, so a second failure of the same type
					// adds no new dialog while the first is still shown.
					Fragment frag = manager.findFragmentByTag(errorType);
					
					if (frag == null) {
						ErrorDialog dialog = ErrorDialog.newInstance(intent.getStringExtra("message"), false);
						dialog.show(manager, errorType);
					}
					
					break;
			}
		}
	}
}
