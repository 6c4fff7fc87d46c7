package com.garmerex.android.sqzctrl;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.google.analytics.tracking.android.bm;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

/**
 * Serves two layouts. If the inflated view has a pager container it shows the playlist pager,
 * otherwise it shows the now-playing track info, and every receiver, listener and field set below
 * belongs to one of those two modes.
 */
public class PlayerViewFragment extends Fragment {
	protected static final String TAG = "PlayerViewFragment";
	View _baseView = null;
	boolean isPaused;
	
	ViewPager _playlistPager = null;
	PagerContainer _pgc;
	PlaylistPagerAdapter _playlistPagerAdapter = null;
	SharedPreferences _appPrefs;
	GestureDetector _mGestureDetector;
	
	GestureDetector _mVolChangeGesture;
	private bm _tracker;
	protected ServerManager _mService;
	protected boolean _mBound;
	Handler _mHandler = new Handler();
	
	boolean _pagerSizeSet = false;
	View _trackInfo = null;
	private int _coverArtSize;
	TextView _track;
	TextView _artist;
	TextView _album;
	TextView _duration;
	ImageView _coverArt;
	
	/* Sizes the Now Playing pager to the view and sets its adapter */
	private Runnable _setupPager = new Runnable() {
		// Runs from the handler rather than directly, so that the base view has a measured height
		// by the time it is read.
		public void run() {
			if (_playlistPager != null) {
				_pagerSizeSet = true;
				ViewGroup.LayoutParams lp = _playlistPager.getLayoutParams();
				int height = _baseView.getHeight();
				// Width is the base view height less 162dp, rounded; at density 2.0 and height
				// 1000px it is 1000 - 324.5 = 675.5, cast to 675px.
				lp.width = (int)(height -
						( (162.0f 
						* SqueezeControl.pixelDensity) + 0.5f));
				_playlistPager.setLayoutParams(lp);
				_playlistPager.setAdapter(_playlistPagerAdapter);
				_pgc.invalidate();
				PlaylistManager.poke();
			}
		}
	};
	
	/* Initilizes the pager view and sets the adapter for it */
	final void initPager() {
		if (_playlistPager != null) {
			// The pager is sized only once; later calls just reattach the adapter that onPause
			// removed.
			if (!_pagerSizeSet) {
				_mHandler.post(_setupPager);
			} else {
				_playlistPager.setAdapter(_playlistPagerAdapter);
				PlaylistManager.poke();
			}
		} else {
			PlaylistManager.poke();
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
			_mService = binder.getService();
			_mBound = true;
			initPager();
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			Log.e(TAG, "onServiceDisconnected");
			_mBound = false;
		}
	};
	
	/**
	 * Callback to handle asynchronous load of the cover art and setting
	 * it in the UI view 
	 */
	ImageLoadingListener _coverLoadListener = new ImageLoadingListener() {
		public void onLoadingCancelled(String arg0, View arg1) {}
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			// Late results are ignored once the fragment is paused or when this layout has no
			// cover view.
			if (!isPaused && _coverArt != null) {
				_coverArt.setImageBitmap(arg2);
			}
		}

		public void onLoadingFailed(String arg0, View arg1,
				FailReason arg2) {
			if (!isPaused && _coverArt != null) {
				_coverArt.setImageResource(R.drawable.icon_album_noart);
			}
		}

