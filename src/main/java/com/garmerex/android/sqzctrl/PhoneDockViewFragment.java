/*
 * Runs the phone "now playing" screen for a squeeze server connection. onResume registers a local
 * broadcast receiver and binds the in-process ServerManager service. When the bind completes, init
 * switches between the connect screen and the track screen, asks for status broadcasts and
 * registers volume and position listeners. Track, player and connection broadcasts refresh the
 * views through the receiver, and volume and position callbacks arrive through notify. View
 * updates that come from notify or updateTrackInfo are posted to a Handler and skipped while
 * isPaused is set. onPause undoes the registrations and unbinds.
 */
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.MessageListener;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.NotifyQueue;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Map;

/**
 * Acts as the MessageListener that registerListeners hands to the service, so service events come
 * back through notify below.
 */
public class PhoneDockViewFragment extends Fragment implements MessageListener {
    protected final static String TAG = "PhoneDockViewFragment";

    /**
     * Set true first in onPause and cleared in onResume; posted runnables and the cover-load
     * callbacks check it, so late results do not touch the views while the fragment is paused.
     */
    protected boolean isPaused;
    /**
     * Set in onCreateView to the smaller screen dimension in pixels, and passed as both width and
     * height to Utils.getIcon; for example, 1080 by 1920 gives 1080.
     */
    private int _coverArtSize;

    // managers
    private LocalBroadcastManager _lbm;
    /**
     * Filled from the binder in onServiceConnected and not cleared on disconnect; every use
     * outside init checks it for null.
     */
    protected ServerManager _mService;
    /**
     * True only between onServiceConnected and the next disconnect or onPause.
     */
    protected boolean _mBound;
    /**
     * Built once in onCreate, registered in onResume and unregistered in onPause with the receiver
     * below.
     */
    private IntentFilter _playlistIntentFilter;
    /**
     * Handles returned by addListener; null means not registered, which is what lets
     * registerListeners and unregisterListeners be called repeatedly without adding or removing
     * twice.
     */
    private NotifyQueue _localVolumeListener, _localPositionListener;
    private NotifyQueue _mysbVolumeListener, _mysbPositionListener;
    View _normalScreen;
    // connect screen
    View _connectScreen;
    Button _connectButton;
    private View _baseView, _playButton;
    View _trackInfo, _positionBox;
    ImageView _repeat, _shuffle, _sleep;
    TextView _artist, _album, _currTime, _remTime, _pName, _volText, _track, _duration;
    ProgressBar _progressBar;
    ImageView _coverArt;
    /**
     * Both detectors are built in onCreate and fed every touch on the base view by the listener
     * set in onCreateView.
     */
    GestureDetector _mVolChangeGesture;
    GestureDetector _mGestureDetector;

    /**
     * Read for the track-change flick mode and for the tooltip dismissal flag.
     */
    SharedPreferences _appPrefs;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * fragment; notify and updateTrackInfo touch views only through it.
     */
    private Handler _mHandler = new Handler();

    /**
     * Hides the play button when the mode is "play", when there is no current track, or when the
     * intent has no mode; it is shown only for another mode with a track present, such as "pause"
     * while a song is loaded.
     */
    final void updatePlayerState(Intent intent, boolean noCurrentTrack) {
        String mode = intent.getStringExtra("mode");
        if (mode != null) {
            if (mode.equals("play") ||
                    noCurrentTrack) {
                _playButton.setVisibility(View.GONE);
            } else {
                _playButton.setVisibility(View.VISIBLE);
            }
        } else {
            _playButton.setVisibility(View.GONE);
        }
        _pName.setText(intent.getStringExtra("playerName"));
    }

    /**
     * The cast means only an in-process LocalBinder from ServerManager is expected; the fields are
     * set before init because init dereferences _mService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            _mService = binder.getService();
            _mBound = true;

            init();
        }

        // Only the flag is cleared, so _mService still refers to the old service after this.
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "onServiceDisconnected");
            _mBound = false;
        }
    };

    /**
     * Completion puts the loaded bitmap into the cover view and failure shows the noartwork
     * placeholder; both do nothing while paused or before the view exists.
     */
    ImageLoadingListener _coverLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {
        }

