/*
 * Shows the server's album library as a tile grid, built either as a vertical GridView or a
 * horizontal HGridView depending on the stored grid orientation. _albumList is sized to the
 * server's album total and filled with null slots, which are then filled page by page.
 * onAcquirePage maps a page request to a slot range for PageLoadHelper, onRequestData sends an
 * albums command, and the reply callback writes the returned maps into their slots on _mHandler. A
 * generation counter is bumped whenever the list is cleared or resized, so stale replies can be
 * dropped. Local broadcasts change the sort, orientation, tile size and info type by updating
 * shared preferences and reloading, and the ServerManager service supplies the current server
 * connection.
 */
package com.garmerex.android.sqzctrl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garmerex.android.sqzctrl.dialog.AlbumPopup;
import com.garmerex.android.sqzctrl.server.ServerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback;
import com.garmerex.android.widget.HGridAdapterView;
import com.garmerex.android.widget.HGridItemClickListener;
import com.garmerex.android.widget.HGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is itself the click listener for both grid types, the listener given to
 * LookAheadConnector and the listener given to PageLoadHelper.
 */
public class AlbumGridFragment extends Fragment implements AdapterView.OnItemClickListener, LookAheadConnector.LookAheadListener, PageLoadHelper.Listener, HGridItemClickListener {
	protected static final String TAG = "AlbumGridFragment";
	/**
	 * Built in onCreate and registered only between onResume and onPause, so broadcasts that
	 * arrive while paused are not seen.
	 */
	private IntentFilter _intentFilter;

	private View _albumGridView;
	
	/**
	 * Set when the service connects and cleared in onStop; loadAlbums, onRequestData and the
	 * volume callbacks do nothing while it is null.
	 */
	protected ServerManager _mService;
	protected boolean _mBound;
	
	/**
	 * One slot per album on the server: null until its page arrives, then the HashMap the server
	 * returned for that album; saved and restored with instance state.
	 */
	ArrayList _albumList;
	AlbumGridAdapter _albumAdapter;
	/**
	 * Wraps _albumAdapter and is what the grid actually receives as its adapter.
	 */
	private LookAheadConnector _lookAhead;
	
	SharedPreferences _appPrefs;
	LocalBroadcastManager _lbm;

	GestureDetector _mGestureDetector;
	private VolumeChangeGestureListener _mVolChangeGesture;

	/**
	 * Static, so every instance of this fragment shares it; it runs the delayed service bind and
	 * applies album replies.
	 */
	final static Handler _mHandler = new Handler();

	private View.OnTouchListener _gridTouchListener;

	PageLoadHelper _plHelper;
	private static final int REQUEST_SIZE = 100;
	/**
	 * Incremented whenever _albumList is cleared or resized; each request carries the value
	 * current when it was sent, and replies with an older value are discarded.
	 */
	private int _listGeneration;
	/**
	 * Kept so that onStop can cancel a bind that has not run yet.
	 */
	private Runnable _bindRunnable;

	/**
	 * Tile sizes in pixels, indexed by TILE_SMALL, TILE_MEDIUM and TILE_LARGE and filled by
	 * calculateSizesIfNeeded.
	 */
	private int[] _tileSizes = new int[3];
	/**
	 * Album art sizes in pixels with the same indexing; each entry is at least the matching tile
	 * size.
	 */
	private int[] _imageSizes = new int[3];
	
	/**
	 * Actions come in pairs: a CHANGE_ action carries the new value under its PARAM_KEY extra, and
	 * the matching _CHANGED action is broadcast once the value has been stored.
	 */
	public static final String CHANGE_SORT = "com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_SORT";
	public static final String CHANGE_SORT_PARAM_KEY = "type";
	public static final String SORT_CHANGED = "com.garmerex.android.sqzctrl.AlbumGridFragment.SORT_CHANGED";
	/**
	 * Stored under jukeboxAlbumSort; onRequestData maps SORT_BY_ALBUM to album order and every
	 * other value to artflow order.
	 */
	public static final int SORT_BY_ARTIST = 0;
	public static final int SORT_BY_ALBUM = 1;
	
