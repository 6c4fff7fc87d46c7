/*
 * Publishes the track in a RemoteInfo to the system: a RemoteControlClient for lock-screen
 * transport controls, sticky music-app broadcasts, a now-playing broadcast and a metadata
 * broadcast. The constructor builds the client with a media-button PendingIntent aimed at
 * SqzCtrlReceiver, enables play, pause, previous and next, and seeds it with placeholder artwork.
 * updateRemote is the central entry: it always sends the broadcasts, and when the lock-screen
 * preference is on it either registers and refreshes the client or, while
 * SqueezeControl.isSBPlayerRunning is set, drops the client and broadcasts metadata instead.
 * Artwork is set on the main looper, from a drawable id or through the image loader, whose
 * listener shows the placeholder when loading takes over 500 ms.
 */
package com.garmerex.android.sqzctrl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class RemoteControlHelper {
	/**
	 * Action sent by broadcastMetaData, used in place of the client while
	 * SqueezeControl.isSBPlayerRunning is set.
	 */
	private final static String ACTION_META_BROADCAST = "com.garmerex.android.sqzctrl.METADATA_CHANGED";
	private final static String TAG = "RemoteControlHelper";
	Context _context;
	private SharedPreferences _appPrefs;
	private AudioManager _audioManager;
	/**
	 * The same component is used for the PendingIntent and for registerMediaButtonEventReceiver,
	 * so both routes reach one receiver.
	 */
	private ComponentName _SqzCtrlReceiverComponent;
	RemoteInfo _rInfo;
	RemoteControlClient _remoteClient;
	
    RemoteControlHelper(Context context, SharedPreferences appPrefs, RemoteInfo rInfo) {
		_context = context;
		_appPrefs = appPrefs;
		_rInfo = rInfo;
		
		_audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		_SqzCtrlReceiverComponent = new ComponentName(context, SqzCtrlReceiver.class);
        
        _remoteClient = new RemoteControlClient(PendingIntent.getBroadcast(context, 0, 
        		new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(_SqzCtrlReceiverComponent), 0));
        _remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | 
        			RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | 
        			RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
        			RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        
        // true clears any earlier metadata; duration seconds become milliseconds, e.g. 245.6 gives
        // 245600.
        _remoteClient.editMetadata(true)
        	.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, _rInfo.artist)
        	.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, _rInfo.album)
        	.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _rInfo.title)
        	.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, (long)(_rInfo.duration * 1000))
        	.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapFactory.decodeResource(_context.getResources(), 
	     				R.drawable.artwork_noart_large))
        	.apply();
	}

    ImageLoadingListener artworkLoadListener = new ImageLoadingListener() {
    	
    	// Bound to the main looper, so the placeholder is set there whatever thread the loader
    	// calls back on.
    	private Handler mainHandler = new Handler(Looper.getMainLooper());
    	private Runnable loadNoCover = new Runnable() {
			@Override
			public void run() {
				if (_remoteClient != null)
					_remoteClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
						BitmapFactory.decodeResource(_context.getResources(), 
							R.drawable.artwork_noart_large)).apply();
			}
    	};
    	
    	@Override
    	public void onLoadingCancelled(String arg0, View arg1) { }

    	@Override
    	public void onLoadingComplete(String arg0, View arg1, final Bitmap image) {
    		if (image != null) {
    			final Bitmap.Config c = image.getConfig();
    			if (c != null) {
    				// Cancels the pending placeholder so it cannot replace a cover that finished
    				// within 500 ms; images with a null config are skipped.
    				mainHandler.removeCallbacks(loadNoCover);
    				// The client gets its own copy rather than the loader's bitmap instance.
    				_remoteClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
    						image.copy(c,false)).apply();
    			}
    		}
    	}

    	@Override
    	public void onLoadingFailed(String imageUri, View v, FailReason r) { }

    	@Override
    	public void onLoadingStarted(String imageUri, View v) {
    		// The placeholder is applied 500 ms after loading starts unless onLoadingComplete
    		// cancels it; failed and cancelled loads leave it to run.
    		mainHandler.postDelayed(loadNoCover, 500);
    	}

    };
            
    private void broadcastMetaData() {
	    Intent it = new Intent(ACTION_META_BROADCAST)
    		.putExtra("isPlaying", _rInfo.isPlaying)
    		.putExtra("artist", _rInfo.artist)
    		.putExtra("album", _rInfo.album)
    		.putExtra("track", _rInfo.title)
    		.putExtra("duration", (long)(_rInfo.duration * 1000));
	    // Only URL artwork is forwarded; a resource id (a Number) is left out.
	    if (_rInfo.albumArtLarge instanceof String) 
	    	it.putExtra("artwork", _rInfo.albumArtLarge.toString());
	    _context.sendBroadcast(it);
    }
    
    private void registerRemoteClient() {
        // Audio focus on the music stream is requested, with no focus-change listener, right
        // before the client is registered.
        _audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		_audioManager.registerRemoteControlClient(_remoteClient);
    }
    
    private void unregisterRemoteClient() {
		_audioManager.abandonAudioFocus(null);
		_audioManager.unregisterRemoteControlClient(_remoteClient);
    }
    
	private void updateRemoteControlClient() {
		_remoteClient.setPlaybackState(_rInfo.isPlaying ?
				RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
		// false keeps the current artwork while the text fields and duration are updated.
		_remoteClient.editMetadata(false)
        	.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, _rInfo.artist)
        	.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, _rInfo.album)
        	.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _rInfo.title)
        	.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, (long)(_rInfo.duration * 1000))
        	.apply();
		// albumArtLarge holds either a drawable resource id (a Number) or a URL String, and each
		// is set on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (_rInfo.albumArtLarge instanceof Number) {
					if (_remoteClient != null)
				    _remoteClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
							BitmapFactory.decodeResource(_context.getResources(), ((Number)_rInfo.albumArtLarge).intValue())).apply();
				} else {
					SqueezeControl.seqImageLoader.loadImage((String)_rInfo.albumArtLarge,
			    			   SqueezeControl.largeArtImageSize, SqueezeControl.artworkLargeOptions,
			    			   artworkLoadListener);
				}		     			 
			}
		});
	}    
	
	@SuppressLint("NewApi")
	void registerMediaButtons() {
		// stateChanged true makes updateRemote send the play-state broadcast along with the
		// metadata.
		_audioManager.registerMediaButtonEventReceiver(_SqzCtrlReceiverComponent);
    	updateRemote(true);
	}
	
	void unregisterMediaButtons() {
    	// Focus is given up and the client dropped before the media-button receiver is released.
    	unregisterRemoteClient();
		_audioManager.unregisterMediaButtonEventReceiver(_SqzCtrlReceiverComponent);
    }
	
	void updateRemote(boolean stateChanged) {
	    final Intent nowPlaying = new Intent("com.getpebble.action.NOW_PLAYING");
	    nowPlaying.putExtra("artist", _rInfo.artist);
	    nowPlaying.putExtra("album", _rInfo.album);
	    nowPlaying.putExtra("track", _rInfo.title);
	    _context.sendBroadcast(nowPlaying);
	
	    Intent it;
		// stateChanged picks the play-state intent with its "playing" extra; otherwise the
		// metadata-changed intent is sent.
		if (stateChanged) {
			it = new Intent("com.android.music.playstatechanged");
			it.putExtra("playing", _rInfo.isPlaying);
		} else {
			it = new Intent("com.android.music.metachanged");
		}
      
		it.putExtra("id", -1);
      
		it.putExtra("artist", _rInfo.artist);
		it.putExtra("album", _rInfo.album);
		it.putExtra("track", _rInfo.title);

		// Sticky, so receivers that register later still get the last state.
		_context.sendStickyBroadcast(it);

		// The preference defaults to false; when it is off the client is neither registered nor
		// unregistered here.
		if (_appPrefs.getBoolean("useLockscreenControls", false)) {
    		if (!SqueezeControl.isSBPlayerRunning) {
    			registerRemoteClient();
				updateRemoteControlClient();
    		} else {
    			unregisterRemoteClient();				
				broadcastMetaData();
    		}
    	}
	}

}
