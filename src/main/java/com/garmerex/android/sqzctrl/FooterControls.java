/*
 * Drives the player footer: play state, repeat, shuffle and sleep icons, the player name, and
 * elapsed and remaining time on a seek or progress bar. In onStart it binds to ServerManager and
 * registers StatusReceiver for player and display status; the connection callback then calls init
 * to add this fragment as a position listener. notify and reset post their view changes through
 * the shared handler and skip them while _isPaused is set, so _isPaused, _visibleBar and _mService
 * are read on every update. onStop drops the listeners, the service and StatusReceiver, while
 * EventReceiver stays registered from onCreate until onDestroy.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.List;
import java.util.Map;

public class FooterControls extends Fragment implements View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, SqueezeCmd.MessageListener {

	private static final String TAG = "FooterControls";
	
	private SharedPreferences _privData;
	
	protected ServerManager _mService = null;
	
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to ServerManager, cast the IBinder and get the ServerManager instance
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            _mService = binder.getService();
            
            // Listeners can only be added once the service exists, and init also waits until
            // setupViews has found a seek bar.
            init();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Log.e(TAG, "onServiceDisconnected");
            // Nulling the service makes notify, the seek bar and the player popup skip all server
            // calls until the next bind.
            _mService = null;
        }
    };
    
    /**
     * Only layouts with a seek bar get position updates, since notify is the only consumer of
     * those listeners.
     */
    protected void init() {
    	if (_seekBar != null)
    		registerListeners();
    }
	
	private IntentFilter _statusIntentFilter;
	
    ImageButton _playButton;
    TextView _pName;
    TextView _currTime;
    TextView _remTime;
    ImageView _repeat;
    ImageView _sleep;
    ImageView _shuffle;
	/**
	 * Points at whichever of _seekBar or _progressBar StatusReceiver last made visible; it stays
	 * null until a PLAYER_STATUS arrives for a layout with a seek bar, so time updates are skipped
	 * until then.
	 */
	ProgressBar _visibleBar;
	ProgressBar _progressBar;
	ListPopupWindow _playerSelector;
	SeekBar _seekBar;
	private View _pInfo;
	
	LocalBroadcastManager _lbm;

	/**
	 * Set when reset is requested while this fragment is paused, so that
	 * reset is called again once the Activity/Fragment gets returned to the
	 * foreground. 
	 */
	protected boolean _doReset = false;
	/**
	 * Set in onPause and cleared in onStart and onResume; posted view updates check it and leave
	 * the views alone while it is true.
	 */
	boolean _isPaused = false;
	
    /**
     * Any NO_PLAYER, NO_SERVER or SERVER_DISCONNECT event clears the footer.
     */
    private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
		  
        @Override
        public void onReceive(Context context, Intent intent) {
			reset();
        }
    };
    
	@Override
	public void notify(int id, String playerID, Object data, SqueezeCmd server) {
		// Only updates for the current player are shown; data is the position in milliseconds.
		// Example: duration 185.4 s gives durationMillis 185400, and position 65432 gives "1:05"
		// and "-1:59".
		if ((_mService != null) && (_mService.getCurrentConnection() != null) && 
				playerID.equals(_mService.getCurrentConnection().getCurrentPlayerId())) {
			
			double duration = PlaylistManager.getCurrDuration();
			long durationMillis = Math.round(duration * 1000);
			if (durationMillis > 0) {
				long position = ((Number)data).longValue();
				// Clamping keeps the remaining time from going negative when a position report
				// runs past the track length.
				if (position > durationMillis)
					position = durationMillis;
				
				double dPos = position;
				double dDur = durationMillis;
				double durRemain = dDur - dPos;
				// Math.round returns a long, so the division truncates: 65432 % 60000 = 5432,
				// which gives 5 seconds; the remainder 119968 % 60000 = 59968 gives 59.
				long currSec = (long)Math.floor(Math.round(dPos % 60000)/1000);
				final String currSecStr = String.valueOf(currSec);
				// Zero-pad single-digit seconds
				final String currSecStr2 = (currSec < 10) ? ("0" + currSec) : currSecStr;
				long remSec = (long)Math.floor(Math.round(durRemain % 60000)/1000);
				final String remSecStr = String.valueOf(remSec);
				final String remSecStr2 = (remSec < 10) ? ("0" + remSec) : remSecStr;
				
				double dCMin = Math.floor(dPos/(60*1000));
				double dRMin = Math.floor(durRemain/(60*1000));
				
				final String currText = (int)dCMin + ":" + currSecStr2;
				final String remText = "-" + (int)dRMin + ":" + remSecStr2;
				
				// The bar works in whole seconds, so for the example it gets max 185 and progress
				// 65.
				final int posSec = Math.round(position/1000);
				final int durSec = Math.round(durationMillis/1000);
				
				_mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!_isPaused && (_visibleBar != null)) {
						    _currTime.setText(currText);
						    _remTime.setText(remText);
						    // setMax is only called when the duration actually changes, such as on
						    // a new track.
						    if (_visibleBar.getMax() != durSec) {
						    	_visibleBar.setMax(durSec);
						    }
						    _visibleBar.setProgress(posSec);
						}
					}
				});
			} else {
				// A zero or unknown duration means there is nothing to time, so the texts and the
				// bar are cleared.
				_mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!_isPaused && (_visibleBar != null)) {
						    _currTime.setText("");
						    _remTime.setText("");
							_visibleBar.setProgress(0);
						}
					}
				});
			}
		}
	}
	
	private static Handler _mHandler = new Handler();
	
	private SqueezeCmd.NotifyQueue _localListener;
	private SqueezeCmd.NotifyQueue _mysbListener;
	
	private BroadcastReceiver StatusReceiver = new BroadcastReceiver() {
		  
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only PLAYER_STATUS carries the repeat, shuffle, sleep, seek and power extras. The
        	// mode and player name below are read from every intent, so DISPLAY_STATUS updates
        	// them too.
        	if ("com.garmerex.android.sqzctrl.PLAYER_STATUS".equals(intent.getAction())) {
        		_repeat.setImageLevel((int)intent.getLongExtra("playlistRepeat", 0));
        		_shuffle.setImageLevel((int)intent.getLongExtra("playlistShuffle", 0));
        		long sleep = intent.getLongExtra("sleep", 0);
        		if (sleep > 0) {
        			_sleep.setVisibility(View.VISIBLE);
        		} else {
        			_sleep.setVisibility(View.INVISIBLE);
        		}
    			if (_seekBar != null) {
     	        	// Tracks that cannot seek show a plain progress bar, so the user cannot drag a
     	        	// position; _visibleBar follows the choice so notify updates the shown bar.
     	        	if (intent.getBooleanExtra("canSeek", false)) { 
     	            	_seekBar.setVisibility(View.VISIBLE);
     	            	_progressBar.setVisibility(View.GONE);
     	            	_visibleBar = _seekBar;
     	        	} else {
     	            	_seekBar.setVisibility(View.GONE);
     	            	_progressBar.setVisibility(View.VISIBLE);
     	            	_visibleBar = _progressBar;
     	               	
     	        	}
     			}
        		// A missing power extra counts as on; a player that is off shows its name in red.
        		boolean isOn = intent.getBooleanExtra("power", true);
        		if (isOn) {
        			_pName.setTextColor(context.getResources().getColor(android.R.color.white));	
        		} else {
        			_pName.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));	
        		}
        	}
        	String s = intent.getStringExtra("mode");
        	if (s != null) {
    	        if (s.equals("play")) {
    	            _playButton.setImageResource(R.drawable.ic_player_pause);
    	        } else {
    	            _playButton.setImageResource(R.drawable.ic_player_play);
    	        }
        	}
        	
    		_pName.setText(intent.getStringExtra("playerName"));
        }
    };
    /**
     * Each handle is nulled after removal so that registerListeners can add it again on the next
     * bind.
     */
    protected void unregisterListeners() {
		if (_mService != null) {
			if (_localListener != null) {
				_mService.removeListener(_localListener);
				_localListener = null;
			}
			if (_mysbListener != null) {
				_mService.removeListener(_mysbListener);
				_mysbListener = null;
			}
		}
    }
    
    /**
     * Synchronized with the block in onStop, so a registration cannot run between removing the
     * listeners and clearing _mService. The null checks stop a repeated bind from adding the same
     * listener twice.
     */
    protected synchronized void registerListeners() {
		if (_mService != null) {
			if (_localListener == null)
				_localListener = _mService.addListener(0, 5, this, "FooterControls");
			if (_mysbListener == null)
				_mysbListener = _mService.addListener(1, 5, this, "FooterControls");
		}
    }
    
    /**
     * The work is posted. If the fragment is paused when it runs, only _doReset is set, and
     * onResume calls reset again.
     */
    public void reset() {
		_mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!_isPaused) {
					_repeat.setImageLevel(0);
					_shuffle.setImageLevel(0);
					_sleep.setVisibility(View.INVISIBLE);
					_playButton.setImageResource(R.drawable.ic_player_play);
					_pName.setText("");
					if (_visibleBar != null) {
					    _currTime.setText("");
					    _remTime.setText("");
						_visibleBar.setProgress(0);
					}
				} else {
					_doReset = true;
				}
			}
		});
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The event receiver is registered here, not in onStart, so disconnect events are seen
		// even while the fragment is stopped.
		_lbm = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		filter.addAction("com.garmerex.android.sqzctrl.NO_PLAYER");
		filter.addAction("com.garmerex.android.sqzctrl.NO_SERVER");
		filter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		_lbm.registerReceiver(EventReceiver, filter);
		
		_statusIntentFilter = new IntentFilter();
		_statusIntentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_statusIntentFilter.addAction("com.garmerex.android.sqzctrl.PLAYER_STATUS");
		_statusIntentFilter.addAction("com.garmerex.android.sqzctrl.DISPLAY_STATUS");
		
		_privData = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);
	}
	
	private long _lastPosChange = System.currentTimeMillis();
	
	@Override
	public void onDestroy() {
		_lbm.unregisterReceiver(EventReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		
		// The tabletMode flag in private preferences chooses between the two footer layouts; both
		// are wired by setupViews.
		boolean tabMode = _privData.getBoolean("tabletMode", false);
		if (tabMode) {
			v = inflater.inflate(R.layout.listen_tabx_footer, container, false);
		} else {
			v = inflater.inflate(R.layout.footer_controls, container, false);
		}
		
        setupViews(v);
        
        return v;
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The popup is built only when connected and at least one player is available. True is
		// returned in every case, which consumes the long press.
		if (_mService != null && _mService.isConnected()) {
			List<Map<String, String>> choices = _mService.getPlayerChoices();
			if (choices != null && choices.size() > 0) {
				PlayerChoicesAdapter adapter = new PlayerChoicesAdapter(
						getActivity(), choices, true);
				_playerSelector.setAdapter(adapter);
				_playerSelector.setWidth(adapter.getWidth());
				_playerSelector.show();
			}
		}
		return true;
	}
	
	@Override
	public void onPause() {
		_isPaused = true;
		super.onPause();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && (_mService != null) && _mService.isConnected()) {
			SqueezeCmd scp = _mService.getCurrentConnection();
			double duration = PlaylistManager.getCurrDuration();
			if (scp != null && duration > 0) {
				// The 300 ms throttle limits seek commands while dragging. The progress is in
				// seconds, because the bar's max is the track length in seconds, so it is sent as
				// milliseconds.
				if (System.currentTimeMillis() - _lastPosChange > 300) {
					_lastPosChange = System.currentTimeMillis();
					scp.setTrackTime(progress * 1000, null);
				}
			}
		}
	}

	@Override
	public void onResume() {
		_isPaused = false;
		if (_doReset)
			reset();
		// Clearing after the call is fine, because reset posts its work and sets the flag again if
		// the fragment is still paused.
		_doReset = false;
		super.onResume();
	}

	@Override
	public void onStart() {
		_isPaused = false;
		super.onStart();
		
		Intent intent = new Intent(getActivity(), ServerManager.class);
		getActivity().bindService(intent, mConnection, 
				Context.BIND_AUTO_CREATE);
		
		_lbm.registerReceiver(StatusReceiver, _statusIntentFilter);
		
		// The receiver is registered before these requests, so the current player and display
		// status sent in reply refresh the footer straight away.
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SEND_STATUS")
				.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
				.putExtra("type", "com.garmerex.android.sqzctrl.PLAYER_STATUS"));
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SEND_STATUS")
				.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
				.putExtra("type", "com.garmerex.android.sqzctrl.DISPLAY_STATUS"));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Backdating by 300 ms lets the first move after touch-down pass the throttle once any
		// time has passed.
		_lastPosChange = System.currentTimeMillis() - 300;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Holding the lock keeps a late service connection from adding listeners while they are
		// being removed.
		synchronized (this) {
			unregisterListeners();
			_mService = null;
		}	
		// Any exception from unbinding is ignored, so StatusReceiver below is still unregistered.
		try {
			getActivity().unbindService(mConnection);
		} catch (java.lang.Exception e) {}
		
		_lbm.unregisterReceiver(StatusReceiver);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The drag ends on the bar's value, though the 300 ms throttle held its last move back.
		_lastPosChange = 0;
		// With _lastPosChange set to 0 the throttle always passes, so the final bar position is
		// always sent.
		onProgressChanged(seekBar, seekBar.getProgress(), true);
	}
	
	protected void setupViews(final View v) {
		
		// Devices with a hardware menu key do not need the overflow icon, and layouts that lack it
		// are left alone.
		if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()){
			View menuIcon = v.findViewById(R.id.overflow_menu);
			if (menuIcon != null)
				menuIcon.setVisibility(View.GONE);
		}
		
        _playButton = (ImageButton)v.findViewById(R.id.play);
        
        _repeat = (ImageView)v.findViewById(R.id.repeat);
        _shuffle = (ImageView)v.findViewById(R.id.shuffle);
        _sleep = (ImageView)v.findViewById(R.id.sleep);

        _pName = (TextView)v.findViewById(R.id.player_name);
        _pInfo = (View)v.findViewById(R.id.player_info);
        
        _pInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick (View p) {
				_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TOGGLE_PLAYER_MENU"));
			}
		});
        _pInfo.setOnLongClickListener(this);
		
        _playerSelector = new ListPopupWindow(getActivity());
        _playerSelector.setAnchorView(_pInfo);
        _playerSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				_playerSelector.dismiss();
				if (_mService != null && _mService.isConnected()) {
					@SuppressWarnings("unchecked")
					Map<String, String> sel = (Map<String, String>)parent.getAdapter().getItem(pos);
					String pStr = _mService.getCurrentConnection().getCurrentPlayerId();
					// Choosing the current player does nothing. The server entry is passed on only
					// when the choice has one.
					if (sel != null && (pStr == null || !pStr.equals(sel.get("id")))) {
						if (sel.containsKey("server")) {
							((MainActivity)getActivity()).selectPlayer(sel.get("id"), sel.get("server"));
						} else {
							((MainActivity)getActivity()).selectPlayer(sel.get("id"), null);
						}
					}
				}
			}
        });
        _playerSelector.setModal(true);
        
        // The time texts and the progress bar are looked up only in layouts that have a seek bar;
        // otherwise they stay null, which notify and reset tolerate because _visibleBar then stays
        // null too.
        _seekBar = (SeekBar)v.findViewById(R.id.seekbar);
        if (_seekBar != null) {
	        _seekBar.setOnSeekBarChangeListener(this);
	        _progressBar = (ProgressBar)v.findViewById(R.id.progressbar);
	        _currTime = (TextView)v.findViewById(R.id.curr_time);
	        _remTime = (TextView)v.findViewById(R.id.remain_time);
        }
	}
}
