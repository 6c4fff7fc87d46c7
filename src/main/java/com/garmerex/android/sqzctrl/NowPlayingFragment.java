/*
 * Shows the current and next track of the active player and lets the user act on the current
 * track. onResume binds to ServerManager and registers EventReceiver for local broadcasts;
 * playlist and track events lead to updateTrackInfo, which gathers values from PlaylistManager and
 * posts updateDisplay to _mHandler. Track options are fetched from the server with the "more"
 * action. The reply is built by buildOptionsList and cached in _trackOptions, then shown either in
 * a context menu or through header-menu broadcasts. Clicks go through optionsItemClicked.
 * onCreateView picks the layout from tablet mode and orientation, and that choice decides which
 * optional views stay null. isPaused stops view updates between onPause and onResume.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.widget.HGridAdapterView;
import com.garmerex.android.widget.HGridItemClickListener;
import com.garmerex.android.widget.HListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Touch events feed the flick gesture detector, LookAheadListener passes page requests on to
 * PlaylistManager, slide callbacks switch between full-width and alternate layouts, and grid
 * clicks on the horizontal playlist start playback.
 */
public class NowPlayingFragment extends Fragment
	implements View.OnTouchListener, LookAheadConnector.LookAheadListener,
	SlidePanelHandler.OnSlideListener, HGridItemClickListener {

	private static final String TAG = "NowPlayingFragment";
	/**
	 * Added as a category in onCreate and passed to PlaylistManager.poke and the PlaylistFragment
	 * helpers, so broadcasts tagged with it reach EventReceiver.
	 */
	private static final String _callbackId = "com.garmerex.android.sqzctrl.NowPlayingFragment_CALLBACK";

	ServerManager _srvMngr;
	LocalBroadcastManager _lbm;

	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment; menu rebuilds
	 * and display updates are posted to it.
	 */
	Handler _mHandler = new Handler();
	/**
	 * Set by mConnection callbacks and cleared in onPause; onResume binds when false and only
	 * pokes PlaylistManager when true.
	 */
	boolean _mBound;
	/**
	 * True from onPause until onResume; updateDisplay and the three image-loader listeners leave
	 * the views alone while it is set.
	 */
	boolean isPaused = false;

	/**
	 * _coverArtAlt is only looked up in the portrait tablet layout and _nextCoverArt only in
	 * portrait tablet or landscape phone; otherwise they stay null, so every use null-checks them.
	 */
	ImageView _coverArt, _coverArtAlt, _nextCoverArt;
	private TextView _artist, _album, _track, _duration, _audioInfo;
	private TextView _artistAlt, _albumAlt, _trackAlt, _durationAlt, _audioInfoAlt;
	private TextView _nextTitle, _nowPlayingSuffix;

	private View _trackInfo, _trackInfoAlt, _nextTrack;
	private ViewGroup _trackOptionsView;
	/**
	 * Computed in onCreateView from the display metrics: _coverArtSize becomes the width of
	 * _coverArt and _coverArtAltSize the height of _coverArtAlt.
	 */
	private int _coverArtSize, _coverArtAltSize;
	/**
	 * Toggled by onSlideEnd; updateDisplay uses it to choose between the primary info block with
	 * the playlist and the alternate block, and updateTrackInfo hides the next track while it is
	 * true.
	 */
	private boolean _isFullWidth = false;

	SharedPreferences _appPrefs;
	private SharedPreferences _privData;
	private GestureDetector _mGestureDetector;

	/**
	 * Cached options for the current track; an empty list means they have not been fetched yet.
	 * onCreateView replaces it in tablet layouts, updateDisplay clears it on every update, and the
	 * server replies refill it.
	 */
	OptionsMenuHelperBase _trackOptions = new OptionsMenuHelperBase();
	HPlaylistAdapter _adapter;
	private RelativeLayout _playlistContainer;
	private HListView _hPlaylist;
	/**
	 * Only created in the landscape tablet layout; it wraps _adapter and is the adapter actually
	 * set on _hPlaylist in onResume.
	 */
	LookAheadConnector _lookAheadConnector;

	/**
	 * Built in onCreate; onCreateView may add the header-menu-return action before onResume
	 * registers the receiver with it.
	 */
	private IntentFilter _intentFilter;

	/**
	 * Set once at class load from the clock truncated to int; onContextItemSelected only handles
	 * items in this group, which keeps them apart from other menu items.
	 */
	static final int _contextGroup = (int)System.currentTimeMillis();
	/**
	 * Label for the download option that buildOptionsList inserts; filled from resources in
	 * onActivityCreated.
	 */
	private static String _downloadSongText = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
			_srvMngr = binder.getService();
			_mBound = true;
			// Once the service is available, pokes PlaylistManager with this fragment's callback
			// id, just as onResume does when already bound.
			PlaylistManager.poke(_callbackId);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.e(TAG, "onServiceDisconnected");
			_mBound = false;
		}
	};

	/**
	 * The loader is called without a target view, so this listener writes the bitmap into
	 * _coverArt itself or falls back to no_artwork on failure; the isPaused and null checks cover
	 * replies that arrive after onPause or before the view exists.
	 */
	private ImageLoadingListener _coverLoadListener = new ImageLoadingListener() {
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (!isPaused && _coverArt != null)
				_coverArt.setImageBitmap(loadedImage);
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (!isPaused && _coverArt != null)
				_coverArt.setImageResource(R.drawable.no_artwork);
		}
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
	};

	/**
	 * Same pattern as the main cover listener, but it writes to _coverArtAlt and falls back to the
	 * large placeholder.
	 */
	private ImageLoadingListener _coverAltLoadListener = new ImageLoadingListener() {
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (!isPaused && _coverArtAlt != null)
				_coverArtAlt.setImageBitmap(loadedImage);
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (!isPaused && _coverArtAlt != null)
				_coverArtAlt.setImageResource(R.drawable.no_artwork_large);
		}
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
	};

	/**
	 * Writes the next-track thumbnail, or the small placeholder when loading fails.
	 */
	private ImageLoadingListener _nextCoverLoadListener = new ImageLoadingListener() {
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (!isPaused && _nextCoverArt != null)
				_nextCoverArt.setImageBitmap(loadedImage);
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (!isPaused && _nextCoverArt != null)
				_nextCoverArt.setImageResource(R.drawable.no_artwork_small);
		}
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
	};

	/**
	 * Menu buttons are registered for a context menu in onCreateView, so a plain click opens it
	 * just as a long press would.
	 */
	private View.OnClickListener _menuButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().openContextMenu(v);
		}
	};

	/**
	 * Handles the "more" reply requested by onCreateContextMenu; callbackArgs is the
	 * Object[]{menu, currIndex + 1} passed to sendCurrentPlayerCmd.
	 */
	private SqueezeCmd.RequestCallback _contextMenuReturn = new SqueezeCmd.RequestCallback() {

		@Override
		public boolean onFailure(Object error, Object callbackArgs) {
			// On failure the menu, which only holds placeholder items, is closed and an error
			// message is broadcast; returning true is the callback's result to SqueezeCmd.
			if (callbackArgs != null) {
				ContextMenu menu = (ContextMenu)((Object[])callbackArgs)[0];
				if (menu != null)
					menu.close();
			}
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
				.putExtra("message", "Error fetching context menu: " + error.toString()));
			return true;
		}

		@Override
		public void onSuccess(Object result, Object callbackArgs) {
			final ContextMenu menu = (ContextMenu)((Object[])callbackArgs)[0];
			final int position = ((Number)((Object[])callbackArgs)[1]).intValue();
			Map<String, Object> response = (Map<String, Object>)result;
			Map<String, Object> currentTrack = _srvMngr.getCurrentConnection().getCurrentTrack();

			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			// fillList caches the options in _trackOptions, so the next opening of the menu takes
			// the cached branch in onCreateContextMenu without another server call.
			HashMap<String, Object> actions = buildOptionsList(currentTrack, response, list);
			_trackOptions.fillList(list, 0, actions);

			// The menu is only rebuilt while it still has visible items, and the rebuild is posted
			// to _mHandler so that it runs on the handler's thread.
			if (menu.hasVisibleItems()) {
				_mHandler.post(new Runnable() {
					@Override
					public void run() {
						menu.clear();
						int size = list.size();
						for (int i = 0; i < size; ++i)
							menu.add(_contextGroup, position, i, (String)list.get(i).get("text"));
					}
				});
			}
		}

	};

	/**
	 * Handles the "more" reply requested by EventReceiver for the header menu; a non-empty list is
	 * broadcast with the actions so the header, and in the landscape tablet layout this fragment's
	 * own receiver, can show it. An empty list sends nothing.
	 */
	SqueezeCmd.RequestCallback _headerMenuReturn = new SqueezeCmd.RequestCallback() {

		@Override
		public boolean onFailure(Object error, Object callbackArgs) {
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
				.putExtra("message", "Error fetching header menu: " + error.toString()));
			return true;
		}

		@Override
		public void onSuccess(Object result, Object callbackArgs) {
			Map<String, Object> response = (Map<String, Object>)result;
			Map<String, Object> currentTrack = _srvMngr.getCurrentConnection().getCurrentTrack();
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> actions = buildOptionsList(currentTrack, response, list);
			if (list.size() > 0) {
				_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU_RETURN")
					.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU")
					.putExtra("list", list)
					.putExtra("callbackId", _callbackId)
					.putExtra("actions", actions));
			}
		}

	};

	/**
	 * Appends the reply's item_loop entries to list and returns the reply's base.actions map, or
	 * null when it is absent. When there are entries, an optional download item and then a
	 * copy-info item are inserted at index 0, so the final order is copy, download, then server
	 * items. With no or empty item_loop the list is left unchanged.
	 */
	final HashMap<String, Object> buildOptionsList(Map<String, Object> track,
		Map<String, Object> response, ArrayList<HashMap<String, Object>> list) {
		HashMap<String, Object> actions = null;
		Object base = response.get("base");
		if (base != null) {
			Object ns = ((HashMap<String, Object>)base).get("actions");
			if (ns instanceof Map)
				actions = (HashMap<String, Object>)ns;
		}
		Object items = response.get("item_loop");
		if (items instanceof Object[]) {
			if (((Object[])items).length > 0) {
				for (int i = 0, size = ((Object[])items).length; i < size; ++i)
					list.add((HashMap<String, Object>)((Object[])items)[i]);
				HashMap<String, Object> actions2 = PlaylistManager.getActions();
				// A download entry is added only for local tracks and only when the playlist
				// "more" action names an itemsParams key whose map on the track holds track_id.
				// For example, itemsParams "params" with {"track_id":"42"} gives downloadId 42; a
				// non-numeric id makes parseInt throw.
				if (track.containsKey("trackType") &&
					track.get("trackType").equals("local") &&
					actions2 != null && actions2.containsKey("more")) {
					String iParamsName = (String)((Map<String, Object>)actions2.get("more")).get("itemsParams");
					if (iParamsName != null) {
						Map<String, Object> params = (Map<String, Object>)track.get(iParamsName);
						if (params != null && params.containsKey("track_id")) {
							HashMap<String, Object> item = new HashMap<String, Object>();
							HashMap<String, Object> dlParams = new HashMap<String, Object>();
							dlParams.put("downloadId", Integer.parseInt(params.get("track_id").toString(), 10));
							dlParams.put("title", track.get("track"));
							dlParams.put("url", null);
							dlParams.put("type", ContentFragment.ListTypes.TRACK);
							item.put("downloadParams", dlParams);
							item.put("text", _downloadSongText);
							list.add(0, item);
						}
					}
				}
				// The "copySongInfo" key marks this entry so that click handlers copy to the
				// clipboard locally instead of sending a server command.
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("copySongInfo", "");
				item.put("action", "none");
				item.put("text", getResources().getString(R.string.copy_song_info_item));
				list.add(0, item);
				return actions;
			}
		}
		return actions;
	}

	/**
	 * Joins track, album, artist and duration from the displayed text views with newlines, puts
	 * the result on the clipboard as plain text and confirms with a toast.
	 */
	final void copySongInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(_track.getText()).append('\n');
		sb.append(_album.getText()).append('\n');
		sb.append(_artist.getText()).append('\n');
		sb.append(_duration.getText());

		ClipboardManager cbMgr = (ClipboardManager)getActivity().
			getSystemService(Context.CLIPBOARD_SERVICE);
		cbMgr.setPrimaryClip(ClipData.newPlainText("Song Info", sb.toString()));
		Toast.makeText(getActivity(), getResources().getString(R.string.song_info_copy),
			Toast.LENGTH_SHORT).show();
	}

	/**
	 * Maps an adapter index to a child index by subtracting the first visible position; for
	 * example, first visible 10 and index 12 give child 2. Returns null when the item is off
	 * screen.
	 */
	private static View getViewAtIndex(HListView listView, int index) {
		View result = null;
		int position = index - listView.getFirstVisiblePosition();
		if (position >= 0 && position < listView.getChildCount())
			result = listView.getChildAt(position);
		else
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
		return result;
	}

	/**
	 * Returns true whenever options exist, even if the item or connection is missing, so callers
	 * treat the click as consumed. Copy-info is handled locally; other items go to
	 * handleContextClick, and when that returns true the left panel is asked to open.
	 */
	final boolean optionsItemClicked(int position) {
		boolean result = false;
		if (_trackOptions.size() > 0) {
			result = true;
			HashMap<String, Object> item = _trackOptions.getItem(position);
			HashMap<String, Object> actions = _trackOptions.getActions();
			if (item != null) {
				if (item.containsKey("copySongInfo"))
					copySongInfo();
				else if (_srvMngr != null) {
					SqueezeCmd scmd = _srvMngr.getCurrentConnection();
					if (scmd != null) {
						if (PlaylistFragment.handleContextClick(getActivity(), scmd, _callbackId,
							ContentFragment.ParentType.NOW_PLAYING, item, actions)) {
							_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_LEFT_PANEL"));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Scrolls the horizontal playlist so that index sits centred where possible. Callers only
	 * reach it when _adapter exists, and negative indexes are ignored. With density 2.0 an item is
	 * (int)(332.5) = 332px wide.
	 */
	final void showTrack(int index) {
		if (index >= 0) {
			final int viewItemWidthDPI = 166;
			//Converting dp to px to compare with scroll parameters
			final float viewItemWidthPx = (int) (viewItemWidthDPI * SqueezeControl.pixelDensity + 0.5f);
			View v = getViewAtIndex(_hPlaylist, index);
			int currIndex = PlaylistManager.getCurrIndex();
			// Off screen: for a 1000px list, 1000/332/2 is about 1.5, so the target lands one item
			// left of index when index is after the current track and at index otherwise; the
			// start is clamped to 0, and then index is scrolled in with offset (1000 - 332) / 2 =
			// 334.
			if (v == null) {
				//desired item couldn't be found - view is not being displayed on screen.
				
				//if desired position is after a "current song" calculate the view at right side of screen
				int middlePosition;
				if (index > currIndex) {
					middlePosition = index - ((int)(_hPlaylist.getWidth() / viewItemWidthPx / 2));
				} else {
					middlePosition = index - ((int)(_hPlaylist.getWidth() / viewItemWidthPx / 2 - 1));
				}
				//calculate left position of centered item:
				int centerOffset = (int)((_hPlaylist.getWidth() - viewItemWidthPx) / 2);
				int positionOfTargetView = middlePosition;
				if (positionOfTargetView < 0)
					positionOfTargetView = 0;
				_lookAheadConnector.jumpToIndex(positionOfTargetView);
				_hPlaylist.setSelection(positionOfTargetView);
				_hPlaylist.scrollToPosition(index, centerOffset);
			} else {
				//desired element is being displayed
				//check if first or last item
				int toleranceLimit = (int)(_hPlaylist.getWidth() / viewItemWidthPx) / 2;
				if (index < currIndex && index <= toleranceLimit + 1) {
					//scrollbale, but on first element
					_hPlaylist.scrollTo(0, 0);
				} else if (index >= _adapter.getCount() - toleranceLimit) {
					//scrollable, but on last element
					_hPlaylist.scrollToPosition(_adapter.getCount() - 1);
				} else {
					//desired item is not first or last, then center the element as possible
					int centerOffset = (int)((_hPlaylist.getWidth() - viewItemWidthPx) / 2);
					_hPlaylist.scrollToPosition(index, centerOffset);
				}
			}
		}
	}

	/** Called by updateTrackInfo() from the main thread. */
	final void updateDisplay(Object iconUrl, String track, String album, String artist,
		String duration, String audioInfo, String index, int showTrackInfo, int showNext,
		String next, Object nextIcon) {
		// Posted runnables can run after onPause, so they stop here instead of touching views
		// while paused.
		if (isPaused)
			return;
		// iconUrl is either a resource id, such as the transparent colour used for the blank
		// state, set at once, or a URL loaded asynchronously and applied by the listeners.
		if (iconUrl instanceof Number) {
			_coverArt.setImageResource(((Number)iconUrl).intValue());
			if (_coverArtAlt != null)
				_coverArtAlt.setImageResource(((Number)iconUrl).intValue());
		} else if (iconUrl instanceof String) {
			SqueezeControl.imageLoader.loadImage((String)iconUrl, SqueezeControl.largeArtImageSize,
				SqueezeControl.artworkLargeOptions, _coverLoadListener);
			if (_coverArtAlt != null) {
				SqueezeControl.imageLoader.loadImage((String)iconUrl, SqueezeControl.largeArtImageSize,
					SqueezeControl.artworkLargeOptions, _coverAltLoadListener);
			}
		}
		_track.setText(track);
		_album.setText(album);
		_artist.setText(artist);
		_duration.setText(duration);
		// Audio details are shown only when the nowPlayingTrackInfo preference is true (default
		// false); otherwise the field is blanked so stale text does not remain.
		if (_audioInfo != null) {
			if (_appPrefs.getBoolean("nowPlayingTrackInfo", false))
				_audioInfo.setText(audioInfo);
			else
				_audioInfo.setText("");
		}
		if (_nowPlayingSuffix != null)
			_nowPlayingSuffix.setText(index);

		// _trackInfoAlt exists only in tablet layouts; full width shows the primary block plus the
		// playlist, otherwise the alternate block and cover.
		if (_trackInfoAlt != null) {
			if (_isFullWidth) {
				_trackInfo.setVisibility(showTrackInfo);
				_album.setSelected(true);
				_trackInfoAlt.setVisibility(View.INVISIBLE);
				if (_coverArtAlt != null)
					_coverArtAlt.setVisibility(View.INVISIBLE);
				if (_playlistContainer != null)
					_playlistContainer.setVisibility(showTrackInfo);
			} else {
				_trackInfo.setVisibility(View.INVISIBLE);
				_trackInfoAlt.setVisibility(showTrackInfo);
				_albumAlt.setSelected(true);
				if (_coverArtAlt != null)
					_coverArtAlt.setVisibility(showTrackInfo);
				if (_playlistContainer != null)
					_playlistContainer.setVisibility(View.INVISIBLE);
			}
			if (_trackOptionsView != null)
				_trackOptionsView.setVisibility(showTrackInfo);
			_trackAlt.setText(track);
			_albumAlt.setText(album);
			_artistAlt.setText(artist);
			_durationAlt.setText(duration);
			if (_audioInfoAlt != null) {
				if (_appPrefs.getBoolean("nowPlayingTrackInfo", false))
					_audioInfoAlt.setText(audioInfo);
				else
					_audioInfoAlt.setText("");
			}
			// Clearing the options and broadcasting NOWPLAYING_HEADER_MENU makes EventReceiver
			// request fresh options for the new track, so the cached list never outlives the track
			// it was built for.
			if (_trackOptions != null)
				_trackOptions.clear();
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU")
				.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU"));
		} else {
			// Without an alternate block the options are only cleared; the next context-menu
			// opening fetches them again.
			_trackInfo.setVisibility(showTrackInfo);
			_trackOptions.clear();
		}
		// The next-track icon follows the same resource-id or URL rule as the main cover.
		if (_nextTrack != null) {
			_nextTrack.setVisibility(showNext);
			_nextTitle.setText(next);
			if (nextIcon instanceof Number) {
				_nextCoverArt.setImageResource(((Number)nextIcon).intValue());
			} else if (nextIcon instanceof String) {
				SqueezeControl.imageLoader.loadImage((String)nextIcon, SqueezeControl.iconImageSize,
					SqueezeControl.artworkIconOptions, _nextCoverLoadListener);
			}
		}
	}

	/** Collects the current and next track details and posts them to updateDisplay(). */
	final void updateTrackInfo(Map<String, Object> currentTrack, Map<String, Object> nextTrack) {
		// scmd stays null while unbound or without a current connection, which forces the blank
		// state below.
		SqueezeCmd scmd = null;
		if (_srvMngr != null) {
			scmd = _srvMngr.getCurrentConnection();
		}
		final int showTrackInfo, showNext;
		final Object iconUrl, nextIcon;
		final String track, album, artist, duration, audioInfo, index, next;
		// Missing track or connection gives invisible info, a transparent icon and empty strings.
		// The position text is one-based, e.g. current index 4 of 12 gives "5/12", and it is empty
		// when the playlist count is 0.
		if (currentTrack != null && scmd != null) {
			showTrackInfo = View.VISIBLE;
			iconUrl = Utils.getIcon(scmd.getUrl(), currentTrack,
				SqueezeControl.largeArtSize, SqueezeControl.largeArtSize, "o");
			Object titleObj = currentTrack.get("track");
			track = (titleObj instanceof String) ? (String)titleObj : "";
			Object albumObj = currentTrack.get("album");
			album = (albumObj instanceof String) ? (String)albumObj : "";
			Object artistObj = currentTrack.get("artist");
			artist = (artistObj instanceof String) ? (String)artistObj : "";
			duration = Utils.durationToString(PlaylistManager.getCurrDuration());
			audioInfo = ContentHelper.buildAudioInfoText(currentTrack);
			if (PlaylistManager.getCount() > 0)
				index = (PlaylistManager.getCurrIndex() + 1) + "/" + PlaylistManager.getCount();
			else
				index = "";
		} else {
			showTrackInfo = View.INVISIBLE;
			iconUrl = android.R.color.transparent;
			track = "";
			album = "";
			artist = "";
			duration = "";
			audioInfo = "";
			index = "";
		}
		// The next track is shown only when its view exists, a next track and connection are
		// present, and the layout is not full width.
		if (_nextTrack != null && nextTrack != null && scmd != null && !_isFullWidth) {
			showNext = View.VISIBLE;
			nextIcon = Utils.getIcon(scmd.getUrl(), nextTrack,
				SqueezeControl.iconSize, SqueezeControl.iconSize, "o");
			Object titleObj = nextTrack.get("track");
			next = (titleObj instanceof String) ? (String)titleObj : "";
		} else {
			showNext = View.INVISIBLE;
			nextIcon = android.R.color.transparent;
			next = "";
		}
		// All values are computed here and captured as finals; only the view work is posted to
		// _mHandler, and updateDisplay checks isPaused again when it runs.
		_mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateDisplay(iconUrl, track, album, artist, duration, audioInfo, index,
					showTrackInfo, showNext, next, nextIcon);
			}
		});
	}

	@Override
	public void onAcquirePage(final long pageId, final int pageSize, final boolean mayInterrupt) {
		// Page requests from the look-ahead connector are handed straight to PlaylistManager.
		PlaylistManager.onAcquirePage(pageId, pageSize, mayInterrupt);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so init below applies to whichever options
		// helper onCreateView installed, and _lbm exists before onResume and onPause use it.
		_downloadSongText = getResources().getString(R.string.action_download);
		_lbm = LocalBroadcastManager.getInstance(getActivity());
		if (_trackOptions != null)
			_trackOptions.init(getActivity(), new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					optionsItemClicked(position);
				}
			});
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = false;
		// Only items from this fragment's group count; id 0 marks the loading and no-items
		// placeholders. The item order is the option index passed to optionsItemClicked.
		if (menuItem != null && menuItem.getGroupId() == _contextGroup &&
			menuItem.getItemId() != 0) {
			if (optionsItemClicked(menuItem.getOrder())) {
				result = true;
			}
		}
		// Unhandled items go to the superclass so other menus still work.
		return result ? true : super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent is delivered when its action is listed here and each of its categories is also
		// listed.
		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.NO_PLAYER");
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.DURATION_CHANGE");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.TRACK_CHANGE");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_TRACK");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_RETURN");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.RELOAD_PLAYLIST");
		_intentFilter.addCategory(_callbackId);
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT");
		_appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		_privData = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);
		// trackChangeFlickMode (default 1): 0 disables flicks, 1 maps them normally, and values
		// above 1 reverse the direction; flicks are also off until the service is bound.
		_mGestureDetector = new GestureDetector(getActivity(),
			new SongChangeGestureListener(new SongChangeGestureListener.onSongChangeGesture() {
				@Override
				public boolean isEnabled() {
					return _srvMngr != null && _appPrefs.getInt("trackChangeFlickMode", 1) > 0;
				}
				@Override
				public boolean isReversed() {
					return _appPrefs.getInt("trackChangeFlickMode", 1) > 1;
				}
				@Override
				public void onNextSong() {
					PlaylistManager.fwd();
				}
				@Override
				public void onPrevSong() {
					PlaylistManager.rew();
				}
			}));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (_srvMngr != null) {
			SqueezeCmd scmd = _srvMngr.getCurrentConnection();
			Map<String, Object> currentTrack = scmd != null ? scmd.getCurrentTrack() : null;
			// With no cached options, the placeholders are shown while the "more" command for this
			// playlist index is sent; otherwise the menu is rebuilt at once from _trackOptions.
			if (currentTrack != null) {
				int currIndex = PlaylistManager.getCurrIndex();
				if (_trackOptions.size() == 0) {
					HashMap<String, Object> actions = PlaylistManager.getActions();
					if (currentTrack != null && actions != null &&
						actions.containsKey("more") && currIndex >= 0) {
						// For example, current index 3 sends "playlist_index:3" and passes 4 as
						// the item id that _contextMenuReturn will use.
						String params = "playlist_index:" + currIndex;
						Object[] cmds = PlaylistFragment.buildCmdArray(
							(Map<String, Object>)actions.get("more"),
							null, 0, 200, params);
						menu.setHeaderTitle((String)currentTrack.get("track"));
						// Both placeholders use group 0 and id 0, so onContextItemSelected never
						// treats them as options.
						menu.add(0, 0, 0, R.string.loading_str);
						menu.add(0, 0, 0, R.string.no_items);
						scmd.sendCurrentPlayerCmd(new Object[]{menu, currIndex + 1},
							_contextMenuReturn, cmds);
					}
				} else {
					menu.clear();
					menu.setHeaderTitle((String)currentTrack.get("track"));
					for (int i = 0, size = _trackOptions.size(); i < size; ++i) {
						menu.add(_contextGroup, currIndex + 1, i,
							(String)_trackOptions.getItem(i).get("text"));
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v;
		final DisplayMetrics dm;
		// tabletMode comes from the private preferences and selects the layout; orientation then
		// decides which optional views are looked up.
		if (_privData.getBoolean("tabletMode", false))
			v = inflater.inflate(R.layout.fragment_now_playing_tablet, container, false);
		else
			v = inflater.inflate(R.layout.fragment_now_playing, container, false);

		dm = getResources().getDisplayMetrics();
		// Starts as the shorter screen side, e.g. 1080 on a 1080x1920 screen; later cases may
		// adjust it.
		_coverArtSize = Math.min(dm.heightPixels, dm.widthPixels);

		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (!_privData.getBoolean("tabletMode", false)) {
					// Phone portrait only installs the flick listener and breaks early, leaving
					// all alternate and next-track views null.
					v.setOnTouchListener(this);
					v.setClickable(true);
					break;
				}
				v.setClickable(false);
				_trackInfoAlt = v.findViewById(R.id.trackInfoAltContainer);
				if (_trackInfoAlt != null) {
					// Alternate cover height is half the width minus 50dp; for example, width 1200
					// at density 2 gives 600 - 100 + 0.5, truncated to 500.
					_coverArtAltSize = (int)((dm.widthPixels / 2) -
						50 * SqueezeControl.pixelDensity + 0.5f);
					_coverArtAlt = (ImageView)v.findViewById(R.id.coverArtAlt);
					android.view.ViewGroup.LayoutParams params =
						_coverArtAlt.getLayoutParams();
					params.height = _coverArtAltSize;
					_coverArtAlt.setLayoutParams(params);
					_trackAlt = (TextView)v.findViewById(R.id.trackAlt);
					_artistAlt = (TextView)v.findViewById(R.id.artistAlt);
					_albumAlt = (TextView)v.findViewById(R.id.albumAlt);
					_durationAlt = (TextView)v.findViewById(R.id.durationAlt);
					_audioInfoAlt = (TextView)v.findViewById(R.id.audioInfoAlt);
					_nextTrack = v.findViewById(R.id.nextContainer);
					_nextTitle = (TextView)v.findViewById(R.id.nextTitle);
					_nextCoverArt = (ImageView)v.findViewById(R.id.nextArtwork);
					_trackOptions = new OptionsMenuHelperBase();
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (_privData.getBoolean("tabletMode", false))
					_trackInfoAlt = v.findViewById(R.id.trackInfoAltContainer);
				else
					v.setOnTouchListener(this);
				if (_trackInfoAlt != null) {
					// Landscape tablet cover width is half the width plus 25dp; for example, 1920
					// at density 2 gives 960 + 50 = 1010.
					_coverArtSize = (int)(((dm.widthPixels / 2) +
						25 * SqueezeControl.pixelDensity));
					_trackAlt = (TextView)v.findViewById(R.id.trackAlt);
					_artistAlt = (TextView)v.findViewById(R.id.artistAlt);
					_albumAlt = (TextView)v.findViewById(R.id.albumAlt);
					_durationAlt = (TextView)v.findViewById(R.id.durationAlt);
					_audioInfoAlt = (TextView)v.findViewById(R.id.audioInfoAlt);
					_trackOptionsView = (ViewGroup)v.findViewById(R.id.trackInfoAltOptions);
					_trackOptions = new OptionsMenuHelper(inflater, _trackOptionsView, true);
					// Added before onResume registers the filter, so the header-menu reply can
					// reach this fragment and fill the inline options view.
					_intentFilter.addAction("com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU_RETURN");
					_playlistContainer = (RelativeLayout)v.findViewById(R.id.trackInfoPlaylistContainer);
					_hPlaylist = (HListView)v.findViewById(R.id.HPlaylistView);
					_hPlaylist.setDivider(null);
					_hPlaylist.setOnItemClickListener(this);
					_adapter = new HPlaylistAdapter(this);
					_lookAheadConnector = new LookAheadConnector(_adapter, this);
				} else {
					// Landscape phone shrinks the cover by 100dp; for example, 1080 at density 2
					// gives 1080 - 200 = 880.
					_coverArtSize -= (int)(100 * SqueezeControl.pixelDensity + 0.5f);
					_nextTrack = v.findViewById(R.id.nextContainer);
					_nextTitle = (TextView)v.findViewById(R.id.nextTitle);
					_nextCoverArt = (ImageView)v.findViewById(R.id.nextArtwork);
				}
				break;
			default:
				// Any other orientation leaves next-track views null, so updateDisplay skips that
				// section.
				_nextTrack = null;
				_nextTitle = null;
				_nextCoverArt = null;
				break;
		}
		_trackInfo = v.findViewById(R.id.trackInfo);
		_track = (TextView)v.findViewById(R.id.track);
		_artist = (TextView)v.findViewById(R.id.artist);
		_album = (TextView)v.findViewById(R.id.album);
		_duration = (TextView)v.findViewById(R.id.duration);
		_audioInfo = (TextView)v.findViewById(R.id.audioInfo);
		_coverArt = (ImageView)v.findViewById(R.id.coverArt);
		// Looked up in the activity's hierarchy rather than this fragment's view, so it may be
		// null; updateDisplay checks it.
		_nowPlayingSuffix = (TextView)getActivity().findViewById(R.id.nowPlayingSuffix);

		ImageButton menuButton = (ImageButton)v.findViewById(R.id.menuButton);
		if (menuButton != null) {
			menuButton.setOnClickListener(_menuButtonOnClickListener);
			registerForContextMenu(menuButton);
		}
		menuButton = (ImageButton)v.findViewById(R.id.menuButtonAlt);
		if (menuButton != null) {
			menuButton.setOnClickListener(_menuButtonOnClickListener);
			registerForContextMenu(menuButton);
		}
		// Only the cover width is set from _coverArtSize; the height stays as the layout gives it.
		android.view.ViewGroup.LayoutParams params = _coverArt.getLayoutParams();
		params.width = _coverArtSize;
		_coverArt.setLayoutParams(params);

		return v;
	}

	@Override
	public void onDestroy() {
		// _adapter exists only in the landscape tablet layout.
		if (_adapter != null)
			_adapter.cleanup();
		super.onDestroy();
	}

	@Override
	public void onItemClick(HGridAdapterView parent, View view, int position, long id) {
		Map<String, Object> item = (Map<String, Object>)parent.getItem(position);
		// Entries marked noAction are ignored; any other click plays the track at that playlist
		// position.
		if (item != null && !item.containsKey("noAction")) {
			PlaylistManager.playTrack(position);
		}
	}

	@Override
	public void onPause() {
		// Set first, so callbacks and posted updates that arrive during teardown already see the
		// paused state.
		isPaused = true;
		if (_hPlaylist != null) {
			// The adapter is detached while paused and reattached as the look-ahead connector in
			// onResume.
			_adapter.notifyDataSetInvalidated();
			_hPlaylist.setAdapter(null);
		}
		_lbm.unregisterReceiver(EventReceiver);
		try {
			Activity act = getActivity();
			// Unbinding and hideProgress, which assumes a MainActivity host, are wrapped together;
			// _mBound is cleared regardless, so onResume binds again.
			act.unbindService(mConnection);
			((MainActivity)act).hideProgress();
		} catch (Exception e) {
			// failures while unbinding or hiding the progress are ignored
		}
		_mBound = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		if (_hPlaylist != null) {
			_hPlaylist.setAdapter(_lookAheadConnector);
		}
		// Registered before binding or poking, so the broadcasts those trigger are received.
		_lbm.registerReceiver(EventReceiver, _intentFilter);
		if (!_mBound) {
			Intent intent = new Intent(getActivity(), ServerManager.class);
			getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			PlaylistManager.poke(_callbackId);
		}
	}

	@Override
	public void onSlideStart(View slider) {
	}

	@Override
	public void onSlideEnd(View slider) {
		// Translations are truncated to int before the direction tests below.
		int x = (int)slider.getTranslationX();
		int y = (int)slider.getTranslationY();
		switch (slider.getId()) {
			case R.id.trackInfoContainer:
				// Only acts when there is no alternate cover, i.e. the landscape tablet layout,
				// switching back from the playlist to the alternate info block.
				if (_coverArtAlt == null) {
					_isFullWidth = false;
					if (PlaylistManager.haveCurrentTrack()) {
						if (_trackInfoAlt != null)
							_trackInfoAlt.setVisibility(View.VISIBLE);
						if (_playlistContainer != null)
							_playlistContainer.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case R.id.artwork:
				// A slide purely right or purely down selects the alternate layout; any other end
				// state, including no movement (0, 0) or negative offsets, selects full width. The
				// next track is only revealed when the playlist has more than one entry.
				if ((x > 0 && y == 0) || (x == 0 && y > 0)) {
					_isFullWidth = false;
					if (PlaylistManager.haveCurrentTrack()) {
						if (_coverArtAlt != null) {
							_coverArtAlt.setVisibility(View.VISIBLE);
							_coverArt.setVisibility(View.INVISIBLE);
							_trackInfo.setVisibility(View.INVISIBLE);
						}
						if (_trackInfoAlt != null) {
							_trackInfoAlt.setVisibility(View.VISIBLE);
							_albumAlt.setSelected(true);
						}
						if (_playlistContainer != null)
							_playlistContainer.setVisibility(View.INVISIBLE);
						if (_nextTrack != null && PlaylistManager.getCount() > 1)
							_nextTrack.setVisibility(View.VISIBLE);
					}
				} else {
					_isFullWidth = true;
					if (PlaylistManager.haveCurrentTrack()) {
						_trackInfo.setVisibility(View.VISIBLE);
						_album.setSelected(true);
						_coverArt.setVisibility(View.VISIBLE);
						if (_coverArtAlt != null)
							_coverArtAlt.setVisibility(View.INVISIBLE);
						if (_trackInfoAlt != null)
							_trackInfoAlt.setVisibility(View.INVISIBLE);
						if (_playlistContainer != null)
							_playlistContainer.setVisibility(View.VISIBLE);
						if (_nextTrack != null)
							_nextTrack.setVisibility(View.INVISIBLE);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Give the GestureDetector priority over other listeners:
		return _mGestureDetector.onTouchEvent(event) ? true : v.onTouchEvent(event);
	}

	/** Listener to monitor changes in song info. */
	private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Header-menu broadcasts are recognised by category first; all other events are
			// dispatched by action alone.
			Set<String> categories = intent.getCategories();
			String action = intent.getAction();
			int ndx;

			if (categories != null && categories.contains("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU")) {
				// Requests the current track's "more" options; the reply goes to
				// _headerMenuReturn.
				if ("com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU".equals(action)) {
					if (_srvMngr != null) {
						SqueezeCmd scmd = _srvMngr.getCurrentConnection();
						if (scmd != null) {
							Map<String, Object> currentTrack = scmd.getCurrentTrack();
							HashMap<String, Object> actions = PlaylistManager.getActions();
							ndx = PlaylistManager.getCurrIndex();
							if (currentTrack != null && actions != null &&
								actions.containsKey("more") && ndx >= 0) {
								String params = "playlist_index:" + ndx;
								Object[] cmds = PlaylistFragment.buildCmdArray(
									(Map<String, Object>)actions.get("more"),
									null, 0, 200, params);
								scmd.sendCurrentPlayerCmd(_headerMenuReturn, cmds);
							}
						}
					}
				} else if ("com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK".equals(action)) {
					if (_srvMngr != null) {
						SqueezeCmd scmd = _srvMngr.getCurrentConnection();
						if (scmd != null) {
							HashMap<String, Object> item = (HashMap<String, Object>)
								intent.getSerializableExtra("item");
							HashMap<String, Object> actions = (HashMap<String, Object>)
								intent.getSerializableExtra("actions");
							if (item != null) {
								if (item.containsKey("copySongInfo"))
									copySongInfo();
								else
									PlaylistFragment.handleContextClick(getActivity(), scmd,
										_callbackId, ContentFragment.ParentType.NOW_PLAYING,
										item, actions);
							}
						}
					}
				} else if ("com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU_RETURN".equals(action)) {
					ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)
						intent.getSerializableExtra("list");
					HashMap<String, Object> actions = (HashMap<String, Object>)
						intent.getSerializableExtra("actions");
					if (items != null && _trackOptions != null)
						_trackOptions.fillList(items, 0, actions);
				}
			} else if ("com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action) ||
				"com.garmerex.android.sqzctrl.NO_PLAYER".equals(action)) {
				// Disconnect or no player blanks the display.
				updateTrackInfo(null, null);
			} else if ("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT".equals(action)) {
				if (_srvMngr != null) {
					SqueezeCmd scmd = _srvMngr.getCurrentConnection();
					if (scmd != null) {
						// value indexes into the items extra, and -1 (missing) does nothing.
						int which = intent.getIntExtra("value", -1);
						if (which > -1) {
							ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)
								intent.getSerializableExtra("items");
							if (items != null) {
								HashMap<String, Object> itemObj = items.get(which);
								if (itemObj != null && itemObj.containsKey("actions")) {
									Map<String, Object> actionObj =
										(Map<String, Object>)itemObj.get("actions");
									HashMap<String, Object> goAction = (HashMap<String, Object>)
										actionObj.get("go");
									HashMap<String, Object> ciAction = (HashMap<String, Object>)
										intent.getSerializableExtra("action");
									String next = (String)itemObj.get("nextWindow");
									// nextWindow is stepped down one level in the item ("parent"
									// is removed, "grandParent" becomes "parent"), while next
									// keeps the value read before the change.
									if (next != null) {
										if (next.equals("parent")) {
											itemObj.remove("nextWindow");
										} else if (next.equals("grandParent")) {
											itemObj.put("nextWindow", "parent");
										}
									}
									Map<String, Object> menuParams = ciAction != null ?
										(Map<String, Object>)ciAction.get("params") :
										null;
									// For context-menu actions, next is passed as null; otherwise
									// the original nextWindow value is passed to handleCmds.
									if (menuParams != null && Utils.getBoolean(menuParams.get("isContextMenu"), false)) {
										PlaylistFragment.handleCmds(getActivity(), scmd,
											_callbackId, ContentFragment.ParentType.NOW_PLAYING,
											goAction, itemObj, null);
									} else {
										PlaylistFragment.handleCmds(getActivity(), scmd,
											_callbackId, ContentFragment.ParentType.NOW_PLAYING,
											goAction, itemObj, next);
									}
								}
							}
						}
					}
				}
			} else if ("com.garmerex.android.sqzctrl.PLAYLIST_RETURN".equals(action) ||
				"com.garmerex.android.sqzctrl.RELOAD_PLAYLIST".equals(action)) {
				// Reloads the list views and then refreshes the track display from
				// PlaylistManager's current and next tracks.
				if (_adapter != null)
					_adapter.notifyDataSetChanged();
				if (_srvMngr != null) {
					Map<String, Object> currentTrack = PlaylistManager.getCurrentTrack();
					Map<String, Object> nextTrack = PlaylistManager.getNextTrack();
					updateTrackInfo(currentTrack, nextTrack);
				}
			} else if ("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE".equals(action) ||
				"com.garmerex.android.sqzctrl.TRACK_CHANGE".equals(action) ||
				"com.garmerex.android.sqzctrl.DURATION_CHANGE".equals(action) ||
				"com.garmerex.android.sqzctrl.UPDATE_TRACK".equals(action)) {
				// A missing or negative index blanks the display; showTrack later ignores it as
				// well.
				ndx = intent.getIntExtra("index", -1);
				if (ndx < 0) {
					updateTrackInfo(null, null);
				} else {
					if (_srvMngr != null) {
						Map<String, Object> currentTrack = PlaylistManager.getCurrentTrack();
						Map<String, Object> nextTrack = PlaylistManager.getNextTrack();
						updateTrackInfo(currentTrack, nextTrack);
					}
				}
				if (_adapter != null) {
					// TRACK_CHANGE selects, redraws and scrolls to the new track; duration and
					// update events only move the selection.
					if ("com.garmerex.android.sqzctrl.TRACK_CHANGE".equals(action)) {
						_adapter.setSelectedIndex(ndx);
						_adapter.notifyDataSetChanged();
						showTrack(ndx);
					} else if ("com.garmerex.android.sqzctrl.DURATION_CHANGE".equals(action) ||
						"com.garmerex.android.sqzctrl.UPDATE_TRACK".equals(action)) {
						_adapter.setSelectedIndex(intent.getIntExtra("index", -1));
						_adapter.notifyDataSetChanged();
					} else if ("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE".equals(action)) {
						// A playlist change refreshes the cover-art flag and reloads the playlist;
						// the connector is reset and scrolled only while bound.
						_adapter.setShowArt(ServerManager.showCoverArtInList());
						_adapter.setSelectedIndex(ndx);
						PlaylistManager.reload();
						if (_mBound) {
							_lookAheadConnector.reset();
							_adapter.notifyDataSetChanged();
							showTrack(ndx);
						}
					}
				}
			}
		}
	};
}