	public static final String CHANGE_GRID_ORIENTATION = "com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_GRID_ORIENTATION";
	public static final String CHANGE_GRID_ORIENTATION_PARAM_KEY = "orientation";
	public static final String GRID_ORIENTATION_CHANGED = "com.garmerex.android.sqzctrl.AlbumGridFragment.GRID_ORIENTATION_CHANGED";
	/**
	 * Stored under jukeboxGridOrientation; any value above zero builds the vertical GridView, and
	 * zero builds the horizontal HGridView.
	 */
	public static final int HORIZONTAL_GRID = 0;
	public static final int VERTICAL_GRID = 1;
	/**
	 * The orientation the current grid view was built for; setupTileSize compares it with the
	 * preference to decide whether to rebuild the grid.
	 */
	private int _currentOrientation;
	
	public static final String CHANGE_TILE_SIZE = "com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_TILE_SIZE";
	public static final String CHANGE_TILE_SIZE_PARAM_KEY = "size";
	public static final String TILE_SIZE_CHANGED = "com.garmerex.android.sqzctrl.AlbumGridFragment.TILE_SIZE_CHANGED";
	/**
	 * Also used directly as indexes into _tileSizes and _imageSizes.
	 */
	public static final int TILE_SMALL = 0;
	public static final int TILE_MEDIUM = 1;
	public static final int TILE_LARGE = 2;
	
	public static final String CHANGE_ALBUM_INFO_TYPE = "com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE";
	public static final String CHANGE_ALBUM_INFO_TYPE_PARAM_KEY = "type";
	public static final String ALBUM_INFO_TYPE_CHANGED = "com.garmerex.android.sqzctrl.AlbumGridFragment.ALBUM_INFO_TYPE_CHANGED";
	/**
	 * Stored under jukeboxAlbumInfoType; a change only refreshes the adapter and triggers no
	 * reload.
	 */
	public static final int ALBUM_INFO_NONE = 0;
	public static final int ALBUM_INFO_ALBUM = 1;
	public static final int ALBUM_INFO_ARTIST = 2;
	
	public static final String SHOW_ALBUM_INFO_DIALOG = "com.garmerex.android.sqzctrl.AlbumGridFragment.SHOW_ALBUM_INFO_DIALOG";
	
	/**
	 * Pixel edge of the small icon requested for each album; it starts at 100 dp, and
	 * setupTileSize replaces it with the entry for the chosen tile size.
	 */
	int _imageSize = (int)(100 * SqueezeControl.pixelDensity);
	
