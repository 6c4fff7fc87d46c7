/*
 * Shows an album as a dialog with its title, artist, artwork and track list, and queues the whole
 * album or single tracks through PlaylistManager. Tracks load lazily: onResume with an empty list
 * binds to ServerManager, TrackServiceConnection sends a titles query for the album id once
 * connected, and TracksReturnCallback fills _trackList, refreshes the adapter and unbinds.
 * _trackList is shared by both helpers and the SimpleAdapter, and it is saved in the instance
 * state so a recreated fragment skips the query. _mBinding marks a pending bind and is cleared on
 * connect, disconnect, reply or pause.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.PlaylistManager;
import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.ServerManager;
import com.garmerex.android.sqzctrl.SqueezeControl;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumPopup extends DialogFragment {

	/**
	 * Also used as the log tag by TrackServiceConnection.
	 */
	protected static final String TAG = "AlbumPopup";

	/**
	 * Bundle keys written by newInstance and read back in onCreateDialog.
	 */
	public static final String ALBUM_PARAM = "album";
	public static final String ARTIST_PARAM = "artist";
	public static final String ARTWORK_PARAM = "artwork";
	public static final String ID_PARAM = "albumId";

	/**
	 * Set just before bindService; TrackServiceConnection sends the query only while this is still
	 * true, so a connection arriving after onPause sends nothing.
	 */
	protected boolean _mBinding = false;
	/**
	 * Rows are HashMaps with keys such as title, duration, track_info and id. The adapter holds
	 * this same instance, so the callback refills it in place.
	 */
	ArrayList _trackList = new ArrayList();
	SimpleAdapter _listAdapter;
	String _albumId;
	/**
	 * Created on the thread that constructs the fragment; TracksReturnCallback posts the adapter
	 * refresh through it.
	 */
	Handler _mHandler = new Handler();
	/**
	 * Keeps a posted refresh from touching the adapter between onPause and onResume.
	 */
	boolean _isPaused = false;
	ServiceConnection mConnection = new TrackServiceConnection(this);

	public static AlbumPopup newInstance(final Bundle args) {
		AlbumPopup popup = new AlbumPopup();
		popup.setArguments(args);
		return popup;
	}

	/**
	 * artworkUrl is stored as an int resource id when it is a Number and as its toString
	 * otherwise, so it must not be null.
	 */
	public static AlbumPopup newInstance(String album, String artist, Object artworkUrl, String albumId) {
		Bundle args = new Bundle();
		args.putString(ALBUM_PARAM, album);
		args.putString(ARTIST_PARAM, artist);
		if (artworkUrl instanceof Number) {
			args.putInt(ARTWORK_PARAM, ((Number) artworkUrl).intValue());
		} else {
			args.putString(ARTWORK_PARAM, artworkUrl.toString());
		}
		args.putString(ID_PARAM, albumId);
		return newInstance(args);
	}

	/**
	 * @see android.app.Fragment#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// position is the row index in the track list; ids 1 and 2 match the items added in
		// onCreateContextMenu.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		if (info.position > -1) {
			HashMap map = (HashMap) _trackList.get(info.position);
			if (map != null) {
				switch (item.getItemId()) {
					case 1: // add
					{
						PlaylistManager.addTrack(String.valueOf(map.get("id")));
						return true;
					}
					case 2: // insert
					{
						PlaylistManager.insertTrack(String.valueOf(map.get("id")));
						return true;
					}
				}
			}
		}
		// Any other id, or a row with no map, is left to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the list saved in onSaveInstanceState, so onResume finds it non-empty and
			// does not query the server again.
			_trackList = (ArrayList) savedInstanceState.get("trackList");
		}
	}

	/**
	 * @see android.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Routes each item straight to onContextItemSelected and always reports it as handled.
		MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				onContextItemSelected(item);
				return true;
			}
		};
		MenuItem menuItem;

		menuItem = menu.add(0, 1, 1, R.string.add_to_playlist);
		menuItem.setOnMenuItemClickListener(listener);

		menuItem = menu.add(0, 2, 2, R.string.insert_into_playlist);
		menuItem.setOnMenuItemClickListener(listener);
	}

	/**
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Activity activity = getActivity();
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String album = args.getString(ALBUM_PARAM);
		String artist = args.getString(ARTIST_PARAM);
		Object artwork = args.get(ARTWORK_PARAM);
		_albumId = args.getString(ID_PARAM);

		LayoutInflater inflate = activity.getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflate.inflate(R.layout.popup_album, null);

		TextView textView = (TextView) layout.findViewById(R.id.album_title);
		textView.setText(album);

		textView = (TextView) layout.findViewById(R.id.album_artist);
		textView.setText(artist);

		Button addAlbum = (Button) layout.findViewById(R.id.add_album);
		addAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaylistManager.addAlbum(_albumId);
			}
		});

		// Same split as in newInstance: an int is shown as a drawable resource, anything else is
		// treated as an image URL for SqueezeControl.imageLoader.
		if (artwork instanceof Number) {
			ImageView image = (ImageView) layout.findViewById(R.id.album_icon);
			image.setImageResource(((Number) artwork).intValue());
		} else {
			ImageView image = (ImageView) layout.findViewById(R.id.album_icon);
			SqueezeControl.imageLoader.displayImage(artwork.toString(), image);
		}

		ListView trackView = (ListView) layout.findViewById(R.id.track_list);
		// The jukeboxTrackInfo preference, false by default, decides whether track_info is bound;
		// without it the track_info view gets no data from the adapter.
		if (mPrefs.getBoolean("jukeboxTrackInfo", false)) {
			_listAdapter = new SimpleAdapter(activity, _trackList,
					R.layout.popup_track,
					new String[] { "title", "duration", "track_info", },
					new int[] { R.id.track_title, R.id.track_duration, R.id.track_info, });
		} else {
			_listAdapter = new SimpleAdapter(activity, _trackList,
					R.layout.popup_track,
					new String[] { "title", "duration", },
					new int[] { R.id.track_title, R.id.track_duration, });
		}
		// A tap appends the track by id, the same as the context menu's add item.
		trackView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				HashMap map = (HashMap) _trackList.get(position);
				if (map != null) {
					PlaylistManager.addTrack(String.valueOf(map.get("id")));
				}
			}
		});

		registerForContextMenu(trackView);
		trackView.setAdapter(_listAdapter);

		return new AlertDialog.Builder(activity)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	@Override
	public void onPause() {
		_isPaused = true;
		// The adapter is refreshed before unbinding. An unbind that throws, for example when no
		// bind is registered, is ignored, and the pending flag is cleared either way.
		_listAdapter.notifyDataSetChanged();
		synchronized(mConnection) {
			try {
				getActivity().unbindService(mConnection);
			} catch (Exception e) {
				// Ignore
			}
			_mBinding = false;
		}
		super.onPause();
	}

	/**
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		_isPaused = false;
		// Binds only when nothing has been loaded, so restored or already fetched lists are not
		// queried again.
		if (_trackList.isEmpty()) {
			synchronized(this) {
				_mBinding = true;
				Intent serviceIntent = new Intent(getActivity(), ServerManager.class);
				getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
		super.onResume();
	}

	/**
	 * @see android.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored as a Serializable under the key that onCreate reads back.
		outState.putSerializable("trackList", _trackList);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Handed by TrackServiceConnection to sendServerCmd to receive the titles reply.
	 */
	protected RequestCallback tracksReturn = new TracksReturnCallback(this);
}
