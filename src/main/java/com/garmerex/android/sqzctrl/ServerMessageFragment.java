/*
 * Shows a sliding popup with the lines and optional cover art of each SERVER_MESSAGE broadcast
 * that arrives through mLbm. onCreateView inflates the box and finds its three views.
 * onActivityCreated hides the box and hands it to the popup base as its target, with an auto-hide
 * of 3000 ms. The receiver is registered only between onResume and onPause; it fills the views and
 * then calls show().
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Tablet popup for the server's display messages, which ToastProvider forwards as SERVER_MESSAGE
 * ("messages" lines, optional "coverArt" resource id or url) instead of showing a toast. It hides
 * itself after a few seconds.
 */
public class ServerMessageFragment extends PopupFragment {
	private View _messageBox;
	private TextView _textTop, _textBottom;
	private ImageView _coverArt;
	private IntentFilter _intentFilter;

	private BroadcastReceiver _messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String[] messages = intent.getStringArrayExtra("messages");
			// A broadcast with no lines is ignored, and a popup already on screen keeps its old
			// text.
			if (messages == null || messages.length == 0)
				return;
			// The first line on top, any others below it.
			_textTop.setText(messages[0]);
			// Lines after the first are joined with newlines, so {a, b, c} puts b and c on two
			// rows below a; with one line, copyOfRange(messages, 1, 1) passes an empty array.
			_textBottom.setText(Utils.join(Arrays.copyOfRange(messages, 1, messages.length), "\n"));
			Object art = intent.getExtras().get("coverArt");
			// The image is GONE when there is no art, so a picture left from an earlier message is
			// not shown.
			_coverArt.setVisibility(art == null ? View.GONE : View.VISIBLE);
			// A Number is used as a drawable resource id; any other non-null value is cast to
			// String and loaded by the shared image loader.
			if (art instanceof Number)
				_coverArt.setImageResource(((Number) art).intValue());
			else if (art != null)
				SqueezeControl.imageLoader.displayImage((String) art, _coverArt, SqueezeControl.artworkIconOptions);
			show();
		}
	};

	@Override
	protected int getAnimationId() {
		return R.animator.slide;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_messageBox.setVisibility(View.GONE);
		setTarget(_messageBox);
		setAutoHideTimeout(3000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_MESSAGE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_messageBox = inflater.inflate(R.layout.tablet_server_message, container, false);
		_textTop = (TextView) _messageBox.findViewById(R.id.text_top);
		_textBottom = (TextView) _messageBox.findViewById(R.id.text_bottom);
		_coverArt = (ImageView) _messageBox.findViewById(R.id.cover_art);
		return _messageBox;
	}

	@Override
	public void onPause() {
		mLbm.unregisterReceiver(_messageReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so messages that arrive while the fragment is paused
		// raise no popup.
		mLbm.registerReceiver(_messageReceiver, _intentFilter);
	}
}
