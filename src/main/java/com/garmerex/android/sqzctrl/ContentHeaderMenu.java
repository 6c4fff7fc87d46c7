/*
 * Header menu for the CONTENT state. It asks for menu items by local broadcast, shows a spinner
 * until a reply arrives, and fills an OptionsMenuHelper list from that reply. The helper is
 * created in onCreateView and initialised in onActivityCreated, and the receiver listens only
 * between onStart and onStop. Each reply carries a list, actions and a callbackId. That id is kept
 * and added as a category to the click broadcast, so the click reaches the fragment that supplied
 * the menu.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentHeaderMenu extends HeaderMenu implements AdapterView.OnItemClickListener {
	private static final String	TAG	= "ContentHeaderMenu";

	public static final int		TYPE	= 1;

	private IntentFilter		_intentFilter;

	/**
	 * Created in onCreateView, so it is null before the view exists.
	 */
	OptionsMenuHelper			_contentHeaderMenu;

	String						_currentCallbackId;

	@Override
	protected View getChildView(HeaderState state) {
		// A request is sent only for CONTENT; for other states the list is just cleared and the
		// spinner shown.
		if (state == HeaderState.CONTENT) {
			mLbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.REQUEST_HEADER_MENU")
					.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU"));
		}
		_contentHeaderMenu.clear();
		showSpinner(true);
		return _contentHeaderMenu.getLayout();
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public boolean isValidState(HeaderState state) {
		if (state == HeaderState.CONTENT) {
			return true;
		}
		return super.isValidState(state);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_contentHeaderMenu.init(getActivity(), this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// create intent filters
		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU");
		// Subclasses can add actions through buildFilter before onStart registers the receiver.
		buildFilter(_intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		_contentHeaderMenu = new OptionsMenuHelper(inflater, layout, false);
		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item and actions are read before hide().
		HashMap item = _contentHeaderMenu.getItem(position);
		HashMap actions = _contentHeaderMenu.getActions();
		hide();
		// _currentCallbackId comes from the latest reply.
		mLbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK")
				.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU")
				.addCategory(_currentCallbackId).putExtra("item", item)
				.putExtra("actions", actions));
	}

	@Override
	public void onStart() {
		super.onStart();

		mLbm.registerReceiver(EventReceiver, _intentFilter);

	}

	@Override
	public void onStop() {
		super.onStop();

		mLbm.unregisterReceiver(EventReceiver);
	}

	@Override
	protected void reset() {
	}

	/**
	 * Overridable hook; this version listens only for HEADER_MENU_RETURN.
	 */
	protected void buildFilter(IntentFilter filter) {
		filter.addAction("com.garmerex.android.sqzctrl.HEADER_MENU_RETURN");
	}

	private BroadcastReceiver	EventReceiver	= new BroadcastReceiver() {
													@SuppressWarnings("unchecked")
													@Override
													public void onReceive(Context ctx, Intent intent) {
														// The spinner is hidden on every reply, even one
														// without a list.
														showSpinner(false);
														ArrayList list = (ArrayList) intent
																.getSerializableExtra("list");
														HashMap actions = (HashMap) intent
																.getSerializableExtra("actions");
														_currentCallbackId = intent
																.getStringExtra("callbackId");
														if (list != null) {
															DisplayMetrics dimens = getResources()
																	.getDisplayMetrics();
															// Usable height in dp minus 150; for example, 1920
															// px at density 3 gives 640 dp, then 490.
															int dp_height = (int) (dimens.heightPixels / dimens.density);
															dp_height -= 150;
															_contentHeaderMenu.fillList(list,
																	dp_height, actions);
														}
													}
												};
}
