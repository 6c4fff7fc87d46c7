/*
 * Popup that shows the current track's elapsed and remaining time on a bar and lets the user seek
 * when the player allows it. onShow picks a SeekBar or a fixed ProgressBar from the player's
 * canSeek status and registers two server listeners, and onHide removes them, so position updates
 * arrive only while the popup is up. notify formats the times on the caller's thread and posts the
 * view update to the main handler. User drags are throttled and sent to the current connection in
 * milliseconds, and touching the bar holds off auto-hide until release. setService must be called
 * before the popup is shown or gets events, since those paths use the server manager directly.
 */
package com.garmerex.android.sqzctrl;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.MessageListener;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.NotifyQueue;

public class PositionBox extends PopupFragment implements SeekBar.OnSeekBarChangeListener, MessageListener {
	private final static String TAG = "PositionBox";

	private ServerManager _srvMngr;
	/**
	 * A null handle means not registered, which lets register and unregister be called repeatedly.
	 */
	private NotifyQueue _localListener, _mysbListener;
	private Handler _mHandler = new Handler();
	private View _positionBox;
	private ProgressBar _progressBar;
	/**
	 * Whichever bar onShow made visible; notify updates only this one.
	 */
	ProgressBar _visibleBar;
	private SeekBar _seekBar;
	TextView _currTime, _remTime;
	/**
	 * Time of the last seek sent, used for the 300 ms throttle.
	 */
	private long _lastPosChange = System.currentTimeMillis();
	/**
	 * Posted updates are dropped while this is true, between onPause and onResume.
	 */
	boolean _isPaused = false;
	
    private synchronized void registerListeners() {
    	if (_srvMngr == null) return;
		if (_localListener == null)
			_localListener = _srvMngr.addListener(0, 5, this, TAG);
		if (_mysbListener == null)
			_mysbListener = _srvMngr.addListener(1, 5, this, TAG);
    }
    
    private synchronized void unregisterListeners() {
    	if (_srvMngr == null) return;
		if (_localListener != null) {
			_srvMngr.removeListener(_localListener);
			_localListener = null;
		}

		if (_mysbListener != null) {
			_srvMngr.removeListener(_mysbListener);
			_mysbListener = null;
		}
    }
            
	protected int getAnimationId() {
		return R.anim.position_box;
	}

	// Handler for receiving state change events for current player
	public void notify(int cmd, String playerId, final Object value, SqueezeCmd connection) {
		SqueezeCmd curCon = _srvMngr.getCurrentConnection();
		// Updates for any player other than the current connection's current player are ignored.
		if (curCon == null || !playerId.equals(_srvMngr.getCurrentConnection().getCurrentPlayerId()))
			return;	

		long time = 0;
		// The duration comes in seconds and is turned into milliseconds, e.g. 245.6 s gives
		// 245600.
		final long duration = Math.round(PlaylistManager.getCurrDuration() * 1000);
		if (duration > 0) {
			time = ((Number)value).longValue();
			// Clamping keeps the remaining time from going negative.
			if (time > duration)
				time = duration;
			double msCurr = time, msRem = duration - time;

			// E.g. time 125400 of 245600: 5400 ms past the minute gives 5, so "2:05"; remaining
			// 120200 gives 200 ms past the minute, 0 s, so "-2:00".
			final long secCurr = (long)Math.floor(Math.round(msCurr % 60000) / 1000);
			String secCurrStr = String.valueOf(secCurr);
			if (secCurr < 10) secCurrStr = "0" + secCurrStr;
			final long secRem = (long)Math.floor(Math.round(msRem % 60000) / 1000);
			String secRemStr = String.valueOf(secRem);
			if (secRem < 10) secRemStr = "0" + secRemStr;
			final double minCurr = Math.floor(msCurr / 60000), minRem = Math.floor(msRem / 60000);

			final String currText = String.valueOf((int)minCurr) + ":" + secCurrStr;
			final String remText = "-" + (int)minRem + ":" + secRemStr;
			
			// The bar works in whole seconds, so the example above gives progress 125 of max 245.
			final int pos = Math.round(time / 1000), dur = Math.round(duration / 1000);
			
			_mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (_isPaused) return;
					_currTime.setText(currText);
					_remTime.setText(remText);
					if (_visibleBar.getMax() != dur) 
						_visibleBar.setMax(dur);
					_visibleBar.setProgress(pos);
				}
			});
		} else {
			// With no known duration, the labels and bar are cleared.
			_mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (_isPaused) return;
					_currTime.setText("");
					_remTime.setText("");
					_visibleBar.setProgress(0);
				}
			});
		}
	}
	
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already found _positionBox, and the animator exists after super; the
        // popup hides 2000 ms after release, or 2300 ms after a show.
        setTarget(_positionBox);
        setAutoHideTimeout(2000);
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.position_box_frag, container, false);
		_positionBox = view.findViewById(R.id.position_box);
		_seekBar = (SeekBar)view.findViewById(R.id.position_seekbar);
		_progressBar = (ProgressBar)view.findViewById(R.id.position_seekbar_fixed);
		_currTime = (TextView)view.findViewById(R.id.current_time);
		_remTime = (TextView)view.findViewById(R.id.remaining_time);
		_seekBar.setOnSeekBarChangeListener(this);
		return view;
	}
	
	public void onDestroy() {
        super.onDestroy();
        unregisterListeners();
	}

	@Override
	protected boolean onHide(boolean notify) {
        // Position updates stop as soon as a hide begins.
        unregisterListeners();
		return super.onHide(notify);
	}
	
    public void onPause() {
    	_isPaused = true;
    	super.onPause();
    }
    
	// Handler for tracking seekbar changes
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// No seek is sent without a connection or a known duration.
			double duration = PlaylistManager.getCurrDuration();
			SqueezeCmd curConn = _srvMngr.getCurrentConnection();
			if (curConn == null || duration <= 0) return;
			
			// At most one seek per 300 ms, e.g. moves 100, 250 and 420 ms after the last send only
			// send the one at 420.
			if ((System.currentTimeMillis() - _lastPosChange) > 300) {
				_lastPosChange = System.currentTimeMillis();
				// Progress is in seconds because the bar's max is the duration in seconds; the
				// server gets milliseconds.
				int newPos = progress * 1000;
				curConn.setTrackTime(newPos, null);
			}
		}
	}
	
    public void onResume() {
    	_isPaused = false;
    	super.onResume();
    }

	@Override
	protected boolean onShow() {
		SqueezeCmd curCon = _srvMngr.getCurrentConnection();
		if (curCon != null) {
			// Returning true with no current track vetoes showing the popup.
			if (!curCon.hasCurrentTrack()) return true;
			if (curCon.getCurrentPlayerStatus().canSeek) {
				_seekBar.setVisibility(View.VISIBLE);
				_progressBar.setVisibility(View.GONE);
				_visibleBar = _seekBar;
			} else {
				_seekBar.setVisibility(View.GONE);
				_progressBar.setVisibility(View.VISIBLE);
				_visibleBar = _progressBar;
			}
		}
		// Listeners are registered even without a connection.
		registerListeners();			
		return super.onShow();
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Backdating by 300 ms lets the first move of a drag send a seek at once.
		_lastPosChange = System.currentTimeMillis() - 300;
		stopAutoHide();
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// The drag ends on the bar's value, though the 300 ms throttle held its last move back.
		_lastPosChange = 0;
		onProgressChanged(seekBar, seekBar.getProgress(), true);
		// The hide countdown starts again from release.
		startAutoHide();
	}
	
	public void setService(ServerManager service) {
		_srvMngr = service;
	}
}