	/**
	 * Set once the sizes are computed; setupTileSize clears it when the orientation changes so
	 * that they are computed again.
	 */
	private boolean _calcSizes = false;
	/**
	 * Works in dp from the display size, then scales each result by pixelDensity. The grid has 8,
	 * 6 or 4 tiles across for the vertical layout and 4, 3 or 2 for the horizontal one, with 5 dp
	 * spacing before, between and after tiles. For the horizontal grid, the status, action and
	 * control bars are taken off both dimensions, and the navigation bar is also taken off the
	 * width.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void calculateSizesIfNeeded() {
		if (!_calcSizes) {
			_calcSizes = true;
			
			Activity act = getActivity();
			
			// Converted to dp so it can be subtracted from the dp display extents.
			int statusBarHeight = (int) (Utils.getStatusBarHeight(act) / SqueezeControl.pixelDensity);
			int navigationHeight = 48;
			// A permanent menu key or a hardware back key means no space is reserved for an
			// on-screen navigation bar.
			if (ViewConfiguration.get(act).hasPermanentMenuKey() ||
					KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
				navigationHeight = 0;
			}
			
			int actionSize = 48;
			int controlsSize = 48;
			
			Point displaySize = new Point();
			act.getWindowManager().getDefaultDisplay().getSize(displaySize);
			
			int availableHeight;
			int availableWidth;
			// extent across the grid's lines and extent along its scroll direction
			int crossExtent;
			int scrollExtent;
			int tiles4;
			int tiles6;
			int tiles8;
			// Any positive orientation is the vertical grid, matching the test in createGridView.
			if (_currentOrientation > 0) {
				availableHeight = (int)(displaySize.y / SqueezeControl.pixelDensity);
				availableWidth = (int)(displaySize.x / SqueezeControl.pixelDensity);
				crossExtent = availableWidth;
				scrollExtent = availableHeight;
				
				tiles4 = 4;
				tiles6 = 6;
				tiles8 = 8;
			} else {
				availableHeight = (int)(displaySize.y / SqueezeControl.pixelDensity)
						- (statusBarHeight
						+ actionSize
						+ controlsSize);
				availableWidth = (int)(displaySize.x / SqueezeControl.pixelDensity)
						- (navigationHeight
						+ actionSize 
						+ controlsSize
						+ statusBarHeight);
				crossExtent = availableHeight;
				scrollExtent = availableWidth;
				
				tiles4 = 2;
				tiles6 = 3;
				tiles8 = 4;
			}
			
			// Taller than wide: the tile count across is scaled by the aspect ratio and rounded.
			// Example: a 360×640 dp vertical grid gives factor 1.78 and size (int)(8 × 1.78 + 0.5)
			// = 14. Then tileSize8 = (360 − 75) / 14 = 20 and imageSize8 = (640 − 75) / 8 = 70, so
			// 70 dp is used for the image.
			if (availableWidth < availableHeight) {
				float factor = ((float)availableHeight / (float)availableWidth);
				
				int size = (int)((float)tiles8 * factor + 0.5f);
				int tileSize8 = (crossExtent - ((size + 1) * 5)) / size;
				int imageSize8 = (scrollExtent - ((size + 1) * 5)) / tiles8;
				
				size = (int)((float)tiles6 * factor + 0.5f);
				int tileSize6 = (crossExtent - ((size + 1) * 5)) / size;
				int imageSize6 = (scrollExtent - ((size + 1) * 5)) / tiles6;
				
				size = (int)((float)tiles4 * factor + 0.5f);
				int tileSize4 = (crossExtent - ((size + 1) * 5)) / size;
				int imageSize4 = (scrollExtent - ((size + 1) * 5)) / tiles4;
				
				_tileSizes[0] = (int)(tileSize8 * SqueezeControl.pixelDensity);
				_tileSizes[1] = (int)(tileSize6 * SqueezeControl.pixelDensity);
				_tileSizes[2] = (int)(tileSize4 * SqueezeControl.pixelDensity);
				
				_imageSizes[0] = (int)((tileSize8 > imageSize8 ? tileSize8 : imageSize8) * SqueezeControl.pixelDensity);
				_imageSizes[1] = (int)((tileSize6 > imageSize6 ? tileSize6 : imageSize6) * SqueezeControl.pixelDensity);
				_imageSizes[2] = (int)((tileSize4 > imageSize4 ? tileSize4 : imageSize4) * SqueezeControl.pixelDensity);
			} else {
				float factor = ((float)availableWidth / (float)availableHeight);
				
				// Wider or square: the fixed counts are used across the grid. Example: a
				// horizontal grid with a 240 dp cross extent gives (240 − 25) / 4 = 53, (240 − 20)
				// / 3 = 73 and (240 − 15) / 2 = 112. Since 240 + 169 < 720, the images then take
				// those same sizes.
				int tileSize8 = (crossExtent - ((tiles8 + 1) * 5)) / tiles8;
				int tileSize6 = (crossExtent - ((tiles6 + 1) * 5)) / tiles6;
				int tileSize4 = (crossExtent - ((tiles4 + 1) * 5)) / tiles4;
				
				_tileSizes[0] = (int)(tileSize8 * SqueezeControl.pixelDensity);
				_tileSizes[1] = (int)(tileSize6 * SqueezeControl.pixelDensity);
				_tileSizes[2] = (int)(tileSize4 * SqueezeControl.pixelDensity);
				
				// smaller screens load images at tile size
				if ((availableHeight + 169) < 720) {
					_imageSizes[0] = _tileSizes[0];
					_imageSizes[1] = _tileSizes[1];
					_imageSizes[2] = _tileSizes[2];
				} else {
					// Otherwise the image edge comes from dividing the scroll extent by a tile
					// count scaled by the aspect ratio, and it is never allowed below the tile
					// size.
					int size = (int)((float)tiles8 * factor + 0.5f);
					int imageSize8 = (scrollExtent - ((size + 1) * 5)) / size;
					
					size = (int)((float)tiles6 * factor + 0.5f);
					int imageSize6 = (scrollExtent - ((size + 1) * 5)) / size;
					
					size = (int)((float)tiles4 * factor + 0.5f);
					int imageSize4 = (scrollExtent - ((size + 1) * 5)) / size;
					
					_imageSizes[0] = (int)((imageSize8 > tileSize8 ? imageSize8 : tileSize8) * SqueezeControl.pixelDensity);
					_imageSizes[1] = (int)((imageSize6 > tileSize6 ? imageSize6 : tileSize6) * SqueezeControl.pixelDensity);
					_imageSizes[2] = (int)((imageSize4 > tileSize4 ? imageSize4 : tileSize4) * SqueezeControl.pixelDensity);					
				}
			}
		}
	}
	
	/**
	 * The volume gesture is given the orientation before the grid is built. Both grid types get
	 * the same friction, click listener and touch listener. The view is inflated unattached, so
	 * the caller must add it to a parent.
	 */
	private View createGridView(LayoutInflater inflater, ViewGroup container) {
		View gridView;
		_mVolChangeGesture.setOrientation(_currentOrientation);
		if (_currentOrientation > 0) {
			GridView grid = (GridView)inflater.inflate(R.layout.view_grid_album, container, false);
			grid.setFriction(0.1f);
			grid.setOnItemClickListener(this);
			grid.setOnTouchListener(_gridTouchListener);
			gridView = grid;
		} else {
			HGridView grid = (HGridView)inflater.inflate(R.layout.view_hgrid_album, container, false);
			grid.setFriction(0.1f);
			grid.setOnItemClickListener(this);
			grid.setOnTouchListener(_gridTouchListener);
			gridView = grid;
		}
		return gridView;
	}
	
