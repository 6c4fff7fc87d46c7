package com.garmerex.android.sqzctrl.download;

import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Loads the download list off the main thread and hands it to the adapter on the main thread,
 * if the activity has not stopped since the load began.
 */
public class FetchItems extends AsyncTask<Void, Void, Cursor> {
	
	final SongDownload activity;
	final int stops;
	
	protected FetchItems(SongDownload activity) {
		this.activity = activity;
		this.stops = activity._stops;
	}

	@Override
	protected Cursor doInBackground(Void... params) {
		return activity._dlDb.getDownloadList();
	}	
	
	@Override
	protected void onPostExecute(Cursor cursor) {
		// A cursor that is already closed is dropped instead of reaching the adapter; one that
		// belongs to a start that onStop has ended (its database was closed) is closed instead.
		if (stops != activity._stops) cursor.close();
		else if (!cursor.isClosed()) activity._adapter.changeCursor(cursor);
	}
}
