/*
 * Shows the download queue as a list and sends start, stop, delete and clear requests to the
 * static SongDownloadManager. onCreate builds the list adapter, gets the shared
 * DownloadDatabaseHelper and registers BackgroundReceiver for the whole life of the activity. Each
 * onStart binds ServerManager, registers StatusReceiver, takes a database reference and loads the
 * list with FetchItems, and onStop undoes these steps. StatusReceiver reloads the list and flips
 * the download-all button between start and stop by rewriting its action tag, which
 * downloadAllItems reads.
 */
package com.garmerex.android.sqzctrl.download;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.garmerex.android.sqzctrl.HelpActivity;
import com.garmerex.android.sqzctrl.Preferences;
import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.ReorderDeleteListView;
import com.garmerex.android.sqzctrl.ReorderDeleteListView.RemoveListener;
import com.garmerex.android.sqzctrl.ServerManager;
import com.garmerex.android.sqzctrl.Utils;
import com.garmerex.android.sqzctrl.dialog.AboutDialog;
import com.google.analytics.tracking.android.EasyTracker;

public class SongDownload extends ListActivity implements OnClickListener, RemoveListener {
	protected boolean _mBound;
	/** Counts onStop calls, so a list load can tell that the screen stopped after it began. */
	int _stops;
	/**
	 * Set when onStart calls bindService, so onStop unbinds exactly once for each bind request.
	 */
	private boolean _bindRequested;
	private ServiceConnection mConnection = new ServerConnection(this);
	private LocalBroadcastManager _lbm;
	private BroadcastReceiver backgroundReceiver = new BackgroundReceiver(this);
	private BroadcastReceiver EventReceiver = new StatusReceiver(this);
	SongDownloadAdapter _adapter;
	DownloadDatabaseHelper _dlDb;
	
	Button _dlButton;
	private IntentFilter _intentFilter;
	
	/**
	 * The tag value set in onCreate and rewritten by StatusReceiver chooses start or stop; -1 is
	 * passed where the per-row handler passes a row id and ticket.
	 */
	public void downloadAllItems(View button) {
		// the tag holds the action the button currently performs
		switch (((Number)button.getTag(R.id.btn_download_action)).intValue()) {
			case 2131230723:
				SongDownloadManager.startDownload(-1);
				break;
			case 2131230724:
				SongDownloadManager.stopDownload(-1, -1);
				break;
		}
	}
	
	public void clearCompletedItems(View button) {
		SongDownloadManager.clearCompletedItems();
	}
	
	public void clearAllItems(View button) {
		SongDownloadManager.clearItems();
	}
	
	@Override
	public void onClick(View button) {
		switch (button.getId()) {
			case R.id.button: {
				// The row's tags must hold Number values or the casts throw. The ticket is read
				// only for a stop.
				long downloadId = ((Number)button.getTag(R.id.DownloadId)).longValue();
				
				switch (((Number)button.getTag(R.id.cmd)).intValue()) {
					case 2131230723:
						SongDownloadManager.startDownload(downloadId);
						break;
					case 2131230724:
						long ticket = ((Number)button.getTag(R.id.Ticket)).longValue();
						SongDownloadManager.stopDownload(downloadId, ticket);
						break;
				}
			
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.song_downloads_activity);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// BackgroundReceiver repeats this same preference read when an orientation-change
		// broadcast arrives.
		this.setRequestedOrientation(settings.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)); 
		
		((ReorderDeleteListView)getListView()).setRemoveListener(this);
		_lbm = LocalBroadcastManager.getInstance(this);
		SongDownloadManager.init(this, null);

		// Kept for onStart, which registers StatusReceiver with it each time the screen starts.
		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.download.SongDownloadManager.EVENT_DOWNLOAD_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.download.SongDownloadManager.STATUS");
		
		_dlButton = (Button)findViewById(2131230760);
		// The starting value is the one downloadAllItems maps to startDownload, so a press starts
		// downloads until StatusReceiver reports a start.
		_dlButton.setTag(R.id.btn_download_action, 2131230723);
	
		_adapter = new SongDownloadAdapter(this);
		_adapter.setStartStopListener(this);
		
		setListAdapter(_adapter);
		_dlDb = DownloadDatabaseHelper.getInstance(this);

		IntentFilter filter = new IntentFilter();
		filter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		filter.addAction("com.garmerex.android.sqzctrl.ORIENTATION_CHANGE");
		filter.addAction("com.garmerex.android.sqzctrl.EXIT");
		// Registered for the whole life of the activity, unlike StatusReceiver, so exit and
		// orientation broadcasts arrive even while the screen is stopped.
		_lbm.registerReceiver(backgroundReceiver, filter);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options, menu);
	    return true;
	}
	
	@Override
	public void onDestroy() {
		_lbm.unregisterReceiver(backgroundReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.menu_help:
				intent = new Intent(this, HelpActivity.class);
				this.startActivity(intent);
				break;
			case R.id.menu_settings:
				intent = new Intent(this, Preferences.class);
				this.startActivity(intent);				
				break;
			case R.id.menu_about:
				AboutDialog dialog = AboutDialog.newInstance();
				dialog.show(getFragmentManager(), "about");
				break;
			default:
				handled = false;
		}
		
		return handled;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStop always clears _mBound, so each start requests a fresh bind.
		if (!_mBound) {
			Intent intent = new Intent(this, ServerManager.class);
			bindService(intent, mConnection, BIND_AUTO_CREATE);
			_bindRequested = true;
		}
		
		_lbm.registerReceiver(EventReceiver, _intentFilter);
		// This reference keeps the connection open while the adapter holds the cursor from
		// getDownloadList, which releases only its own reference before returning.
		_dlDb.open();
		
		// The list is reloaded on every start, because onStop dropped the cursor and
		// StatusReceiver was unregistered while the screen was stopped.
		FetchItems task = new FetchItems(this);
		task.execute();
		
		SongDownloadManager.queryStatus();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setChargeWake(this,  settings);
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Raised before the cursor and database are released, so a FetchItems begun before this
		// point closes its result instead of handing it to the adapter.
		_stops++;
		
		_lbm.unregisterReceiver(EventReceiver);
		// The adapter drops its cursor before the database reference taken in onStart is released.
		_adapter.changeCursor(null);
		_dlDb.close();
		// Unbinds whenever onStart requested a bind, whether or not the connection callback ran.
		if (_bindRequested) unbindService(mConnection);
		_bindRequested = false;
		_mBound = false;
		EasyTracker.getInstance().activityStop(this);
	}
	
	// Implementation of swipe to delete
    @Override
    public void remove(int position) {
    	// The adapter's item id for the swiped position is passed on as the row id to delete.
    	long itemId = _adapter.getItemId(position);
        SongDownloadManager.deleteItem(itemId);
    }
}