	/**
	 * Must run after _albumGridView is set, because the connector is attached to whichever grid
	 * type it holds. The adapter's initial 100 dp tile size is replaced later when setupTileSize
	 * calls setTileSize.
	 */
	private void setAdapter() {
		_albumAdapter = new AlbumGridAdapter(getActivity(), (int) (100 * SqueezeControl.pixelDensity), _albumList);
		_lookAhead = new LookAheadConnector(_albumAdapter, this);
		_lookAhead.setLookAhead(1);
		_lookAhead.setPageSize(10);
		if (_albumGridView instanceof HGridView) {
			((HGridView)_albumGridView).setAdapter(_lookAhead);
		} else {
			((GridView)_albumGridView).setAdapter(_lookAhead);
		}
	}
	
	/**
	 * When the stored orientation differs from the built one, a new grid of the other type
	 * replaces the children of the fragment's root view, so getView must already return a view.
	 * Sizes are then recomputed. The selected tile size is applied to the adapter and to the
	 * grid's row height or column width, and the matching image size is chosen.
	 */
	private void setupTileSize() {
		int gridOrientation = _appPrefs.getInt("jukeboxGridOrientation", HORIZONTAL_GRID);
		if (_currentOrientation != gridOrientation) {
			_currentOrientation = gridOrientation;
			
			ViewGroup container = (ViewGroup)getView();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			_albumGridView = createGridView(inflater, container);
			setAdapter();
			container.removeAllViews();
			container.addView(_albumGridView);
			
			_calcSizes = false;
		}
		
		calculateSizesIfNeeded();

		// The stored value indexes the size arrays directly, so it must be TILE_SMALL, TILE_MEDIUM
		// or TILE_LARGE.
		int albumTileSize = _appPrefs.getInt("jukeboxAlbumTileSize", TILE_SMALL);
		_imageSize = _imageSizes[albumTileSize];
		
		_albumAdapter.setTileSize(_tileSizes[albumTileSize]);	
		if (_albumGridView instanceof HGridView) {
			((HGridView)_albumGridView).setRowHeight(_tileSizes[albumTileSize]);
		} else {
			((GridView)_albumGridView).setColumnWidth(_tileSizes[albumTileSize]);
		}
	}
	
