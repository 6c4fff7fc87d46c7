/*
 * Extends the content header menu with home, search, playlist and now-playing panels. It picks the
 * child view for each state and sends a local broadcast when the playlist or now-playing panel
 * opens. The lifecycle order matters: onCreate builds the server-event filter, onCreateView
 * inflates the home layout and the search helper, onActivityCreated wraps the home layout in a
 * server-options helper, and onStart binds that helper and registers it as a receiver, which
 * onStop undoes. Search result counts arrive through the SearchResults methods and are passed
 * straight to the search helper.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FullHeaderMenu extends ContentHeaderMenu implements SearchResults {
	private static final String TAG = "FullHeaderMenu";

    protected ServerManager _mService;
	protected boolean _mBound;
	private IntentFilter intentFilter;

	private LinearLayout homeHeaderMenu;
	private ServerOptionsHelper serverOptionsHelper;
	private SearchMenuHelper searchMenu;

	/**
	 * Adds the return actions of the playlist and now-playing panels to the actions the parent
	 * already listens for.
	 */
	@Override
	protected void buildFilter(IntentFilter filter) {
		super.buildFilter(filter);

		filter.addAction(HeaderMenu.NOWPLAYING_HEADER_MENU_RETURN);
		filter.addAction(HeaderMenu.PLAYLIST_HEADER_MENU_RETURN);
	}

	@Override
	protected View getChildView(HeaderState nextState) {
		View nextMenu = null;
		switch (nextState)
		{
		case SEARCH:
			// Returns null unless connected with a non-negative server type; show() then adds no
			// view and the menu stays hidden.
			if (serverOptionsHelper.isConnected()) {
				int serverType = serverOptionsHelper.getServerType();
				if (serverType >= 0)
				{
					DisplayMetrics dm = getResources().getDisplayMetrics();
					// Height limit in density-independent units, for example 800 px at density 2.0
					// gives 800 / 2.0 - 130 = 270.
					int viewBottom = (int)((float)dm.heightPixels / dm.density - 130.0F);
					searchMenu.setMaxHeight(viewBottom);
					nextMenu = searchMenu.getLayout();
					// The search layout is returned for either server type, but its content is
					// only made visible for a local server.
					if (serverType == ServerManager.LOCAL_SERVER)
					{
						searchMenu.setVisibility(View.VISIBLE);
					}
					else
					{
						searchMenu.setVisibility(View.GONE);
					}
				}
			}
			break;
		case HOME:
			nextMenu = homeHeaderMenu;
			// Opening home refreshes the buttons, starts discovery and fills the server list;
			// reset() stops discovery again when the menu hides.
			serverOptionsHelper.updateButtons();
    		serverOptionsHelper.startDiscovery();
    		serverOptionsHelper.fillServerList();
			break;
		case NOWPLAYING:
    		mLbm.sendBroadcast(new Intent(HeaderMenu.NOWPLAYING_HEADER_MENU).addCategory(HeaderMenu.EVENT_HEADER_MENU));
			nextMenu = super.getChildView(nextState);
			break;
		// Sends the playlist broadcast, then falls through so the parent builds the view as it
		// does for CONTENT.
		case PLAYLIST:
    		mLbm.sendBroadcast(new Intent(HeaderMenu.PLAYLIST_HEADER_MENU).addCategory(HeaderMenu.EVENT_HEADER_MENU));
			// fall through
		case CONTENT:
			nextMenu = super.getChildView(nextState);
			break;
		default:
			break;
		}
		return nextMenu;
	}

	@Override
	public boolean isResultsVisible() {
		return (state == HeaderState.SEARCH) && isVisible();
	}

	@Override
	public boolean isValidState(HeaderState headerState) {
		if (headerState == null)
			return false;

		switch (headerState)
		{
		case SEARCH:
		case HOME:
		case PLAYLIST:
		case NOWPLAYING:
			return true;
		default:
			return super.isValidState(headerState);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Relies on homeHeaderMenu, which onCreateView has already inflated before this callback
        // runs.
        serverOptionsHelper = new ServerOptionsHelper(getActivity(), homeHeaderMenu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intentFilter = new IntentFilter();
		intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		intentFilter.addAction("com.garmerex.android.sqzctrl.DISCOVERY_SUCCESS");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup base = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		homeHeaderMenu = (LinearLayout) inflater.inflate(R.layout.home_header_menu, base, false);
		searchMenu = new SearchMenuHelper(inflater, base, false);

        return base;
	}

	@Override
	public void onStart() {
        super.onStart();
        serverOptionsHelper.bindService();
        // The helper itself receives the disconnect and discovery events selected by the filter
        // built in onCreate.
        mLbm.registerReceiver(serverOptionsHelper, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();

		serverOptionsHelper.unbindService();
		mLbm.unregisterReceiver(serverOptionsHelper);
	}

	@Override
	protected void reset() {
		// HOME and SEARCH are cleared here without calling the parent reset; all other states use
		// the parent's reset.
		switch (state)
		{
		case HOME:
            serverOptionsHelper.stopDiscovery();
            break;
		case SEARCH:
			// Writes -1 to each local count and to the radio count when the search panel closes.
			searchMenu.setLocalSearchResults(-1, -1, -1, -1);
			searchMenu.setRadioSearchResult(-1);
            break;
		default:
			super.reset();
		}
	}

	@Override
	public void setLocalSearchResults(int tracks, int albums, int artists,
			int genres) {
		searchMenu.setLocalSearchResults(tracks, albums, artists, genres);
	}

	@Override
	public void setRadioSearchResult(int radios) {
		searchMenu.setRadioSearchResult(radios);
		
	}

	@Override
	public void setResultsVisibility(boolean visible) {
		// Showing only takes effect while the menu is hidden, because show() ignores calls when it
		// is already visible.
		if (visible)
		{
			show(HeaderState.SEARCH);
		}
		else
		{
			hide();
		}
	}
}
