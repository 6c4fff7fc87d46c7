package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Popup holding a spinner plus at most one sub-menu view. The view for the current state is placed
 * after the container's first child.
 */
public abstract class HeaderMenu extends PopupFragment {
	public static final String EVENT_HEADER_MENU = "com.garmerex.android.sqzctrl.EVENT_HEADER_MENU";

	public static final String HEADER_MENU_CLOSE = "com.garmerex.android.sqzctrl.HEADER_MENU_CLOSE";
	public static final String HEADER_MENU_ITEM_CLICK = "com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK";
	public static final String HEADER_MENU_RETURN = "com.garmerex.android.sqzctrl.HEADER_MENU_RETURN";
	public static final String REQUEST_HEADER_MENU = "com.garmerex.android.sqzctrl.REQUEST_HEADER_MENU";

	public static final String PLAYLIST_HEADER_MENU = "com.garmerex.android.sqzctrl.PLAYLIST_HEADER_MENU";
	public static final String PLAYLIST_HEADER_MENU_RETURN = "com.garmerex.android.sqzctrl.PLAYLIST_HEADER_MENU_RETURN";
	
	public static final String NOWPLAYING_HEADER_MENU = "com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU";
	public static final String NOWPLAYING_HEADER_MENU_RETURN = "com.garmerex.android.sqzctrl.NOWPLAYING_HEADER_MENU_RETURN";

	private static final String TAG = "HeaderMenu";

	public enum HeaderState {
		/**
		 * Header menu is off
		 */
		OFF,
		/**
		 * Header menu is on home menu
		 */
		HOME,
		/**
		 * Header menu is on content menu
		 */
		CONTENT,
		/**
		 * Header menu is on the server playlist
		 */
		PLAYLIST,
		/**
		 * Header menu is on the now playing menu
		 */
		NOWPLAYING,
		/**
		 * Header menu is on the search menu
		 */
		SEARCH
	}

	/**
	 * Only show() changes this, so it keeps the last state after the menu hides.
	 */
	protected HeaderState state = HeaderState.OFF;
	/**
	 * Container the sub-menu views are added to
	 */
	private ViewGroup headerMenu;
	/**
	 * View used to display the spinner/progress icon
	 */
	View spinnerView;
	private Runnable showSpinner = new Runnable() {
		public void run() {
			spinnerView.setVisibility(View.VISIBLE);
		}
	};
	private Runnable hideSpinner = new Runnable() {
		public void run() {
			spinnerView.setVisibility(View.GONE);
		}
	};

	@Override
	protected int getAnimationId() {
		return R.anim.menu_animation;
	};

	/**
	 * Create and inflate the child view for the given state
	 */
	protected abstract View getChildView(HeaderState state);

	public HeaderState getState() {
		return state;
	}
	public abstract int getType();

	/**
	 * Hides with zero duration, skipping the animation.
	 */
	public void hideImmediate(boolean sendIntent) {
		super.hide(0, sendIntent);
	}

	/**
	 * If the header menu specifies any valid states in addition to OFF, they
	 * should be checked in overriding versions of this function.
	 */
	public boolean isValidState(HeaderState inState) {
		return inState == HeaderState.OFF;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	// headerMenu comes from onCreateView, which runs before this method.
    	setTarget(headerMenu);
    	mDuration = 100;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        headerMenu = (ViewGroup) inflater.inflate(R.layout.header_menu, container, false);
        spinnerView = headerMenu.findViewById(R.id.header_menu_progress);
        return headerMenu;
	}

	@Override
	protected boolean onDisconnect() {
		return true;
	}

	@Override
	protected boolean onHide(boolean sendIntent) {
		// Spinner, reset and close intent run only when the menu was visible, so hiding twice
		// sends one close.
		if (isVisible())
		{
			showSpinner(false);
			reset();
			if (sendIntent) {
	    		mLbm.sendBroadcast(new Intent(HEADER_MENU_CLOSE).addCategory(EVENT_HEADER_MENU).putExtra("type", getType()));
			}
		}
		return super.onHide(sendIntent);
	}

	/**
	 * Resets the menu state without hiding the menu.
	 */
	protected abstract void reset();

	/**
	 * Attempt to show a menu at the given {@link HeaderState}
	 */
	public void show(HeaderState inState)
	{
		// OFF is never shown, and a visible menu is not switched; toggle() hides it instead. The
		// state is set before getChildView so subclasses see it.
		if (inState != HeaderState.OFF && !isVisible())
		{
			state = inState;
			View child = getChildView(inState);
			if (child != null)
			{
				// Index 1 holds the previous sub-menu; removing it keeps at most one.
				if (headerMenu.getChildCount() > 1) {
					headerMenu.removeViewAt(1);
				}
				headerMenu.addView(child);
				super.show();
			}
		}
	}

	protected void showSpinner(boolean enable)
	{
		// Cancels a pending show, so enabling then quickly disabling never makes the spinner
		// appear.
		spinnerView.removeCallbacks(showSpinner);
		if (enable)
		{
			// The spinner appears only if the wait lasts at least 500 ms.
			spinnerView.postDelayed(showSpinner, 500);
		}
		else
		{
			spinnerView.post(hideSpinner);
		}
	}

	public void toggle(HeaderState inState)
	{
		if (!isVisible())
		{
			show(inState);
		}
		else
		{
			hide();
		}
	}
}