	/**
	 * Load data from the server
	 */
	protected void loadAlbums(boolean invalidateList) {
		// Without a service nothing happens, not even layout updates; onServiceConnected calls
		// this again once the service is bound.
		if (_mService == null)
			return;
		
		setupTileSize();
		
		SqueezeCmd squeezeCmd = _mService.getCurrentConnection();
		if (squeezeCmd != null) {
			// No title is sent for any other server type.
			switch (ServerManager.currentServerType) {
			case ServerManager.LOCAL_SERVER:
				_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", ServerManager.getCurrentLocalServerName()));
				break;
			case ServerManager.MYSB_SERVER:
				_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", "MySqueezebox.com"));
				break;
			}
			
			ServerStatus status = squeezeCmd.getServerStatus();
			// Rebuilds only when the album total changed or the caller forces it. Example: a total
			// of 250 against a 240-slot list bumps the generation and replaces the list with 250
			// null slots, so replies for the old list are ignored.
			if (status.infoTotalAlbums != _albumList.size() || invalidateList) {
				_listGeneration++;
				_albumList.clear();
				_albumList.addAll(Arrays.asList(new Object[(int)status.infoTotalAlbums]));
				_plHelper.setListSize(_albumList.size(), 0);
			}
		} else {
			// With no connection, the title is blanked and both the list and the paging state are
			// emptied.
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", ""));
			_listGeneration++;
			_albumList.clear();
			_plHelper.clear();
		}
		// Reached on every path past the service check, so the grid always reflects the list as it
		// now stands.
		_albumAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns a page number into a slot range by multiplying it by the page size and wrapping modulo
	 * the list length. Example: with 250 slots and requestSeed 100, request 3 gives 300 % 250 = 50
	 * and the range 50 to 150. Request −1 gives −100, which wraps to 150 and gives the range 150
	 * to 250.
	 */
	@Override
	public void onAcquirePage(long request, int requestSeed, boolean clearData) {
		// An empty list has no range to map, and the modulo below would divide by zero.
		if (_albumList.size() == 0)
			return;
		
		int i = (int)(request * requestSeed % _albumList.size());
		if (i < 0) {
			i += _albumList.size();
		}
		
		int e = i + requestSeed;
		if (e > _albumList.size())
			e = _albumList.size();
		
		_plHelper.loadPage(i, e, clearData);
	}
	
	/**
	 * Service connection and commands
	 */
	ServiceConnection mConnection = new ServiceConnection() {
		// The binder is the service's local binder, so the service object is taken from it
		// directly, and album loading starts at once.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {			
			ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
			_mService = binder.getService();
			_mBound = true;
			
			loadAlbums(false);
		}

		// Only the bound flag is reset; _mService keeps its reference until onStop.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.e(TAG, "onServiceDisconnected");

			_mBound = false;
		}
	};

	/**
	 * Fragment life cycle methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the saved state is read, because its own state is restored from the same
		// bundle.
		_plHelper = new PageLoadHelper(this, REQUEST_SIZE);
		
		if (savedInstanceState != null) {
			_albumList = (ArrayList)savedInstanceState.getSerializable("albumList");
			
			_plHelper.onRestoreInstanceState(savedInstanceState);
		} else {
			_albumList = new ArrayList();
		}
		
		_appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		_lbm = LocalBroadcastManager.getInstance(getActivity());

		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.RCVD_SERVER_STATUS");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		_intentFilter.addAction(CHANGE_SORT);
		_intentFilter.addAction(CHANGE_GRID_ORIENTATION);
		_intentFilter.addAction(CHANGE_TILE_SIZE);
		_intentFilter.addAction(CHANGE_ALBUM_INFO_TYPE);
		_intentFilter.addAction(SHOW_ALBUM_INFO_DIALOG);

		// Reports −1 as the volume when there is no connection, and the gesture is enabled only
		// while _mService is set.
		_mVolChangeGesture = new VolumeChangeGestureListener(SqueezeControl.pixelDensity, new VolumeChangeGestureListener.onVolumeChangeGesture() {
			@Override
			public int getVolume() {
				if (_mService != null) {
					SqueezeCmd squeezeCmd = _mService.getCurrentConnection();
					if (squeezeCmd != null) {
						return (int)squeezeCmd.getVolume();
					}
				}
				return -1;
			}

			@Override
			public boolean isEnabled() {
				return _mService != null ? true : false;
			}

			@Override
			public void onVolumeChanged(int volume) {
				if (_mService != null) {
					SqueezeCmd squeezeCmd = _mService.getCurrentConnection();
					if (squeezeCmd != null) {
						squeezeCmd.setVolume(volume, null, false);
					}
				}
			}
		});
		_mGestureDetector = new GestureDetector(getActivity(), _mVolChangeGesture);

		// Once the gesture detector consumes any event of a gesture, the rest of that gesture up
		// to the next ACTION_DOWN is kept from the grid. Otherwise events go to the grid's own
		// onTouchEvent, so it scrolls and handles taps as usual.
		_gridTouchListener = new View.OnTouchListener() {
			private boolean _touchHandled = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					_touchHandled = false;
				}
				
				if (_mGestureDetector.onTouchEvent(event)) {
					_touchHandled = true;
				}
				
				return _touchHandled ? true : v.onTouchEvent(event);
			}
		};
		
		// Read here so that onCreateView builds the grid type already stored, and the first
		// setupTileSize call finds no change.
		_currentOrientation = _appPrefs.getInt("jukeboxGridOrientation", HORIZONTAL_GRID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The grid is added to this inflated root, which setupTileSize later reaches through
		// getView when it swaps grids.
		ViewGroup result = (ViewGroup)inflater.inflate(R.layout.fragment_album_grid_view, container, false);
		_albumGridView = createGridView(inflater, result);
		setAdapter();
		result.addView(_albumGridView);
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Slots not yet loaded are null, so a tap on them is ignored; a loaded album opens
		// AlbumPopup with its title, artist, large icon and id as text.
		HashMap album = (HashMap)_albumList.get(position);
		if (album != null) {
			AlbumPopup.newInstance(
					(String)album.get("album"), 
					(String)album.get("artist"), 
					album.get("iconLarge"), 
					String.valueOf(album.get("id"))
				).show(getFragmentManager(), "album_popup");
		}
	}
	
	@Override
	public void onItemClick(HGridAdapterView parent, View view, int position, long id) {
		// Same handling for taps on the horizontal grid.
		HashMap album = (HashMap)_albumList.get(position);
		if (album != null) {
			AlbumPopup.newInstance(
					(String)album.get("album"), 
					(String)album.get("artist"), 
					album.get("iconLarge"), 
					String.valueOf(album.get("id"))
				).show(getFragmentManager(), "album_popup");
		}
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume.
		_lbm.unregisterReceiver(lbmEventReceiver);
		
		if (_albumAdapter != null)
			_albumAdapter.notifyDataSetChanged();

		super.onPause();
	}

	@Override
	public void onPreload(int item) {
		return;
	}

	@Override
	public void onRequestData(int offset, int count) {
		if (_mService == null)
			return;

		SqueezeCmd squeezeCmd = _mService.getCurrentConnection();
		if (squeezeCmd != null) {
			String sort;
			switch (_appPrefs.getInt("jukeboxAlbumSort", SORT_BY_ARTIST)) {
			case SORT_BY_ALBUM:
				sort = "sort:album";
				break;
			default:
				sort = "sort:artflow";
				break;
			}

			squeezeCmd.sendServerCmd(
					new Object[] { offset, squeezeCmd.getUrl(), _listGeneration },
					_albumsCallback, 
					"albums",
					offset,
					count,
					sort,
					"tags:jal");
		}
		return;
	}

	@Override
	public void onResume() {
		_lbm.registerReceiver(lbmEventReceiver, _intentFilter);

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The list is saved with whatever slots have been loaded so far.
		outState.putSerializable("albumList", _albumList);

		_plHelper.onSaveInstanceState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The bind is posted to run 100 ms later rather than done here.
		if (!_mBound) {
			_mHandler.postDelayed(_bindRunnable = new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) return; // removed within the delay
					Intent intent = new Intent(getActivity(), ServerManager.class);
					getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
				}
			}, 100);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancels a pending bind so it cannot run after the unbind below.
		if (_bindRunnable != null)
			_mHandler.removeCallbacks(_bindRunnable);

		// unbindService throws when this connection was never bound, for example when onStop comes
		// before the delayed bind ran; that exception is ignored.
		try {
			getActivity().unbindService(mConnection);
		}
		catch (Exception e) {
			
		}
		// Cleared so that later loads and page requests return early until the service connects
		// again.
		_mService = null;
		_mBound = false; // so that onStart binds again
	}

	/**
	 * RequestCallbacks
	 */
	private RequestCallback _albumsCallback = new RequestCallback() {

		@Override
		public boolean onFailure(Object result, Object cookie) {
			// Nothing is written on failure, so that page's slots stay null.
			return false;
		}

		@Override
		public void onSuccess(Object result, Object cookie) {
			// Cookie layout as built by onRequestData: offset, server URL, list generation.
			Object[] args = (Object[])cookie;
			@SuppressWarnings("unchecked")
			Map<String,Object> albums = (Map<String,Object>)result;

			if (albums == null || 
					albums.get("albums_loop") == null)
				return;

			final Object[] albums_loop = (Object[])albums.get("albums_loop");
			if (albums_loop == null) {
				return;
			}
			
			final int base = (int)args[0];
			String serverUrl = (String)args[1];
			final int generation = (int)args[2];
			
			int n = albums_loop.length;
			for (int i = 0; i < n; i++) {
				HashMap<String, Object> album = (HashMap<String, Object>)albums_loop[i];
				if (album != null) {
					// Both icon URLs are added to each album map before it is published: the large
					// one at mediumArtSize, which is passed to AlbumPopup, and the small one at
					// the _imageSize current when the reply arrives.
					album.put("iconLarge", Utils.getIcon(serverUrl, album, SqueezeControl.mediumArtSize, SqueezeControl.mediumArtSize, "o"));
					album.put("icon", Utils.getIcon(serverUrl, album, _imageSize, _imageSize, null));
				}
				
			}
			
			// The slots are filled and the adapter notified through _mHandler rather than directly
			// from this callback. A reply for a list cleared or rebuilt since the request is dropped.
			_mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (generation != _listGeneration)
						return;
					// Slots are written starting at the offset sent with the request.
					for (int i = 0; i < albums_loop.length; i++)
						_albumList.set(base + i, albums_loop[i]);
					if (_albumAdapter != null)
						_albumAdapter.notifyDataSetChanged();
				}
			});
		}

	};
	
	/**
	 * Local broadcast receiver
	 */
	private BroadcastReceiver lbmEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action)) {
				// Same reset as a load with no connection, but the title is left unchanged.
				_listGeneration++;
				_albumList.clear();
				_plHelper.clear();
				_albumAdapter.notifyDataSetChanged();
			} else if ("com.garmerex.android.sqzctrl.RCVD_SERVER_STATUS".equals(action)) {
				// Reloads without invalidating, so the list is rebuilt only if the album total
				// changed.
				loadAlbums(false);
			} else if (CHANGE_SORT.equals(action)) {
				int sort = intent.getIntExtra(CHANGE_SORT_PARAM_KEY, SORT_BY_ARTIST);
				if (sort != _appPrefs.getInt("jukeboxAlbumSort", SORT_BY_ARTIST)) {
					_appPrefs.edit().putInt("jukeboxAlbumSort", sort).apply();
					loadAlbums(true);
					_lbm.sendBroadcast(new Intent(SORT_CHANGED));
				}
			} else if (CHANGE_GRID_ORIENTATION.equals(action)) {
				int orientation = intent.getIntExtra(CHANGE_GRID_ORIENTATION_PARAM_KEY, HORIZONTAL_GRID);
				if (orientation != _appPrefs.getInt("jukeboxGridOrientation", HORIZONTAL_GRID)) {
					_appPrefs.edit().putInt("jukeboxGridOrientation", orientation).apply();
					// setupTileSize, called inside loadAlbums, rebuilds the grid for the new
					// orientation; with no service bound loadAlbums returns first, so the rebuild
					// waits for the next load.
					loadAlbums(true);
					_lbm.sendBroadcast(new Intent(GRID_ORIENTATION_CHANGED));
				}
			} else if (CHANGE_TILE_SIZE.equals(action)) {
				int tileSize = intent.getIntExtra(CHANGE_TILE_SIZE_PARAM_KEY, TILE_SMALL);
				if (tileSize != _appPrefs.getInt("jukeboxAlbumTileSize", TILE_SMALL)) {
					_appPrefs.edit().putInt("jukeboxAlbumTileSize", tileSize).apply();
					loadAlbums(true);
					_lbm.sendBroadcast(new Intent(TILE_SIZE_CHANGED));
				}
			} else if (CHANGE_ALBUM_INFO_TYPE.equals(action)) {
				int type = intent.getIntExtra(CHANGE_ALBUM_INFO_TYPE_PARAM_KEY, ALBUM_INFO_NONE);
				if (type != _appPrefs.getInt("jukeboxAlbumInfoType", ALBUM_INFO_NONE)) {
					_appPrefs.edit().putInt("jukeboxAlbumInfoType", type).apply();
					// Only the adapter is refreshed, since the album data itself is unchanged.
					_albumAdapter.notifyDataSetChanged();
					_lbm.sendBroadcast(new Intent(ALBUM_INFO_TYPE_CHANGED));
				}
			} else if (SHOW_ALBUM_INFO_DIALOG.equals(action)) {
				Bundle extras = intent.getExtras();
				// The extras become the popup's arguments; an intent without extras is ignored.
				if (extras != null) {
					AlbumPopup infoPopup = AlbumPopup.newInstance(extras);
					infoPopup.show(getFragmentManager(), "album_popup");
				}
			}
		}
		
	}; // lbmEventReceiver

}
