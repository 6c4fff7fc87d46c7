package com.garmerex.android.sqzctrl.download;

import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Loads the download list off the main thread and hands it to the adapter on the main thread.
 */
public class FetchItems extends AsyncTask<Void, Void, Cursor> {
	
	final SongDownload activity;
	
	protected FetchItems(SongDownload activity) {
		this.activity = activity;
	}

	@Override
	protected Cursor doInBackground(Void... params) {
		return activity._dlDb.getDownloadList();
	}	
	
	@Override
	protected void onPostExecute(Cursor cursor) {
		// A cursor that is already closed is dropped instead of reaching the adapter.
		if (!cursor.isClosed()) activity._adapter.changeCursor(cursor);
	}
}
