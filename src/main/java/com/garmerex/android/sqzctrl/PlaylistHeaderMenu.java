/*
 * Header menu of type 2 that toggles the shared content header between off and the playlist state
 * through ContentHeaderMenu. It listens for the playlist header-menu return action. When its child
 * view is built from the playlist state, it broadcasts a playlist header-menu request and then
 * hands the work to the superclass.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

public class PlaylistHeaderMenu extends ContentHeaderMenu {
	public static final int TYPE = 2;

	@Override
	protected void buildFilter(IntentFilter _intentFilter) {
		_intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_HEADER_MENU_RETURN");
	}

	protected View getChildView(HeaderState prevState) {
		if (prevState == HeaderState.PLAYLIST) {
			Intent intent = new Intent("com.garmerex.android.sqzctrl.PLAYLIST_HEADER_MENU").addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU");
			mLbm.sendBroadcast(intent);
		}
		return super.getChildView(prevState);
	}

	public int getType() { return TYPE; }
	public boolean isValidState(HeaderState prevState) { return (prevState == HeaderState.OFF || prevState == HeaderState.PLAYLIST); }
	public void toggle() { super.toggle(HeaderState.PLAYLIST); }
}
