/*
 * A popup fragment shows a volume slider with its numeric value, reflects volume updates pushed
 * through a server manager, and sends the user's slider moves back as volume commands. setService
 * must supply the manager before the popup shows, because listeners are registered on show and
 * removed on hide or destroy. Incoming values are stored in _currVol and applied to the views by
 * posting a runnable to the slider. Drags send at most one command per 300 ms, and the start and
 * end of a drag reset that throttle so the first and last positions get through.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.MessageListener;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.NotifyQueue;

public class VolumeBox extends PopupFragment implements SeekBar.OnSeekBarChangeListener, MessageListener {
	private static final String TAG = "VolumeBox";
	SeekBar _volBar;
	TextView _volText;
	/**
	 * Last pushed volume, never below 0, read by _volUpdate when it runs.
	 */
	int _currVol = 0;
	private ServerManager _srvMngr = null;
	private View _volBox;
	private SharedPreferences _privData;
	private NotifyQueue _localListener, _mysbListener;
	
	private Runnable _volUpdate = new Runnable() {
		@Override
		public void run() {	
			if (_volBar != null)
				_volBar.setProgress(_currVol);
			if (_volText != null)
				_volText.setText(Integer.toString(_currVol));
		}
	};
	
	/**
	 * Each listener is added at most once, so repeated shows do not duplicate registrations;
	 * nothing happens until setService has given a manager.
	 */
	private synchronized void registerListeners() {
		if (_srvMngr != null) {
			if (_localListener == null) {
				_localListener = _srvMngr.addListener(0, 6, this, TAG);
			}			
			if (_mysbListener == null) {
				_mysbListener = _srvMngr.addListener(1, 6, this, TAG);
			}
		}
	}
	
	/**
	 * The references are cleared so that the next show registers afresh.
	 */
	private synchronized void unregisterListeners() {
		if (_srvMngr != null) {
			if (_localListener != null) {
				_srvMngr.removeListener(_localListener);
				_localListener = null;
			}
			if (_mysbListener != null) {
				_srvMngr.removeListener(_mysbListener);
				_mysbListener = null;
			}
		}
	}
	
	@Override
	protected int getAnimationId() {	
		return _privData.getBoolean("tabletMode", false) ?
				2130968579 : 2130968578;
	}
	
	@Override
	public void notify(int notifyAction, String notifyType, Object object, SqueezeCmd command) {
		if (object instanceof Number) {
			// Dropping any pending update leaves one queued, so a burst such as 40 then 42 before
			// it runs shows only 42.
			_volBar.removeCallbacks(_volUpdate);
			_currVol = ((Number)object).intValue();
			if (_currVol < 0)
				_currVol = 0;
			_volBar.post(_volUpdate);	
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTarget(_volBox);
		setAutoHideTimeout(2000);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences must be loaded before onCreateView and getAnimationId read tabletMode.
		_privData = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
		View view;
		if (_privData.getBoolean("tabletMode", false))
			view = inflater.inflate(2130903122, container, false);
		else //Phone
			view = inflater.inflate(2130903124, container, false);
		_volBox = view.findViewById(R.id.vol_box);
		_volBar = (SeekBar)view.findViewById(R.id.seekBar_volume);
		_volText = (TextView)view.findViewById(R.id.text_volume);
		_volBar.setOnSeekBarChangeListener(this);	
	    return view;
	}
	
	@Override
	public void onDestroy() {
		unregisterListeners();
		super.onDestroy();
	}
	
	@Override
	protected boolean onHide(boolean animate) {
		unregisterListeners();
		return super.onHide(animate);
	}
	
	@Override
	public void onPause() {
		// A queued update is not applied while paused.
		_volBar.removeCallbacks(_volUpdate);
		super.onPause();
	}
	
	private long _lastVolChange = System.currentTimeMillis();
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			_volText.setText(Integer.toString(progress));
			// The text follows every move, but a command goes out at most once per 300 ms; moves
			// at 0, 100 and 350 ms after the last send send only the one at 350.
			if (_srvMngr != null && (System.currentTimeMillis() - _lastVolChange) > 300) {
				_lastVolChange = System.currentTimeMillis();
				SqueezeCmd conn = _srvMngr.getCurrentConnection();
				if (conn != null)
					conn.setVolume(progress, null, true);
			}
		}
	}

	@Override
	protected boolean onShow() {
		registerListeners();
		return super.onShow();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Back-dating by 300 ms lets the first move at least one millisecond later pass the strict
		// greater-than check.
		_lastVolChange = System.currentTimeMillis() - 300;
		// The popup cannot auto-hide during a drag; startAutoHide restarts it when the touch ends.
		stopAutoHide();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The drag ends on the slider's value, though the 300 ms throttle held its last move back.
		_lastVolChange = 0;
		onProgressChanged(seekBar, seekBar.getProgress(), true);
		startAutoHide();		
	}
	
	public void setService(ServerManager service) {
		_srvMngr = service;
	}
}
