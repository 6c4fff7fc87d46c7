/*
 * Wraps a ServerOptionsHelper in a popup. The helper is built over the inflated box in
 * onActivityCreated and bound to the service between onStart and onStop, where it is also
 * registered for the broadcasts in _intentFilter. onShow and onHide drive it: showing refreshes
 * the switches, starts discovery and lists the servers, and hiding stops discovery. toggle()
 * switches between the two.
 */
package com.garmerex.android.sqzctrl;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tablet popup with the server options that the phone shows in its home header menu. Discovery
 * runs while it is shown.
 */
public class ServerOptionsFragment extends PopupFragment {
	private View _serverOptions;
	private ServerOptionsHelper _helper;
	private IntentFilter _intentFilter;

	@Override
	protected int getAnimationId() {
		return R.animator.popup;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helper needs the view from onCreateView, and onStart follows this callback, so the
		// helper exists before it binds.
		_helper = new ServerOptionsHelper(getActivity(), _serverOptions);
		// The box is the whole view, so isVisible() tells whether the popup is shown.
		_serverOptions.setVisibility(View.GONE);
		setTarget(_serverOptions);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.DISCOVERY_SUCCESS");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_serverOptions = inflater.inflate(R.layout.server_options_box, container, false);
		return _serverOptions;
	}

	@Override
	protected boolean onHide(boolean notify) {
		// Discovery is stopped only if the popup is shown, because onShow is where it was started.
		if (isVisible())
			_helper.stopDiscovery();
		return super.onHide(notify);
	}

	@Override
	protected boolean onShow() {
		_helper.updateButtons();
		// Does nothing until the service is bound; fillServerList still lists the servers already
		// known.
		_helper.startDiscovery();
		_helper.fillServerList();
		return super.onShow();
	}

	@Override
	public void onStart() {
		super.onStart();
		_helper.bindService();
		mLbm.registerReceiver(_helper, _intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		_helper.unbindService();
		mLbm.unregisterReceiver(_helper);
	}

	public void toggle() {
		if (isVisible())
			hide();
		else
			show();
	}
}