		public void onLoadingStarted(String arg0, View arg1) {}
		
	};
	
	/* Sets the track information view */
	final void updateTrackInfo(Map track) {
		int visible = View.INVISIBLE;
		Object img = android.R.color.transparent;
		String album = "";
		String duration = "";
		String artist = "";
		String song = "";
		
		SqueezeCmd scmd = null;
		if (_mService != null) {
			scmd = _mService.getCurrentConnection();
		}
		
		// With no track or no current connection the view is hidden and every text is cleared.
		if (track != null && scmd != null) {
			img = Utils.getIcon(scmd.getUrl(), track, _coverArtSize, _coverArtSize, "o");
			Object tmp_track = track.get("track");
			song = (tmp_track instanceof String) ? (String)tmp_track : "";
			Object tmp_album = track.get("album");
			album = (tmp_album instanceof String) ? (String)tmp_album : "";
			Object tmp_artist = track.get("artist");
			artist = (tmp_artist instanceof String) ? (String)tmp_artist : "";
			double rawDuration = PlaylistManager.getCurrDuration();
			if (rawDuration > 0d) {
				// Example: 125.4 seconds rounds to 125, giving 5 seconds padded to "05" and 2
				// minutes, so "2:05". A duration of zero or less leaves the text empty.
				long totalSecs = Math.round(rawDuration);
				int rawSecs = (int)(totalSecs % 60L);
				String secs = (rawSecs < 10) ? "0" + rawSecs :
										(Integer.toString(rawSecs)); 
				int mins = (int)(totalSecs / 60L);
				duration = mins + ":" + secs;
			}
			visible = View.VISIBLE;
		}
		
		final String track_m = song;
		final String artist_m = artist;
		final String album_m = album;
		final String duration_m = duration;
		final int visibility_m = visible;
		final Object cover_m = img;
		
		// UI changes are posted to the handler and dropped if the fragment has paused in the
		// meantime.
		_mHandler.post(new Runnable() {
			public void run() {
				if (!isPaused) {
					_trackInfo.setVisibility(visibility_m);
					// The icon is either a drawable resource id (Number) or an image URL (String)
					// that is loaded asynchronously.
					if (cover_m instanceof Number) {
						_coverArt.setImageResource(((Number)cover_m).intValue());
					} else if (cover_m instanceof String) {
						SqueezeControl.imageLoader.loadImage(
								(String)cover_m,
								SqueezeControl.largeArtImageSize, SqueezeControl.artworkLargeOptions,
								_coverLoadListener);
					}
					_track.setText(track_m);
					_album.setSelected(true);
					_album.setText(album_m);
					_artist.setText(artist_m);
					_duration.setText(duration_m);
				}
			}
		});
	}
	
	private BroadcastReceiver nowPlayingEventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A disconnect clears the track info. It is not in the list below, so it only clears.
			if (action.equals("com.garmerex.android.sqzctrl.SERVER_DISCONNECT")) {
				updateTrackInfo(null);
			}
			
			if (action.equals("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE") ||
					action.equals("com.garmerex.android.sqzctrl.TRACK_CHANGE") ||
					action.equals("com.garmerex.android.sqzctrl.DURATION_CHANGE") ||
					action.equals("com.garmerex.android.sqzctrl.UPDATE_TRACK")) {
				updateTrackInfo(PlaylistManager.getCurrentTrack());
			}
		}
	};

	private BroadcastReceiver playlistPagerEventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garmerex.android.sqzctrl.PlaylistPagerAdapter.ON_CLICK".equals(action)) {
				int idx = intent.getIntExtra("index", -1);
				if (idx >= 0) {
					// Tapping the current track toggles play/pause, tapping another track plays
					// it, and a missing index (-1) is ignored.
					if (PlaylistManager.getCurrIndex() == idx) {
						PlaylistManager.playPause();
					} else {
						PlaylistManager.playTrack(idx);
					}
				}
			} else if ("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE".equals(action)) {
				final int index = intent.getIntExtra("index", -1);
				boolean isLocal = intent.getBooleanExtra("isLocal", false);
				// A local change only reloads the adapter. Any other change reloads the playlist
				// itself first and then resets the adapter.
				if (isLocal) {
					_playlistPagerAdapter.reload();
				} else {
		            PlaylistManager.reload();
		            _playlistPagerAdapter.reset();
				}
	  
	            if (index >= 0) {
	            	// The jump is delayed by 500ms and done without animation. It is skipped if
	            	// the fragment pauses in between.
	            	_mHandler.postDelayed(new Runnable() {
	        			public void run() {
	        				if (!isPaused) {
	        					_playlistPagerAdapter.jumpToIndex(index);
	        					_playlistPager.setCurrentItem(index, false);
	        					_pgc.invalidate();
	        				}
	        			}
	            	}, 500L);
	            } else {
	            	_mHandler.postDelayed(new Runnable() {
	        			public void run() {
	        				if (!isPaused) {
	        					_pgc.invalidate();
	        				}
	        			}
	            	}, 500L);
	            }
			} else if ("com.garmerex.android.sqzctrl.TRACK_CHANGE".equals(action)) {
				final int index = intent.getIntExtra("index", -1);
				_playlistPagerAdapter.jumpToIndex(index);
				_playlistPagerAdapter.notifyDataSetChanged();
				// Track changes scroll with animation, unlike playlist changes.
				_playlistPager.setCurrentItem(index, true);
				_mHandler.postDelayed(new Runnable() {
        			public void run() {
        				if (!isPaused) {
        					_pgc.invalidate();
        				}
        			}
            	}, 500L);
			} else if ("com.garmerex.android.sqzctrl.DURATION_CHANGE".equals(action) ||
					"com.garmerex.android.sqzctrl.UPDATE_TRACK".equals(action) ||
					"com.garmerex.android.sqzctrl.PLAYLIST_RETURN".equals(action) ||
					"com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action) ||
					"com.garmerex.android.sqzctrl.PLAYLIST_SIZE_CHANGE".equals(action) ||
					"com.garmerex.android.sqzctrl.DELETE".equals(action) ||
					"com.garmerex.android.sqzctrl.REORDER".equals(action)) {
				_playlistPagerAdapter.notifyDataSetChanged();
				_mHandler.postDelayed(new Runnable() {
        			public void run() {
        				if (!isPaused) {
        					_pgc.invalidate();
        				}
        			}
            	}, 500L);
			}
		}
	};
	/*********************************
	 * Standard Android Methods Follow
	 *********************************/
	
	private IntentFilter _playlistIntentFilter;
	private LocalBroadcastManager _lbm;
    
    /** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_playlistIntentFilter = new IntentFilter();
		_playlistIntentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
		_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
		_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_SIZE_CHANGE");
		_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.DURATION_CHANGE");
		_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.TRACK_CHANGE");
		_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_TRACK");
		_playlistIntentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		
		_tracker = EasyTracker.getTracker();
		_lbm = LocalBroadcastManager.getInstance(getActivity());
		_appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		_mVolChangeGesture = new GestureDetector(getActivity(), 
				new VolumeChangeGestureListener(SqueezeControl.pixelDensity,
				new VolumeChangeGestureListener.onVolumeChangeGesture() {
					public void onVolumeChanged(int adjustedVolume) {
						if (_mService != null) {
							SqueezeCmd scmd = _mService.getCurrentConnection();
							if (scmd != null) {
								scmd.setVolume(adjustedVolume, null, false);
							}
						}
					}
					public boolean isEnabled() { return _mService != null; }
					public int getVolume() {
						if (_mService != null) {
							SqueezeCmd scmd = _mService.getCurrentConnection();
							if (scmd != null) {
								return (int)scmd.getVolume();
							}
						} 
						// Returns -1 when there is no service or connection.
						return -1;	
					}
				}));
		
		_mGestureDetector = new GestureDetector(getActivity(),
				new SongChangeGestureListener(new SongChangeGestureListener.onSongChangeGesture() {
				
			public void onPrevSong() {
				PlaylistManager.rew();
			}
			public void onNextSong() {
				PlaylistManager.fwd();
			}
			public boolean isReversed() {
				// A flick mode of 0 disables track changes, 1 is the normal direction, and
				// anything above 1 reverses it.
				return _appPrefs.getInt("trackChangeFlickMode", 1) > 1;
			}
			public boolean isEnabled() {
				return (_mService != null) && 
						(_appPrefs.getInt("trackChangeFlickMode", 1) > 0);
			}
		}));
	}
	
	/** Called when fragment is being resumed */
	@Override
	public void onResume() {
		isPaused = false;
		if (_playlistPager != null) {
			_lbm.registerReceiver(playlistPagerEventReceiver, _playlistIntentFilter);
		} else {
			_lbm.registerReceiver(nowPlayingEventReceiver, _playlistIntentFilter);
		}
 	    if(!_mBound) {
			 Intent binder_intent = new Intent(getActivity(), ServerManager.class);
			 getActivity().bindService(binder_intent, mConnection,
					 Context.BIND_AUTO_CREATE);
		 } else {
			 initPager();
		 }
		super.onResume();
	}
    
	/** Called when fragment is being paused */
	@Override
	public void onPause() {
		isPaused = true;
		if (_playlistPager != null) {
			_lbm.unregisterReceiver(playlistPagerEventReceiver);
			// The adapter is detached here and reattached by initPager on resume.
			_playlistPager.setAdapter(null);
		} else {
			_lbm.unregisterReceiver(nowPlayingEventReceiver);
		}
		_mHandler.removeCallbacks(_setupPager);
		// Unbinding on every pause means onResume always binds again, and the pager is set up from
		// onServiceConnected.
		_mBound = false;
		// An exception from unbinding, such as when the service was never bound, is ignored.
		try {
			getActivity().unbindService(mConnection);
		} catch (Exception e) {}
		super.onPause();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    if (_tracker != null) {
	    	_tracker.a();
	    }
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if (_playlistPagerAdapter != null) {
			// Only the pager layout creates an adapter, so it is null in the track info layout.
			_playlistPagerAdapter.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		_baseView = inflater.inflate(R.layout.nowplaying_fragment, container, false);
		PagerContainer pgc = (PagerContainer)_baseView.findViewById(R.id.pager_container);
		if (pgc != null) {
			_pgc = pgc;
			_playlistPager = pgc.getViewPager();
			_playlistPager.setOffscreenPageLimit(3);
			// Lets neighbouring pages draw outside the pager's bounds inside the container.
			_playlistPager.setClipChildren(false);
			// The 15dp margin is rounded to pixels; at density 1.5 it is 22.5 + 0.5 = 23px.
			_playlistPager.setPageMargin((int)(15.0f *
					SqueezeControl.pixelDensity + 0.5f));
			
			// These extra actions are added to the filter built in onCreate, so only the pager
			// layout listens for them.
			_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_RETURN");
			_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.REORDER");
			_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.DELETE");
			_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_SIZE_CHANGE");
			_playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PlaylistPagerAdapter.ON_CLICK");
			_playlistPagerAdapter = new PlaylistPagerAdapter(getActivity(),
					new View.OnTouchListener() {
				
				private boolean _touchHandled = false;
				public boolean onTouch(View v, MotionEvent event) {
					// The flag is cleared on each new gesture. Once a detector consumes any event
					// of that gesture, the rest of it is kept from the view, so no click fires.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						_touchHandled = false;
					}
					boolean result = _mVolChangeGesture.onTouchEvent(event);
					if (result) {
						_touchHandled = true;
					}
					return _touchHandled ? true : v.onTouchEvent(event);
				}
			});
		} else {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The cover art is sized to the shorter screen side.
			_coverArtSize = (dm.heightPixels >= dm.widthPixels) ?
					dm.widthPixels : dm.heightPixels;

			_trackInfo = _baseView.findViewById(R.id.trackinfo);
			_track = (TextView)_baseView.findViewById(R.id.track);
			_artist = (TextView)_baseView.findViewById(R.id.artist);
			_album = (TextView)_baseView.findViewById(R.id.album);
			_duration = (TextView)_baseView.findViewById(R.id.duration);
			_coverArt = (ImageView)_baseView.findViewById(R.id.coverart);
			ViewGroup.LayoutParams lp = _coverArt.getLayoutParams();
			lp.width = _coverArtSize;
			_coverArt.setLayoutParams(lp);

			_baseView.setOnTouchListener(new View.OnTouchListener() {
				private boolean _touchHandled = false;
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						_touchHandled = false;
					}
					// Both detectors see every event. A song flick and a volume gesture are
					// checked independently.
					boolean result = _mGestureDetector.onTouchEvent(event);
					if (result) {
						_touchHandled = true;
					}
					result = _mVolChangeGesture.onTouchEvent(event);
					if (result) {
						_touchHandled = true;
					}	
					return _touchHandled ? true : v.onTouchEvent(event);
				}
			});
			_baseView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					PlaylistManager.playPause();
				}
			});
		}
		return _baseView;
	}

}
