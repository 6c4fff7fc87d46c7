/*
 * Shows the current track's large cover art in a full-size ImageView and keeps it in step with the
 * player. While resumed, the fragment listens for server and playlist broadcasts and binds to
 * ServerManager. A track event asks the current SqueezeCmd connection for fresh status and the
 * current track, and updateTrackInfo turns that into a drawable resource id or an image location,
 * stored in _image. A Runnable posted to _mHandler then applies _image, loading locations
 * asynchronously through the shared image loader, whose listener sets the bitmap. Tapping the
 * cover broadcasts a request for the album's info dialog, built from _currTrack and _image.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Map;

public class NowPlayingCoverFragment extends Fragment {
	protected final static String TAG = null;
	
    ImageView _coverArt;
    protected ServerManager _srvMngr;
    protected boolean _mBound;
    private IntentFilter _intentFilter;
    /**
     * Passed to PlaylistManager.poke and also added as an accepted category in onCreate, so
     * broadcasts carrying it match the filter.
     */
    private static final String _callbackId = "com.garmerex.android.sqzctrl.NowPlayingCoverFragment_CALLBACK";
    LocalBroadcastManager _lbm;

    /**
     * Created with the fragment, so posted Runnables run on the looper of the thread that built
     * it.
     */
    private Handler _mHandler = new Handler();
	/**
	 * Set in onPause and cleared in onResume; the posted Runnable and the load listener check it
	 * so the view is not changed while paused.
	 */
	boolean isPaused;
	
	/**
	 * _currTrack is the last map given to updateTrackInfo, or null; _image is either a Number
	 * resource id or a String location, read by both the posted Runnable and the click handler.
	 */
	Map _currTrack = null;
	Object _image  = null;
	
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to the ServerManager, cast the IBinder and get the ServerManager instance
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            _srvMngr = binder.getService();
            _mBound = true;

            // Poke only once _srvMngr is set, because the receiver needs it to fetch the track.
            PlaylistManager.poke(_callbackId);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "onServiceDisconnected");
            _mBound = false;
        }
    };
    
	ImageLoadingListener _coverLoadListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted( String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed( String imageUri, View view, FailReason failReason) {
			// Falls back to the placeholder cover, unless paused or the view does not exist yet.
			if (isPaused || _coverArt == null) 	return;
			_coverArt.setImageResource(R.drawable.icon_cover_art);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (isPaused || _coverArt == null) 	return;
			_coverArt.setImageBitmap(loadedImage);			
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}		
	};
	
    /**
     * Disconnect and no-player events clear the cover, as does a track event whose "index" extra
     * is negative or missing (default -1). Otherwise the player status is refreshed before the
     * current track is read; without a service or connection the event is dropped.
     */
    private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action) ||
            	"com.garmerex.android.sqzctrl.NO_PLAYER".equals(action))
            {
            	updateTrackInfo(null);
            } else if ("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE".equals(action) ||
            	"com.garmerex.android.sqzctrl.TRACK_CHANGE".equals(action)    ||
            	"com.garmerex.android.sqzctrl.DURATION_CHANGE".equals(action) ||
            	"com.garmerex.android.sqzctrl.UPDATE_TRACK".equals(action)     ){
            	int newIndex = intent.getIntExtra("index",-1);
            	if (newIndex < 0) {
                	updateTrackInfo(null);
            	} else {                	
                    if (_srvMngr == null) return;				
                	SqueezeCmd cmd = _srvMngr.getCurrentConnection();
                	if (cmd == null) return;
                	cmd.updatePlayerStatus();
                	Map track = cmd.getCurrentTrack();
                	updateTrackInfo(track);
            	}
            }
        }
    };
    
    /**
     * Computes _image on the calling thread and defers the view change to _mHandler. A null track
     * or no connection selects the transparent color resource, so old art is cleared. The Runnable
     * reads _image when it runs, so two quick updates both apply the latest value.
     */
    final void updateTrackInfo(Map track) {
    	_currTrack = track;
    	SqueezeCmd cmd = null;
    	if (_srvMngr != null) {
    		cmd = _srvMngr.getCurrentConnection();
    	}
    	if (track == null || cmd == null) {
        	_image = android.R.color.transparent;
        } else {
        	_image  = Utils.getIcon(cmd.getUrl(), track, SqueezeControl.largeArtSize, SqueezeControl.largeArtSize, "o");
        }
    	_mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isPaused) {
					return;
				}
		        // A Number is used as a resource id; a String goes to the asynchronous loader,
		        // whose listener sets the bitmap or the placeholder.
		        if (_image instanceof Number) {
		        	_coverArt.setImageResource(((Number) _image).intValue());
		        	
		        } else if (_image instanceof String) {
		        	SqueezeControl.imageLoader.loadImage((String) _image, SqueezeControl.mediumArtImageSize, SqueezeControl.artworkMediumOptions, _coverLoadListener);					
		        }
			}
    	});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// An intent matches only if its action is one of those added below and every category it
		// carries is among the three added here.
		_intentFilter = new IntentFilter();
        _intentFilter.addCategory(_callbackId);
        _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.NO_PLAYER");
        _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.DURATION_CHANGE");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.TRACK_CHANGE");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_TRACK");
        
        _lbm = LocalBroadcastManager.getInstance(getActivity());        
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_coverArt = new ImageView(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        _coverArt.setLayoutParams(lp);

        _coverArt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Does nothing without a current track or album_id; album or artist values that
                // are not Strings are sent as empty strings.
                if (_currTrack == null) return;
                Object albumId = _currTrack.get("album_id");
                if (albumId == null) return;
                
                Intent intent = new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.SHOW_ALBUM_INFO_DIALOG");
               	
                intent.putExtra("albumId", String.valueOf(albumId));

				Object ar = _currTrack.get("album");
				intent.putExtra("album", (ar instanceof String) ? (String) ar : "");

				ar = _currTrack.get("artist");
				intent.putExtra("artist", (ar instanceof String) ? (String) ar : "");

				// A Number goes in as a Serializable extra, anything else as its string form, so
				// the receiver must accept either.
				if (_image instanceof Number) {
					intent.putExtra("artwork", (Number) _image);
				} else {
					intent.putExtra("artwork", _image.toString());
				}
				
                _lbm.sendBroadcast(intent);
			}        	
        });

    	
    	return _coverArt;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	  

	@Override
	public void onPause() {
		isPaused = true;
        _lbm.unregisterReceiver(EventReceiver);
        // unbindService throws when this connection is not registered; that case is ignored.
        try {
        	getActivity().unbindService(mConnection);        	
        } catch (Exception e) {
        	// ignored
        }
        _mBound = false;
		super.onPause();
	}
	
    @Override
    public void onResume() {
    	isPaused = false;
        // Registered before binding, so events that follow the connection are received.
        _lbm.registerReceiver(EventReceiver, _intentFilter);    	
        if (!_mBound) {
            Intent intent = new Intent(getActivity(), ServerManager.class);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound: only request fresh state.
            PlaylistManager.poke(_callbackId);
        }
		super.onResume();
    }

}