        @Override
        public void onLoadingComplete(String arg0, View arg1, Bitmap img) {
            if (isPaused) return;

            if (_coverArt != null)
                _coverArt.setImageBitmap(img);
        }

        @Override
        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
            if (isPaused) return;

            if (_coverArt != null)
                _coverArt.setImageResource(R.drawable.noartwork);
        }

        @Override
        public void onLoadingStarted(String arg0, View arg1) {
        }
    };

    /**
     * Written by notify and read later by _volUpdate on the handler's thread.
     */
    int _currVol;
    /**
     * notify removes any pending copy before posting again, so a burst of volume events queues one
     * update that shows the last stored value.
     */
    private Runnable _volUpdate = new Runnable() {
        public void run() {
            if (_volText != null)
                _volText.setText(Integer.toString(_currVol));
        }
    };

    /**
     * Dispatches on the intent action; each branch updates views directly, since local broadcasts
     * are delivered on the main thread.
     */
    private BroadcastReceiver nowPlayingEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getAction();

            // A disconnect resets the button, clears track info and brings back the connect
            // screen.
            if (eventType.equals("com.garmerex.android.sqzctrl.SERVER_DISCONNECT")) {
                _connectButton.setBackgroundResource(R.drawable.bg_btn_connected);
                _connectButton.setText(R.string.connect_btn_txt);
                updateTrackInfo(null);
                _normalScreen.setVisibility(View.GONE);
                _connectScreen.setVisibility(View.VISIBLE);
            } else if (eventType.equals("com.garmerex.android.sqzctrl.SERVER_CONNECTING")) {
                _connectButton.setBackgroundResource(R.drawable.bg_btn_waiting);
                _connectButton.setText(R.string.connecting_btn_txt);
            } else if (eventType.equals("com.garmerex.android.sqzctrl.SERVER_CONNECTED")) {
                // Connecting changes only the button, while connected also swaps to the normal
                // screen and clears stale track info.
                _connectButton.setText(R.string.connected_btn_txt);
                // hide connect screen
                _connectScreen.setVisibility(View.GONE);
                _normalScreen.setVisibility(View.VISIBLE);
                updateTrackInfo(null); // clear prev info
            } else if (eventType.equals("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE") ||
                    eventType.equals("com.garmerex.android.sqzctrl.TRACK_CHANGE") ||
                    eventType.equals("com.garmerex.android.sqzctrl.DURATION_CHANGE") ||
                    eventType.equals("com.garmerex.android.sqzctrl.UPDATE_TRACK")) {
                // All four playlist actions rebuild the display from PlaylistManager's current
                // track rather than from intent extras.
                updateTrackInfo(PlaylistManager.getCurrentTrack());
            } else if ("com.garmerex.android.sqzctrl.PLAYER_STATUS".equals(eventType)) {
                // Repeat and shuffle modes arrive as longs and become drawable levels; a missing
                // extra gives level 0.
                _repeat.setImageLevel((int) intent.getLongExtra("playlistRepeat", 0));
                _shuffle.setImageLevel((int) intent.getLongExtra("playlistShuffle", 0));
                // INVISIBLE keeps the sleep icon's space in the layout, so nothing shifts when a
                // sleep timer starts or ends.
                if (intent.getLongExtra("sleep", 0) > 0) {
                    _sleep.setVisibility(View.VISIBLE);
                } else {
                    _sleep.setVisibility(View.INVISIBLE);
                }
                // A missing duration defaults to -1 and hides the position box; any duration of 0
                // or more shows it.
                if (intent.getDoubleExtra("duration", -1) >= 0) {
                    _positionBox.setVisibility(View.VISIBLE);
                } else {
                    _positionBox.setVisibility(View.GONE);
                }
                // A missing power extra counts as on; a player that is off gets its name drawn in
                // dark red.
                if (intent.getBooleanExtra("power", true)) {
                    // on
                    _pName.setTextColor(context.getResources().getColor(android.R.color.white));
                } else {
                    _pName.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                }
                // Both status actions share updatePlayerState, which needs to know whether a
                // current track exists to decide on the play button.
                updatePlayerState(intent, PlaylistManager.getCurrentTrack() == null);
            } else if ("com.garmerex.android.sqzctrl.DISPLAY_STATUS".equals(eventType)) {
                updatePlayerState(intent, PlaylistManager.getCurrentTrack() == null);
            }
        }   // end onReceive()
    };


    /**
     * Gathers text and cover values on the calling thread, then posts one runnable that writes
     * them all into the views. With no track or no active connection it clears every field, uses
     * the transparent color resource as the cover and makes track info INVISIBLE. The cover is an
     * Object: a Number is a drawable id and a String is an image URL loaded asynchronously through
     * _coverLoadListener.
     */
    final void updateTrackInfo(final Map track) {
        Object cover = null;
        final String name;
        final String album;
        final String artist;
        final String duration;
        final int visibility;

        SqueezeCmd activePlayer = null;

        // The service may still be unbound, in which case the cleared-state branch is taken.
        if (_mService != null)
            activePlayer = _mService.getCurrentConnection();

        // The cover is requested in the "o" variant at the square size computed in onCreateView.
        if (track != null && activePlayer != null) {
            // icon
            cover = Utils.getIcon(activePlayer.getUrl(), track, _coverArtSize, _coverArtSize, "o");

            // track name
            Object obj = track.get("track");
            // Missing keys and non-String values such as numbers all become empty strings, and the
            // same holds for album and artist.
            if (obj instanceof String) {
                name = (String) obj;
            } else {
                name = "";
            }
            // album
            obj = track.get("album");
            if (obj instanceof String) {
                album = (String) obj;
            } else {
                album = "";
            }
            // artist
            obj = track.get("artist");
            if (obj instanceof String) {
                artist = (String) obj;
            } else {
                artist = "";
            }

            // The duration comes from PlaylistManager in seconds, not from the track map.
            double trackDuration = PlaylistManager.getCurrDuration();
            // duration
            if (trackDuration > 0) {
                // For example, 185.4 s rounds to 185 s, giving minutes = 3 and sec = 5,
                // so "3:05". A duration of 0 or less leaves the text empty.
                long totalSec = Math.round(trackDuration);
                int sec = (int) (totalSec % 60);
                // The seconds part is either a padded String or an int, and string concatenation
                // accepts both.
                duration = (totalSec / 60) +
                        ":" +
                        // pad seconds if single digit
                        ((sec < 10) ? "0" + sec : sec);
            } else {
                duration = "";
            }
            visibility = View.VISIBLE;
        } else {
            // The int resource id is boxed to an Integer, so the posted runnable takes its Number
            // branch.
            cover = android.R.color.transparent;
            visibility = View.INVISIBLE;
            name = "";
            album = "";
            artist = "";
            duration = "";
        }

        // cover is assigned on two paths and so cannot be captured by the runnable; this final
        // copy can.
        final Object fCover = cover;


        _mHandler.post(new Runnable() {
            public void run() {
                // Skips the update if onPause has run between posting and running.
                if (isPaused) return;

                _trackInfo.setVisibility(visibility);

                // cover art
                if (fCover instanceof Number) {
                    // A cover that is neither a Number nor a String leaves the current image
                    // unchanged.
                    _coverArt.setImageResource(((Number) fCover).intValue());
                } else if (fCover instanceof String) {
                    // load artwork
                    SqueezeControl.imageLoader.loadImage((String) fCover, SqueezeControl.largeArtImageSize, SqueezeControl.artworkLargeOptions, _coverLoadListener);
                }

                // track name
                _track.setText(name);
                // album name
                _album.setSelected(true);
                _album.setText(album);
                // artist name
                _artist.setText(artist);
                // duration string
                _duration.setText(duration);

            }
        });
    }

    // Handle callbacks from our in-process squeezecmd instance
    // event 6 is a volume change, event 5 a position change
    public void notify(int event, String pData, Object data, SqueezeCmd cli) {
        // Volume events are accepted from any player the listeners report; negative values are
        // clamped to 0, so -5 shows as 0.
        if (event == 6 && (data instanceof Number)) {
            _mHandler.removeCallbacks(_volUpdate);
            _currVol = ((Number) data).intValue();
            if (_currVol < 0) _currVol = 0;
            _mHandler.post(_volUpdate);
        } else if (event == 5) {
            // Position events are used only for the currently selected player, and pData must be
            // non-null here because it is dereferenced.
            if (_mService != null &&
                    _mService.getCurrentConnection() != null &&
                    pData.equals(_mService.getCurrentConnection().getCurrentPlayerId())) {
                // Converts the duration from seconds to milliseconds, for example 185.4 s to
                // 185400.
                long trackDuration = Math.round(PlaylistManager.getCurrDuration() * 1000);
                if (trackDuration > 0) {
                    // For this event data must be a Number holding milliseconds; values past the
                    // end are capped at the duration.
                    long currPosition = ((Number) data).longValue();
                    // limit event data to duration
                    if (currPosition > trackDuration) currPosition = trackDuration;
                    long remainingTime = trackDuration - currPosition;
                    long secCurr, secRem;
                    double minCurr, minRem;
                    // Worked example: 125300 ms gives 5300 after the modulo, 5 after integer
                    // division by 1000, so "05"; minutes floor to 2, giving "2:05". With a 185400
                    // ms track, 60100 ms remain, giving "00" seconds and 1 minute, so "-1:00".
                    secCurr = (long) Math.floor(Math.round(currPosition % 60000.0) / 1000L);
                    String secCurrStr = String.valueOf(secCurr);
                    if (secCurr < 10) secCurrStr = "0" + secCurrStr;
                    secRem = (long) Math.floor(Math.round(remainingTime % 60000.0) / 1000L);
                    String secRemStr = String.valueOf(secRem);
                    if (secRem < 10) secRemStr = "0" + secRemStr;
                    minCurr = Math.floor(currPosition / 60000.0);
                    minRem = Math.floor(remainingTime / 60000.0);
                    final String currTimeStr = Integer.toString((int) minCurr) + ":" + secCurrStr;
                    final String remTimeStr = "-" + Integer.toString((int) minRem) + ":" + secRemStr;
                    // currPosition / 1000 is long division and already truncates, so 125300
                    // becomes 125 and 185400 becomes 185; the progress bar counts whole seconds.
                    final int currTimeInt = Math.round(currPosition / 1000);
                    final int trackDurationInt = Math.round(trackDuration / 1000);

                    _mHandler.post(new Runnable() {
                        public void run() {
                            if (!isPaused && _progressBar != null) {
                                _currTime.setText(currTimeStr);
                                _remTime.setText(remTimeStr);
                                // Resets the maximum only when the track length changes, so that
                                // setMax is not called on every tick.
                                if (_progressBar.getMax() != trackDurationInt) _progressBar.setMax(trackDurationInt);
                                _progressBar.setProgress(currTimeInt);
                            }
                        }
                    });
                } else {
                    // no track duration
                    _mHandler.post(new Runnable() {
                        public void run() {
                            if (!isPaused && _progressBar != null) {
                                _currTime.setText("");
                                _remTime.setText("");
                                _progressBar.setProgress(0);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Registers for events 6 and 5, the codes notify handles, with first arguments 0 and 1. It
     * fills only empty handle slots, so calling init again while bound adds no duplicates.
     * synchronized keeps it from interleaving with unregisterListeners.
     */
    private synchronized void registerListeners() {
        if (_mService != null) {
            if (_localVolumeListener == null) {
                _localVolumeListener = _mService.addListener(0, 6, this, TAG);
            }
            if (_mysbVolumeListener == null) {
                _mysbVolumeListener = _mService.addListener(1, 6, this, TAG);
            }
            if (_localPositionListener == null) {
                _localPositionListener = _mService.addListener(0, 5, this, TAG);
            }
            if (_mysbPositionListener == null) {
                _mysbPositionListener = _mService.addListener(1, 5, this, TAG);
            }
        }
    }

    /**
     * Each handle is nulled after removal so the next registerListeners adds it again; if
     * _mService is null, nothing is removed and the handles are kept.
     */
    private synchronized void unregisterListeners() {
        if (_mService != null) {
            if (_localVolumeListener != null) {
                _mService.removeListener(_localVolumeListener);
                _localVolumeListener = null;
            }
            if (_mysbVolumeListener != null) {
                _mService.removeListener(_mysbVolumeListener);
                _mysbVolumeListener = null;
            }
            if (_localPositionListener != null) {
                _mService.removeListener(_localPositionListener);
                _localPositionListener = null;
            }
            if (_mysbPositionListener != null) {
                _mService.removeListener(_mysbPositionListener);
                _mysbPositionListener = null;
            }
        }
    }

    /**
     * Requires a non-null _mService and is called from onServiceConnected. The two SEND_STATUS
     * requests carry as their type the two status actions the receiver handles. onResume registers
     * the receiver before it binds, so the receiver is already registered when these requests go
     * out.
     */
    final void init() {
        if (_mService.isConnected()) {
            _connectScreen.setVisibility(View.GONE);
            _normalScreen.setVisibility(View.VISIBLE);
        } else {
            _normalScreen.setVisibility(View.GONE);
            _connectScreen.setVisibility(View.VISIBLE);
        }

        Intent bcast;

        // get initial player status from service
        bcast = new Intent("com.garmerex.android.sqzctrl.SEND_STATUS")
                .addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
                .putExtra("type", "com.garmerex.android.sqzctrl.PLAYER_STATUS");
        _lbm.sendBroadcast(bcast);
        // get initial display status from service
        bcast = new Intent("com.garmerex.android.sqzctrl.SEND_STATUS")
                .addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
                .putExtra("type", "com.garmerex.android.sqzctrl.DISPLAY_STATUS");
        _lbm.sendBroadcast(bcast);

        // Registering here rather than in onResume means callbacks start only once the service
        // reference exists.
        registerListeners();

        PlaylistManager.poke();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One filter carries both the playlist and server manager categories and every action the
        // receiver checks.
        _playlistIntentFilter = new IntentFilter();
        _playlistIntentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_SIZE_CHANGE");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.DURATION_CHANGE");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.TRACK_CHANGE");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_TRACK");
        _playlistIntentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_CONNECTING");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_CONNECTED");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYER_STATUS");
        _playlistIntentFilter.addAction("com.garmerex.android.sqzctrl.DISPLAY_STATUS");

        // get local broadcast manager
        _lbm = LocalBroadcastManager.getInstance(this.getActivity());

        _appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Volume gestures set the volume on the current connection; getVolume reports -1 when
        // there is none, and the gesture counts as enabled whenever a service reference is held.
        _mVolChangeGesture = new GestureDetector(getActivity(),
                new VolumeChangeGestureListener(SqueezeControl.pixelDensity,
                        new VolumeChangeGestureListener.onVolumeChangeGesture() {
                            @Override
                            public void onVolumeChanged(int volume) {
                                if (_mService != null) {
                                    SqueezeCmd squeeze = _mService.getCurrentConnection();
                                    if (squeeze != null)
                                        squeeze.setVolume(volume, null, false);
                                }
                            }

                            @Override
                            public int getVolume() {
                                if (_mService != null) {
                                    SqueezeCmd squeeze = _mService.getCurrentConnection();
                                    if (squeeze != null)
                                        return (int) squeeze.getVolume();
                                }
                                return -1; // no connection
                            }

                            @Override
                            public boolean isEnabled() {
                                return _mService != null;
                            }
                        }));

        // trackChangeFlickMode defaults to 1: 0 turns song flicks off, 1 is normal direction and 2
        // or more reverses next and previous.
        _mGestureDetector = new GestureDetector(getActivity(),
                new SongChangeGestureListener(
                        new SongChangeGestureListener.onSongChangeGesture() {
                            public void onNextSong() {
                                PlaylistManager.fwd();
                            }

                            public void onPrevSong() {
                                PlaylistManager.rew();
                            }

                            @Override
                            public boolean isReversed() {
                                return (_appPrefs.getInt("trackChangeFlickMode", 1) > 1);
                            }

                            @Override
                            public boolean isEnabled() {
                                return _mService != null &&
                                        _appPrefs.getInt("trackChangeFlickMode", 1) > 0;
                            }
                        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        _baseView = inflater.inflate(R.layout.now_playing_phone, container, false);

        _normalScreen = _baseView.findViewById(R.id.normalScreen);

        _connectScreen = _baseView.findViewById(R.id.connect_screen);
        _connectButton = (Button) _baseView.findViewById(R.id.connect_btn);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        _coverArtSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);

        _trackInfo = _baseView.findViewById(R.id.track_info);
        // track
        _track = (TextView) _baseView.findViewById(R.id.track_name);
        // artist
        _artist = (TextView) _baseView.findViewById(R.id.artist_name);
        // album
        _album = (TextView) _baseView.findViewById(R.id.album_name);
        // track duration
        _duration = (TextView) _baseView.findViewById(R.id.track_duration);
        // cover art
        _coverArt = (ImageView) _baseView.findViewById(R.id.cover_art);
        // *** transport controls and fader ***
        _positionBox = _baseView.findViewById(R.id.position_box);

        _playButton = _baseView.findViewById(R.id.play_button);
        _repeat = (ImageView) _baseView.findViewById(R.id.repeat_btn);
        _shuffle = (ImageView) _baseView.findViewById(R.id.shuffle_btn);
        _sleep = (ImageView) _baseView.findViewById(R.id.sleep_time);

        _pName = (TextView) _baseView.findViewById(R.id.player_name);
        // time bar
        _progressBar = (ProgressBar) _baseView.findViewById(R.id.progressBar);
        // elapsed
        _currTime = (TextView) _baseView.findViewById(R.id.currentTime);
        // remaining
        _remTime = (TextView) _baseView.findViewById(R.id.remainingTime);
        // external volume meter
        _volText = (TextView) _baseView.findViewById(R.id.volume);
        // Both detectors see every event, since neither call is short-circuited, so a swipe and a
        // volume drag can each follow the gesture. The handled flag resets on ACTION_DOWN and then
        // stays set for the rest of that gesture. Unhandled gestures fall through to the view's
        // own onTouchEvent, which is what lets the click listener below fire.
        _baseView.setOnTouchListener(new View.OnTouchListener() {
            private boolean _touchHandled;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    _touchHandled = false;

                if (_mGestureDetector.onTouchEvent(event))
                    _touchHandled = true;
                if (_mVolChangeGesture.onTouchEvent(event))
                    _touchHandled = true;

                return _touchHandled ? true : v.onTouchEvent(event);
            }
        });

        // A plain tap on the screen toggles play and pause.
        _baseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PlaylistManager.playPause();
            }}
        );

        View tooltip = _baseView.findViewById(R.id.now_playing_info);
        if (tooltip != null) {
            // The tooltip's tag holds the name of its preference key, and the tooltip is shown
            // unless that preference is true.
            String key = (String) tooltip.getTag();
            boolean dismiss = _appPrefs.getBoolean(key, false);
            if (!dismiss) {
                tooltip.setVisibility(View.VISIBLE);
            }
        }

        return _baseView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Set before anything is torn down, so runnables already queued become no-ops.
        isPaused = true;

        _mHandler.removeCallbacks(_volUpdate);
        // Listeners are removed before unbinding because unregisterListeners needs _mService.
        unregisterListeners();

        _lbm.unregisterReceiver(nowPlayingEventReceiver);

        // Clearing the flag makes the next onResume bind again and reach init through
        // onServiceConnected.
        _mBound = false;
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // for example when pausing before a bind succeeded, and that is swallowed here.
            getActivity().unbindService(mConnection);
        } catch (Exception ignored) {
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Cleared before init can run, so the updates init triggers are not dropped.
        isPaused = false;

        // Paired with the unregisterReceiver call in onPause, so the receiver is registered once
        // per resume.
        _lbm.registerReceiver(nowPlayingEventReceiver, _playlistIntentFilter);

        if (!_mBound) {
            Intent intent = new Intent(getActivity(), ServerManager.class);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            init();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
}
