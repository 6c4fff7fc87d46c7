package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.HeaderMenu.HeaderState;
import com.garmerex.android.sqzctrl.dialog.BackgroundSelector;
import com.garmerex.android.sqzctrl.dialog.ImageViewerDialog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LayoutHelper implements FragmentManager.OnBackStackChangedListener {
	private static final String	TAG = "LayoutHelper";
	public static final int		FULL_VIEW = 0, PLAYER_VIEW = 1, JUKEBOX_VIEW = 2;
	private static final int	MAIN_PANEL = 0, NOW_PLAYING_PANEL = 1, PLAYLIST_PANEL = 2;
	/**
	 * These are bit flags in the "saveViewMode" preference and default to DOCK_SAVE only. With a
	 * mask of 3 (both bits) and the device both docked and plugged in, the docked key wins.
	 */
	private static final int	DOCK_SAVE = 1, CHARGE_SAVE = 2;
	
	Resources	_res;
	SharedPreferences	_privData, _appPrefs;
	Activity	_actv;
	private LayoutInflater			_inflater;
	LocalBroadcastManager			_lbm;
	private FragmentManager			_fragMngr;
	private SearchBoxHelper			_searchBoxHelper;
	
	private HeaderState				_headerState;
	HeaderState						_mainHeaderState;
	private ServerOptionsFragment	_serverOptionsFragment;
	private PlaylistHeaderMenu		_playlistHeaderMenu;
	private PlayerMenu				_playerMenu;
	private PositionBox				_positionBox;
	private VolumeBox				_volumeBox;
	private JukeboxHeaderControls	_jukeboxHeaderControls;
	ConcurrentLinkedQueue			_pausedQueue = new ConcurrentLinkedQueue();
	private EditText			_searchQueryText;
	private ObjectAnimator		_showSearchAnim;
	
	private SlidePanelHandler	_slidePanelHandler = null;
	private SlidingLinearLayout	_psh = null;
	int				_phonePanelPosition = MAIN_PANEL;
	
	private int		_currViewType = FULL_VIEW;
	private boolean			_initialTabletMode = false;
	String				_currTitle;
	
	boolean				_isPaused;

	private HeaderMenu	_headerMenu;
	private View		_headerArrow;
	TextView	_titleView;
	View		_scrim, _leftScrim, _middleScrim, _spinnerView;
	private View	_footerControls;
	
	/**
	 * Registered only between onResume and onPause. It acts only in phone mode while the Now
	 * Playing panel shows, and it builds the title from the zero-based current index. For example,
	 * index 4 of 10 gives "Now Playing 5/10"; an empty playlist gives just the label.
	 */
	private BroadcastReceiver		_playlistStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c,  Intent i) {
			if (!_privData.getBoolean("tabletMode", false) && (_phonePanelPosition == NOW_PLAYING_PANEL)) {
				String	title;
				enableHeaderMenu(PlaylistManager.havePlaylist(), HeaderMenu.HeaderState.NOWPLAYING, false);
				if (_titleView != null) {
					title = _res.getString(R.string.now_playing);
					if (PlaylistManager.getCount() > 0) {
						title += (" " + (PlaylistManager.getCurrIndex() + 1) + "/" + PlaylistManager.getCount());
					}
					_titleView.setText(title);
				}
			}
		}
	};

	/**
	 * While paused, the visibility change is queued instead of applied and runs in onResume in
	 * arrival order.
	 */
	private Runnable			_showSpinner = new Runnable() {
		@Override public void run() { if (!_isPaused) { if (_spinnerView != null) { _spinnerView.setVisibility(View.VISIBLE); } } else { _pausedQueue.add(new Runnable() { @Override public void run() { if (_spinnerView != null) { _spinnerView.setVisibility(View.VISIBLE); } } }); } }
	};
	
	private Runnable			_hideSpinner = new Runnable() {
		@Override public void run() { if (!_isPaused) { if (_spinnerView != null) { _spinnerView.setVisibility(View.GONE); } } else { _pausedQueue.add(new Runnable() { @Override public void run() { if (_spinnerView != null) { _spinnerView.setVisibility(View.GONE); } } }); } }
	};
	
	/**
	 * Constructor. Save state referenced objects, initialize data, and set up layout.
	 * 
	 * @param  actv Activity to hook into.
	 * @param  lbm LocalBroadcastManager instance.
	 * @param  fragMngr Activity's FragmentManager.
	 * @param  searchBoxHelper Holder object for the search box.
	 * @param  appPrefs Application's SharedPreferences.
	 * @param  privData Application's private storage SharedPreferences.
	 * @param  savedInstanceState Bundle from Activity's onCreate(). 
	 */
	LayoutHelper(final Activity actv, final LocalBroadcastManager lbm, FragmentManager fragMngr, SearchBoxHelper searchBoxHelper, SharedPreferences appPrefs, SharedPreferences privData, Bundle savedInstanceState) {
		boolean		rearrange = false;
		
		_actv = actv;
		_inflater = actv.getLayoutInflater();
		_lbm = lbm;
		_fragMngr = fragMngr;
		_searchBoxHelper = searchBoxHelper;
		_appPrefs = appPrefs;
		_privData = privData;
		_res = actv.getResources();
		_initialTabletMode = _privData.getBoolean("tabletMode", false);
		_currViewType = fetchViewType(_actv, _appPrefs);
		
		if (savedInstanceState != null) {
			_phonePanelPosition = savedInstanceState.getInt("phonePanelPosition", MAIN_PANEL);
			// A layout rearrange is needed when tablet mode differs from the saved state or the
			// view type changed. A missing key defaults to the current value, so it counts as no
			// change.
			rearrange = (_initialTabletMode ^ savedInstanceState.getBoolean("prevTabletMode", _initialTabletMode));
			rearrange |= _currViewType != savedInstanceState.getInt("currViewType", _currViewType);
		}
		
		setupLayout(rearrange);
	}

	/**
	 * Creates and adds the specified view to the screen.
	 * 
	 * @param  type View type to open.
	 */
	private void	addView(int type) {
		addView(type, _fragMngr.beginTransaction());
		
	}

	/**
	 * Creates and adds the specified view to the screen.
	 * 
	 * @param  type View type to open.
	 * @param  trans FragmentTransaction instance to batch fragment changes.
	 */
	private void	addView(int type, FragmentTransaction trans) {
		View	popupSpacer;
		ViewGroup	panel = (ViewGroup)findViewById(R.id.panel);
		// The view is built only into an empty panel and does nothing otherwise, so removeView
		// must clear the panel before a different type is added.
		if (panel.getChildCount() <= 0) {
			// The margin is in dp and ends up as the player menu shade's left margin. It keeps 146
			// only if type matches no case.
			int		margin = 146;
			
			popupSpacer = findViewById(R.id.popup_spacer_top);
			ViewGroup.MarginLayoutParams	statBoxParams = null;
			if (popupSpacer != null) {
				statBoxParams = (ViewGroup.MarginLayoutParams)popupSpacer.getLayoutParams();
			}
			switch (type) {
			case FULL_VIEW:
				// Top margins are dp scaled by pixel density and truncated by the int cast; at
				// density 1.5, 47 dp becomes 70 px.
				if (statBoxParams != null) {
					statBoxParams.topMargin = (int)(47.0f * SqueezeControl.pixelDensity);
				}
				_inflater.inflate(R.layout.panel, panel);
				switch (_res.getConfiguration().orientation) {
				case Configuration.ORIENTATION_LANDSCAPE: _slidePanelHandler = new SPHLand(); break;
				case Configuration.ORIENTATION_PORTRAIT: _slidePanelHandler = new SPHPort(); break;
				}
				_slidePanelHandler.init(_actv);
				_headerArrow = findViewById(R.id.header_arrow);
				_leftScrim = findViewById(R.id.left_scrim);
				// A fade-in starts from alpha 0, so the scrim becomes visible at the start. A
				// fade-out ends at alpha 0, so it is removed from layout at the end. The listener
				// keeps its own reference to this scrim view.
				_leftScrim.animate().setListener(new AnimatorListenerAdapter() {
					private View	_scrim = _leftScrim;
					@Override public void onAnimationEnd(Animator animation) { if (_scrim.getAlpha() == 0.0f) { _scrim.setVisibility(View.GONE); } }
					@Override public void onAnimationStart(Animator animation) { if (_scrim.getAlpha() == 0.0f) { _scrim.setVisibility(View.VISIBLE); } }
				});
				_middleScrim = findViewById(R.id.middle_scrim);
				_middleScrim.animate().setListener(new AnimatorListenerAdapter() {
					private View	_scrim = _middleScrim;
					@Override public void onAnimationEnd(Animator animation) { if (_scrim.getAlpha() == 0.0f) { _scrim.setVisibility(View.GONE); } }
					@Override public void onAnimationStart(Animator animation) { if (_scrim.getAlpha() == 0.0f) { _scrim.setVisibility(View.VISIBLE); } }
				});
				_titleView = (TextView)findViewById(R.id.title);
				_titleView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick(); } });
				findViewById(R.id.playlist_menu_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handlePlaylistHeaderClick(); } });
				// If any fragment cannot be instantiated, the activity is finished; the
				// transaction is still committed below.
				try {
					findOrAddFragment(_fragMngr, trans, R.id.footer, "footer", FooterControls.class, null);
					_headerMenu = (HeaderMenu)findOrAddFragment(_fragMngr, trans, R.id.head_menu, "header_menu", ContentHeaderMenu.class, null);
					_playlistHeaderMenu = (PlaylistHeaderMenu)findOrAddFragment(_fragMngr, trans, R.id.play_menu, "playlist_menu", PlaylistHeaderMenu.class, null);
					findOrAddFragment(_fragMngr, trans, R.id.playlist_pane, "playlist", PlaylistFragment.class, null);
					_slidePanelHandler.setListener((SlidePanelHandler.OnSlideListener)findOrAddFragment(_fragMngr, trans, R.id.now_playing_pane, "now_playing", NowPlayingFragment.class, null));
				}
				catch (Exception e) {
					Log.e(TAG, "Error adding fragments", e);
					_actv.finish();
				}
				// The home menu is pushed only when no fragment tagged "home" exists, for example
				// after restoration. It is not added to the back stack, so back cannot remove it.
				if (_fragMngr.findFragmentByTag("home") == null) {
					pushMenu(trans, "home", false);
				}
				margin = 104;
				break;
			case PLAYER_VIEW:
				// The back stack is popped synchronously, so any menus pushed in the full view are
				// gone before this layout is built.
				_fragMngr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (statBoxParams != null) {
					statBoxParams.topMargin = (int)(-3.0f * SqueezeControl.pixelDensity);
				}
				_inflater.inflate(R.layout.player_view, panel);
				try {
					findOrAddFragment(_fragMngr, trans, R.id.footer, "footer", SimpleFooterControls.class, null);
					findOrAddFragment(_fragMngr, trans, R.id.player_view_pane, "player_view", PlayerViewFragment.class, null);
				}
				catch (Exception e) {
					Log.e(TAG, "Error adding fragments", e);
					_actv.finish();
				}
				margin = 158;
				break;
			case JUKEBOX_VIEW:
				_fragMngr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (statBoxParams != null) {
					statBoxParams.topMargin = (int)(47.0f * SqueezeControl.pixelDensity);
				}
				_inflater.inflate(R.layout.grid_view, panel);
				_titleView = (TextView)findViewById(R.id.title);
				_jukeboxHeaderControls = new JukeboxHeaderControls(this);
				ImageButton	jumpButton = (ImageButton)findViewById(R.id.albumgrid_jump);
				jumpButton.setOnClickListener(_jukeboxHeaderControls);
				jumpButton.setImageLevel(_appPrefs.getInt("jukeboxGridOrientation", 0));
				jumpButton = (ImageButton)findViewById(R.id.albumgrid_info);
				jumpButton.setOnClickListener(_jukeboxHeaderControls);
				jumpButton.setImageLevel(_appPrefs.getInt("jukeboxAlbumInfoType", 0));
				ImageButton	sizeButton = (ImageButton)findViewById(R.id.albumgrid_size);
				sizeButton.setOnClickListener(_jukeboxHeaderControls);
				sizeButton.setImageLevel(_appPrefs.getInt("jukeboxAlbumTileSize", 0));
				ImageButton	sortButton = (ImageButton)findViewById(R.id.albumgrid_sort);
				sortButton.setOnClickListener(_jukeboxHeaderControls);
				sortButton.setImageLevel(_appPrefs.getInt("jukeboxAlbumSort", 0));
				ImageButton	showMenuButton = (ImageButton)findViewById(R.id.albumgrid_menu_toggle);
				showMenuButton.setOnClickListener(_jukeboxHeaderControls);
				IntentFilter	filter = new IntentFilter("com.garmerex.android.sqzctrl.AlbumGridFragment.TILE_SIZE_CHANGED");
				filter.addAction("com.garmerex.android.sqzctrl.AlbumGridFragment.SORT_CHANGED");
				filter.addAction("com.garmerex.android.sqzctrl.AlbumGridFragment.GRID_ORIENTATION_CHANGED");
				filter.addAction("com.garmerex.android.sqzctrl.AlbumGridFragment.ALBUM_INFO_TYPE_CHANGED");
				_lbm.registerReceiver(_jukeboxHeaderControls, filter);
				try {
					findOrAddFragment(_fragMngr, trans, R.id.footer, "footer", SimpleFooterControls.class, null);
					findOrAddFragment(_fragMngr, trans, R.id.album_grid_pane, "album_grid", AlbumGridFragment.class, null);
					findOrAddFragment(_fragMngr, trans, R.id.now_playing_pane, "now_playing", NowPlayingCoverFragment.class, null);
					Bundle	args = new Bundle();
					args.putBoolean("NO_MENU", true);
					findOrAddFragment(_fragMngr, trans, R.id.playlist_pane, "playlist", PlaylistFragment.class, args);
				}
				catch (Exception e) {
					Log.e(TAG, "Error adding fragments", e);
					_actv.finish();
				}
				margin = 158;
				break;
			}
			trans.commit();
			if (statBoxParams != null) {
				popupSpacer.setLayoutParams(statBoxParams);
				popupSpacer.requestLayout();
			}
			_spinnerView = findViewById(R.id.spinner);
			// Every layout is expected to contain an already created fragment in player_menu_pane,
			// since its view is used without a null check.
			View	playMenuShade = _fragMngr.findFragmentById(R.id.player_menu_pane).getView();
			ViewGroup.MarginLayoutParams		playMenuParams = (ViewGroup.MarginLayoutParams)playMenuShade.getLayoutParams();
			// At density 2.0, the full view's 104 dp gives a left margin of 208 px.
			playMenuParams.leftMargin = (int)(SqueezeControl.pixelDensity * margin);
			playMenuShade.setLayoutParams(playMenuParams);
			saveViewType(_actv, _appPrefs, type);
			_footerControls = findViewById(R.id.footer);
			// The onboarding overlay stays shown until the boolean preference named by the view's
			// tag is true.
			View	helper = findViewById(R.id.onboarding_view);
			if (helper != null) {
				String	tag = (String)helper.getTag();
				if (!_appPrefs.getBoolean(tag, false)) {
					helper.setVisibility(View.VISIBLE);
					View	helperBackground = findViewById(R.id.onboarding_background);
					if (helperBackground != null) {
						helperBackground.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Utility function to show/hide header arrow based on current UI state.
	 * 
	 * @param  enable Indicates if header menu should be enabled.
	 * @param  state Desired HeaderState.
	 * @param  saveState Indicates if the main header state should be updated.
	 */
	final void	enableHeaderMenu(boolean enable, HeaderState state, boolean saveState) {
		// Falls back to OFF when there is no header menu or it rejects the requested state.
		if (enable) {
			if ((_headerMenu != null) && _headerMenu.isValidState(state)) {
				setHeaderStateInternal(state, saveState);
			}
			else {
				setHeaderStateInternal(HeaderState.OFF, saveState);
			}
		}
		else {
			setHeaderStateInternal(HeaderState.OFF, saveState);
		}
	}

	/**
	 * Utility function to use last used view type in docked mode.
	 * 
	 * @param  ctx Context to use.
	 * @param  prefs SharedPreferences to use.
	 * @return Last selected view type.
	 */
	static int	fetchViewType(Context ctx, SharedPreferences prefs) {
		// The checks must stay in the same order as in saveViewType, so that reading and saving
		// use the same preference key for the current power state.
		int	mask = prefs.getInt("saveViewMode", DOCK_SAVE);
		int	type;
		if (((mask & DOCK_SAVE) > 0) && Utils.isDocked(ctx, prefs)) {
			type = prefs.getInt("tabletViewTypeDocked", PLAYER_VIEW);
		}
		else
		if (((mask & CHARGE_SAVE) > 0) && Utils.isPluggedIn(ctx, prefs)) {
			type = prefs.getInt("tabletViewTypeCharging", FULL_VIEW);
		}
		else {
			type = prefs.getInt("tabletViewTypeNormal", FULL_VIEW);
		}
		return type;
	}

	/**
	 * Check for an existing fragment with the specified tag and creates one if not found.
	 * 
	 * @param  frMngr
	 * @param  trans
	 * @param  containerId
	 * @param  fragName
	 * @param  className
	 * @param  fragArgs
	 * @return Fragment, new or existing.
	 * @throws IllegalAccessException, InstantiationException 
	 */
	static Fragment	findOrAddFragment(FragmentManager frMngr, FragmentTransaction trans, int containerId, String fragName, Class className, Bundle fragArgs) throws IllegalAccessException, InstantiationException {
		// Fragments are looked up by tag, so after activity recreation the existing instance is
		// returned and fragArgs is ignored. Only new instances get arguments, and className must
		// have a no-arg constructor usable by newInstance.
		Fragment	frag = frMngr.findFragmentByTag(fragName);
		if (frag == null) {
			frag = (Fragment)className.newInstance();
			if (fragArgs != null) { frag.setArguments(fragArgs); }
			trans.replace(containerId, frag, fragName);
		}
		return frag;
	}

	/**
	 * Utility function to forward the call to the current Activitity.
	 *
	 * @param  id ID of the view to find.
	 * @return View.
	 */
	final View	findViewById(int id) {
		return _actv.findViewById(id);
	}

	/**
	 * Utility function to push a fragment into the panel stack, adding to fragment stack if requested.
	 * 
	 * @param  trans
	 * @param  frag
	 * @param  fragName
	 * @param  fragTag
	 * @param  addToBackStack
	 */
	private void	pushFragment(FragmentTransaction trans, Fragment frag, String fragName, String fragTag, boolean addToBackStack) {
		// Any push returns the phone UI to the main panel, and leaving an image viewer restores
		// the user's saved orientation.
		showMainPanel(true);
		if (getCurrentFragment() instanceof ImageViewerFragment) {
			_actv.setRequestedOrientation(_appPrefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		}
		trans.setCustomAnimations(R.anim.panel_enter, R.anim.exit_fade_out, R.anim.panel_enter, R.anim.exit_fade_out);
		if (addToBackStack) {
			trans.addToBackStack(fragName);
		}
		trans.replace(R.id.main_pane, frag, fragTag);
	}

	/**
	 * Utility function to push a (server) menu into the panel stack.
	 * 
	 * @param  trans
	 * @param  menuType
	 * @param  addToBackstack
	 * @return Newly-created fragment. 
	 */
	private MenuFragment	pushMenu(FragmentTransaction trans, String menuType, boolean addToBackstack) {
		// Create a new MenuFragment instance for the menuType
		MenuFragment menu = MenuFragment.newInstance(menuType);
		
		// The back stack entry name and the fragment tag differ: menu type "home" gives the name
		// "MENU_home" and the tag "home". The tag is what findFragmentByTag checks before a menu
		// is pushed again.
		pushFragment(trans, menu, "MENU_" + menuType, menuType, addToBackstack);
		return menu;
	}

	/**
	 * Remove fragments from the UI.
	 * 
	 * @param  fragMngr
	 * @param  popBackStack
	 * @param  commonFrags
	 */
	static void removeFragments(FragmentManager fragMngr, boolean popBackStack, boolean commonFrags) {
		Fragment	frag;

		// The synchronous pop leaves only the root fragment in main_pane, which is then removed in
		// the same transaction as the rest.
		if (popBackStack) {
			fragMngr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
		FragmentTransaction	trans = fragMngr.beginTransaction();
		if (popBackStack) {
			frag = fragMngr.findFragmentById(R.id.main_pane);
			if (frag != null) trans.remove(frag);
		}
		frag = fragMngr.findFragmentByTag("playlist");
		if (frag != null) trans.remove(frag);
		frag = fragMngr.findFragmentByTag("now_playing");
		if (frag != null) trans.remove(frag);
		frag = fragMngr.findFragmentByTag("header_menu");
		if (frag != null) trans.remove(frag);
		frag = fragMngr.findFragmentByTag("position_popup");
		if (frag != null) trans.remove(frag);
		frag = fragMngr.findFragmentByTag("playlist_menu");
		if (frag != null) trans.remove(frag);
		frag = fragMngr.findFragmentByTag("footer");
		if (frag != null) trans.remove(frag);
		frag = fragMngr.findFragmentByTag("player_view");
		if (frag != null) trans.remove(frag);
		frag = fragMngr.findFragmentByTag("album_grid");
		if (frag != null) trans.remove(frag);
		if (commonFrags) {
			frag = fragMngr.findFragmentByTag("server_options_popup");
			if (frag != null) trans.remove(frag);
			frag = fragMngr.findFragmentByTag("server_message_popup");
			if (frag != null) trans.remove(frag);
		}
		// Executing pending transactions finishes the removals before the caller re-adds fragments
		// under the same tags; otherwise findOrAddFragment would still find and reuse the old
		// ones.
		trans.commit();
		fragMngr.executePendingTransactions();
	}

	/**
	 * Removes a view from the UI.
	 * 
	 * @param  type View type to remove.
	 */
	private void	removeView(int type) {
		boolean		popBackStack;
		SqueezeControl.imageLoader.stop();
		switch (type) {
		case FULL_VIEW:
			// Only the full view owns the menu back stack, so only it pops the stack and clears
			// main_pane.
			popBackStack = true;
			hideSearchBox();
			if ((_serverOptionsFragment != null) && _serverOptionsFragment.isVisible()) { _serverOptionsFragment.hide(); }
			if (_slidePanelHandler != null) {
				_slidePanelHandler.destroy();
			}
			if (_leftScrim != null) {
				_leftScrim.animate().setListener(null);
			}
			if (_middleScrim != null) {
				_middleScrim.animate().setListener(null);
			}
			_slidePanelHandler = null;
			_headerArrow = _leftScrim = _middleScrim = _spinnerView = _titleView = null;
			_headerMenu = null;
			_playlistHeaderMenu = null;
			break;
		// This case runs on into default, which leaves popBackStack false.
		case JUKEBOX_VIEW:
			popBackStack = false;
			_titleView = null;
			_lbm.unregisterReceiver(_jukeboxHeaderControls);
			_jukeboxHeaderControls = null;
		default:
			popBackStack = false;
			break;
		}
		// Passing false for commonFrags keeps the server options and server message popups across
		// view switches.
		removeFragments(_fragMngr, popBackStack, false);
		ViewGroup	panel = (ViewGroup)findViewById(R.id.panel);
		if (panel != null) { panel.removeAllViews(); }
	}

	/**
	 * Utility function to store current view type to be restored when docked again.
	 * 
	 * @param  ctx Current Context.
	 * @param  prefs SharedPreferences to use.
	 * @param  type View type to store.
	 */
	static void	saveViewType(Context ctx, SharedPreferences prefs, int type) {
		int		mask = prefs.getInt("saveViewMode", DOCK_SAVE);
		if (((mask & DOCK_SAVE) > 0) && Utils.isDocked(ctx, prefs)) {
			prefs.edit().putInt("tabletViewTypeDocked", type).apply();
		}
		else
		if (((mask & CHARGE_SAVE) > 0) && Utils.isPluggedIn(ctx, prefs)) {
			prefs.edit().putInt("tabletViewTypeCharging", type).apply();
		}
		else {
			prefs.edit().putInt("tabletViewTypeNormal", type).apply();
		}
	}

	/**
	 * Utility function to show/hide the action bar.
	 * 
	 * @param  visible Indicates if the action bar should be visible.
	 */
	private void	setActionBarVisible(boolean visible) {
		ActionBar actionBar = _actv.getActionBar();
		if (actionBar != null) {
			if (visible) {
				// In tablet mode the action bar is never shown here, while hiding always applies.
				if (!_privData.getBoolean("tabletMode", false)) {
					actionBar.show();
				}
			}
			else {
				actionBar.hide();
			}
		}
	}

	/**
	 * Utility function to set header arrow visibility and also stores state if requested.
	 * 
	 * @param  state HeaderState to set.
	 * @param  saveState Indicates if the main header state should be saved.
	 */
	final void	setHeaderStateInternal(HeaderState state, boolean saveState) {
		// _mainHeaderState is the state the main panel returns to. Pass false for temporary states
		// shown while the Now Playing or playlist panels are current.
		if (saveState) _mainHeaderState = state;
		_headerState = state;
		if (_headerArrow != null) {
			_headerArrow.setVisibility((_headerState == HeaderState.OFF) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Called by the constructor to set up the initial UI state.
	 * 
	 * @param  rearrange Indicates whether the panels should be rearranged to match tablet status.
	 */
	private void	setupLayout(boolean rearrange) {
		// Registered once here and removed in onDestroy.
		_fragMngr.addOnBackStackChangedListener(this);
		if (rearrange) {
			// The menu back stack is popped only when tablet mode is on and the current view type
			// is not the full view.
			removeFragments(_fragMngr, _initialTabletMode && (_currViewType != FULL_VIEW), true);
		}
		FragmentTransaction trans = _fragMngr.beginTransaction();
		if (_privData.getBoolean("tabletMode", false)) {
			try {
				_serverOptionsFragment = (ServerOptionsFragment)findOrAddFragment(_fragMngr, trans, R.id.server_options_holder, "server_options_popup", ServerOptionsFragment.class, null);
				findOrAddFragment(_fragMngr, trans, R.id.popup_spacer_top, "server_message_popup", ServerMessageFragment.class, null);
			}
			catch (Exception e) {
				Log.e(TAG, "Error adding fragments", e);
				_actv.finish();
			}
			addView(_currViewType, trans);
			
			// In tablet mode an image viewer found in the main pane is popped and shown again as a
			// dialog with the same title and images. The time suffix gives each dialog tag a
			// distinct value.
			Fragment		imageViewer = _fragMngr.findFragmentById(R.id.main_pane);
			if (imageViewer instanceof ImageViewerFragment) {
				String		title = ((ImageViewerFragment)imageViewer).getTitle();
				ArrayList	imageList = ((ImageViewerFragment)imageViewer).getImageList();
				popBackStack(false, null, 0);
				ImageViewerDialog.newInstance(title, imageList).show(_fragMngr, "IMAGEVIEWER_" + System.currentTimeMillis());
			}
			
			ViewGroup	v = (ViewGroup)findViewById(R.id.search_results_holder);
			_searchBoxHelper.setSearchResultsHandler(new SearchMenuHelper(_inflater, v, true));
			_searchBoxHelper.setSearchResultsVisible(false);
			
			_searchQueryText = (EditText)v.findViewById(R.id.search_box);
			_searchQueryText.addTextChangedListener(_searchBoxHelper);
			_showSearchAnim = (ObjectAnimator)AnimatorInflater.loadAnimator(_actv, R.anim.collapse_animation);
			_showSearchAnim.setTarget(v);
			// At start, a fraction of 0 means the box is opening from hidden, so it becomes
			// visible. At end, a fraction of 0 means a reverse has fully collapsed it, so it is
			// removed from layout.
			_showSearchAnim.addListener(new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(Animator animation) {
					ObjectAnimator	anim = (ObjectAnimator)animation;
					if (anim.getAnimatedFraction() == 0.0f) {
						View v = (View)anim.getTarget();
						if (v != null) { v.setVisibility(View.GONE); }
					}
				}
				@Override public void onAnimationStart(Animator animation) {
					ObjectAnimator	anim = (ObjectAnimator)animation;
					if (anim.getAnimatedFraction() == 0.0f) {
						View v = (View)anim.getTarget();
						if (v != null) { v.setVisibility(View.VISIBLE); }
					}
				}
			});
		}
		else {
			// Phone mode assumes the activity has an action bar. The header arrow lives in the
			// custom header view rather than in the panel layout.
			ActionBar actionBar = _actv.getActionBar();
			actionBar.setHomeButtonEnabled(true);
			int		customView = R.layout.custom_header;
			View	v = _inflater.inflate(customView, null);
			actionBar.setCustomView(v);
			_headerArrow = v.findViewById(R.id.header_arrow);
			try {
				findOrAddFragment(_fragMngr, trans, R.id.footer, "footer", FooterControls.class, null);
				FullHeaderMenu	menu = (FullHeaderMenu)findOrAddFragment(_fragMngr, trans, R.id.head_menu, "header_menu", FullHeaderMenu.class, null);
				_headerMenu = menu;
				_searchBoxHelper.setSearchResultsHandler(menu);
				_positionBox = (PositionBox)findOrAddFragment(_fragMngr, trans, R.id.popup_spacer_bottom, "position_popup", PositionBox.class, null);
				findOrAddFragment(_fragMngr, trans, R.id.playlist_pane, "playlist", PlaylistFragment.class, null);
				findOrAddFragment(_fragMngr, trans, R.id.now_playing_pane, "now_playing", NowPlayingFragment.class, null);
			}
			catch (Exception e) {
				Log.e(TAG, "Error adding fragments", e);
				_actv.finish();
			}
			if (_fragMngr.findFragmentByTag("home") == null) {
				pushMenu(trans, "home", false);
			}
			trans.commit();
			_titleView = (TextView)findViewById(R.id.title);
			_titleView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick(); } });
			_spinnerView = findViewById(R.id.spinner);
			_footerControls = findViewById(R.id.footer);
			_psh = (SlidingLinearLayout)findViewById(R.id.panel);
			_psh.setListener(new SlidingLinearLayout.OnSlideListener() {
				// The panel position is always recorded, but title, header and options menu
				// updates are skipped while paused.
				@Override public void onSlideEnd(int newPanelIdx, int oldPanelIdx) {
					_phonePanelPosition = newPanelIdx;
					switch (_phonePanelPosition) {
					case NOW_PLAYING_PANEL:
						if (!_isPaused) {
							if (_titleView != null) {
								String	title = _res.getString(R.string.now_playing);
								if (PlaylistManager.getCount() > 0) {
									title += (" " + (PlaylistManager.getCurrIndex() + 1) + "/" + PlaylistManager.getCount());
								}
								_titleView.setText(title);
							}
							enableHeaderMenu(PlaylistManager.havePlaylist(), HeaderState.NOWPLAYING, false);
						}
						break;
					case PLAYLIST_PANEL:
						if (!_isPaused) {
							if (_titleView != null) {
								_titleView.setText(_res.getString(R.string.playlist));
							}
							enableHeaderMenu(true, HeaderState.PLAYLIST, false);
						}
						break;
					default:
						if (!_isPaused) {
							setTitle(_currTitle);
							setHeaderStateInternal(_mainHeaderState, false);
						}
						break;
					}
					if (!_isPaused) { _actv.invalidateOptionsMenu(); }
				}
				// During a slide, the header state of the panel being left is kept until
				// onSlideEnd sets the new one.
				@Override public void onSlideStart(int newPanelIdx, int oldPanelIdx) {
					switch (oldPanelIdx) {
					case NOW_PLAYING_PANEL:
						if (!_isPaused) {
							enableHeaderMenu(PlaylistManager.havePlaylist(), HeaderState.NOWPLAYING, false);
						}
						break;
					case PLAYLIST_PANEL:
						if (!_isPaused) {
							enableHeaderMenu(true, HeaderState.PLAYLIST, false);
						}
						break;
					default:
						if (!_isPaused) {
							setHeaderStateInternal(_mainHeaderState, false);
						}
						break;
					}
				}
			});
			View	helper = findViewById(R.id.onboarding_view);
			if (helper != null) {
				String	tag = (String)helper.getTag();
				if (!_appPrefs.getBoolean(tag, false)) {
					helper.setVisibility(View.VISIBLE);
				}
			}
		}
		_scrim = findViewById(R.id.scrim);
		_scrim.animate().setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) { if (_scrim.getAlpha() == 0.0f) { _scrim.setVisibility(View.GONE); } }
			@Override public void onAnimationStart(Animator animation) { if (_scrim.getAlpha() == 0.0f) { _scrim.setVisibility(View.VISIBLE); } }
		});
		_playerMenu = (PlayerMenu)_fragMngr.findFragmentById(R.id.player_menu_pane);
		_volumeBox = (VolumeBox)_fragMngr.findFragmentById(R.id.position);
		
		if ((_headerMenu != null) && _headerMenu.isValidState(HeaderState.HOME)) {
			setHeaderState(HeaderState.HOME);
		}
		else {
			setHeaderState(HeaderState.OFF);
		}
	}

	/**
	 * Utility function to show the main panel for phone UI.
	 * 
	 * @param  anim Indicates if the panel transition should be animated.
	 */
	private void	showMainPanel(boolean anim) {
		// While paused, the request is stored in private preferences and carried out by onResume.
		if (!_isPaused) {
			if (_psh != null) { _psh.showPanelByIdx(MAIN_PANEL, anim); }
		}
		else {
			_privData.edit().putBoolean("showMainPanelOnResume", true).apply();
		}
	}

	/**
	 * Utility function to show/hide control bar.
	 * 
	 * @param  visible Indicates if the bar should be visible.
	 */
	void	animateControlsVisible(boolean visible) {
		setActionBarVisible(visible);
		if (visible) {
			_footerControls.animate().alpha(1.0f);
		}
		else {
			_footerControls.animate().alpha(0.0f);
		}
	}

	/**
	 * Utility function to check if transition to/from docked mode is needed.
	 * 
	 * @return Required view type or -1 if no change is required.
	 */
	int		checkForDockMode() {
		// Only tablet mode changes view type with dock or charge state; phones always get -1.
		if (_privData.getBoolean("tabletMode", false)) {
			int		newPanel = fetchViewType(_actv, _appPrefs);
			if (newPanel != _currViewType) {
				return newPanel;
			}
		}
		return -1;
	}
	
	/**
	 * If running on a phone, hide NowPlaying panel.
	 */
	void	closeAllSlidePanels() {
		if (_slidePanelHandler != null) {
			_slidePanelHandler.closeAll();
		}
	}

	/**
	 * Hide specified header menu block.
	 * 
	 * @param  menuType Header menu type - full header menu or playlist header menu.
	 */
	void	closeHeaderMenu(int menuType) {
		// menuType reuses the panel constants: NOW_PLAYING_PANEL means the full header menu,
		// PLAYLIST_PANEL the playlist header menu, and other values are ignored. Without a left
		// scrim, the shared scrim is faded only if the player menu is not using it.
		switch (menuType) {
		case NOW_PLAYING_PANEL:
			if (_leftScrim != null) {
				_leftScrim.animate().setDuration(100);
				_leftScrim.animate().alpha(0.0f);
			}
			else if (!_playerMenu.isVisible()) {
				_scrim.animate().setDuration(100);
				_scrim.animate().alpha(0.0f);
			}
			break;
		case PLAYLIST_PANEL:
			if (_middleScrim != null) {
				_middleScrim.animate().setDuration(100);
				_middleScrim.animate().alpha(0.0f);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Enable header menu commands based on received state Intent.
	 * 
	 * @param  intent Broadcast Intent carrying the header menu state.
	 */
	void	enableHeaderMenu(Intent intent) {
		// The intent's state becomes the saved main state. It is then overridden for display only
		// when the phone shows the Now Playing or playlist panel.
		enableHeaderMenu(intent.getBooleanExtra("hasHeaderMenu", false), (HeaderState)intent.getSerializableExtra("menuState"), true);
		if (_psh != null) {
			switch (_psh.getCurrentPanelIdx()) {
			case NOW_PLAYING_PANEL:
				enableHeaderMenu(PlaylistManager.havePlaylist(), HeaderState.NOWPLAYING, false);
				break;
			case PLAYLIST_PANEL:
				enableHeaderMenu(true, HeaderState.PLAYLIST, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Return current fragment in the main panel.
	 * 
	 * @return Fragment.
	 */
	Fragment	getCurrentFragment() {
		return _fragMngr.findFragmentById(R.id.main_pane);
	}

	/**
	 * Return current view type.
	 * 
	 * @return View type.
	 */
	int			getCurrentViewType() { return _currViewType; }

	/**
	 * Return icon ID for the Now Playing item, depending on the current panel position.
	 * 
	 * @return Lock icon ID for the NowPlaying item.
	 */
	int			getNowPlayingIcon() {
		int	icon;
		switch (_phonePanelPosition) {
		case NOW_PLAYING_PANEL: icon = R.drawable.indicator_input_lock_dark; break;
		default: icon = R.drawable.indicator_input_unlock_dark; break;
		}
		return icon;
	}

	/**
	 * Go back to the home menu, popping menus from the stack.
	 */
	void	goHome() {
		// A back stack pop is not attempted while paused; the reset flag makes onResume do it
		// instead.
		if (_headerMenu != null) { _headerMenu.hideImmediate(true); }
		showMainPanel(true);
		if (!_isPaused) {
			_fragMngr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			_actv.invalidateOptionsMenu();
		} else {
			_privData.edit().putBoolean("resetBackStack", true).apply();
		}
	}

	/**
	 * Handles all the cleanups when the user presses the Back key.
	 * 
	 * @param  backFromSearch Indicates if we should skip closing the slide panels.
	 * @return true to stop going back, false to continue.
	 */
	boolean	handleBackPress(boolean backFromSearch) {
		// Back handling goes in priority order: search box and server options first, and if either
		// closed nothing else is touched. Next come the player, header and playlist menus, then
		// one slide panel step, then query cancellation, then one phone panel step. Only after all
		// of these does the activity get the back press.
		boolean		result = true, hadVisiblePopup = false;
		
		if ((_showSearchAnim != null) && (_showSearchAnim.getAnimatedFraction() > 0.0f)) {
			hadVisiblePopup = true;
			hideSearchBox();
		}
		if ((_serverOptionsFragment != null) && _serverOptionsFragment.isVisible()) { _serverOptionsFragment.hide(); hadVisiblePopup = true; }
		if (!hadVisiblePopup) {
			if ((_playerMenu != null) && _playerMenu.isVisible()) { _playerMenu.hide(); hadVisiblePopup = true; }
			if ((_headerMenu != null) && _headerMenu.isVisible()) { _headerMenu.hide(); hadVisiblePopup = true; }
			if ((_playlistHeaderMenu != null) && _playlistHeaderMenu.isVisible()) {
				_playlistHeaderMenu.hide();
				if (_middleScrim != null) { _middleScrim.animate().setDuration(100).alpha(0.0f); }
				hadVisiblePopup = true;
			}
			if (hadVisiblePopup) {
				if (_scrim != null) { _scrim.animate().setDuration(100).alpha(0.0f); }
				if (_leftScrim != null) { _leftScrim.animate().setDuration(100).alpha(0.0f); }
			}
			else if ((_slidePanelHandler != null) && !_slidePanelHandler.isFullOpen()) {
				_slidePanelHandler.openStep();
			}
			else {
				showSpinner(false);
				// If a query is running, cancel it
				synchronized (_actv) {
					// A running query is cancelled and cleared, and that alone consumes this back
					// press.
					if (ContentListFragment.currQuery != null) { ContentListFragment.currQuery.cancel(); ContentListFragment.currQuery = null; return result; }
				}
				int		idx;
				// On a phone, back moves one panel left, for example from playlist (2) to Now
				// Playing (1).
				if ((_psh != null) && ((idx = _psh.getCurrentPanelIdx()) > 0)) { _psh.showPanelByIdx(idx - 1, true); }
				else {
					if (!backFromSearch) {
						if (getCurrentFragment() instanceof ImageViewerFragment) {
							setActionBarVisible(true);
							if (_footerControls != null) { _footerControls.animate().alpha(1.0f); }
							_actv.setRequestedOrientation(_appPrefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
						}
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Toggle header menu shade.
	 */
	void	handleHeaderClick() {
		// Requires a header menu. The scrim is faded in only when the header state is not OFF, but
		// toggle is always called.
		if (_headerMenu.isVisible()) {
			if (_leftScrim != null) { _leftScrim.animate().setDuration(100).alpha(0.0f); }
			else if (!_playerMenu.isVisible()) {
				_scrim.animate().setDuration(100).alpha(0.0f);
			}
		}
		else if (_headerState != HeaderState.OFF) {
			if (_leftScrim != null) { _leftScrim.animate().setDuration(100).alpha(1.0f); }
			else { _scrim.animate().setDuration(100).alpha(1.0f); }
		}
		_headerMenu.toggle(_headerState);
	}

	/**
	 * Update views when a new node is selected.
	 * 
	 * @param  id Node ID.
	 * @param  title New title to display.
	 */
	void	handleNodeChange(String id, String title) {
		setTitle(title);
		if ("home".equals(id) && (_headerMenu != null) && _headerMenu.isValidState(HeaderState.HOME)) {
			setHeaderState(HeaderState.HOME);
		}
		else {
			setHeaderState(HeaderState.OFF);
		}
		if (_psh != null) {
			switch (_psh.getCurrentPanelIdx()) {
			case NOW_PLAYING_PANEL:
				enableHeaderMenu(PlaylistManager.havePlaylist(), HeaderState.NOWPLAYING, false);
				break;
			case PLAYLIST_PANEL:
				enableHeaderMenu(true, HeaderState.PLAYLIST, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Show dialog for selecting player's background.
	 * 
	 * @param  playerId ID of the currently selected player.
	 */
	void	handlePlayerBgButton(String playerId) {
		// bg stays -1 when the player has no saved background, and darken then comes from the
		// default preference.
		int		bg = -1, darken;
		PlayerBgInfo	bgInfo = SqueezeControl.playerBgSettings.get(playerId);
		if (bgInfo != null) {
			bg = bgInfo.bg;
			darken = bgInfo.darken;
		}
		else {
			darken = _appPrefs.getInt("defaultDarkenBg", 0);
		}

		_playerMenu.hideImmediate();
		_scrim.setVisibility(View.GONE);
		_scrim.setAlpha(0.0f);

		BackgroundSelector.newInstance("Select Player Background", playerId, bg, darken).show(_fragMngr, "bg_selector");
	}

	/**
	 * Toggle Now Playing header menu shade.
	 */
	void	handlePlaylistHeaderClick() {
		if (_middleScrim != null) {
			if (_playlistHeaderMenu.isVisible()) { _middleScrim.animate().setDuration(100).alpha(0.0f); }
			else { _middleScrim.animate().setDuration(100).alpha(1.0f); }
		}
		_playlistHeaderMenu.toggle();
	}

	/**
	 * Hide current menu when the scrim is clicked.
	 * 
	 * @param  v Clicked scrim view.
	 */
	void	handleScrimClick(View v) {
		if (_playerMenu.isVisible()) { _playerMenu.hide(); }
		if ((_leftScrim == null) || (v == _leftScrim)) {
			if ((_headerMenu != null) && _headerMenu.isVisible()) { _headerMenu.hide(); }
		}
		else if (v == _middleScrim) {
			if ((_playlistHeaderMenu != null) && _playlistHeaderMenu.isVisible()) { _playlistHeaderMenu.hide(); }
		}
		v.animate().setDuration(100);
		v.animate().alpha(0.0f);
	}

	/**
	 * Shows/hides the search box when its button is clicked.
	 */
	void	handleSearchButtonClick() {
		// A fraction of 0 means fully hidden; any other value, open or mid-animation, leads to
		// hiding.
		if (_showSearchAnim.getAnimatedFraction() == 0) {
			_showSearchAnim.start();
			_searchQueryText.requestFocus();
			((InputMethodManager)_actv.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(_searchQueryText, 0);
		}
		else {
			hideSearchBox();
		}
	}

	/**
	 * Hide default header menu.
	 */
	void	hideHeaderMenu() {
		if ((_headerMenu != null) && _headerMenu.isVisible()) { _headerMenu.hide(); }
	}

	/**
	 * Hide current menus.
	 */
	void	hideMenus() {
		if (_headerMenu != null) _headerMenu.hideImmediate(true);
		if (_playlistHeaderMenu != null) _playlistHeaderMenu.hideImmediate(true);
	}

	/**
	 * Utility function to hide progress popup.
	 */
	void	hideProgress() {
		if (_positionBox != null) { _positionBox.hide(0, true); }
	}

	/**
	 * Utility function to hide the search input box.
	 */
	void	hideSearchBox() {
		if (_searchQueryText != null) {
			_searchQueryText.setText("");
			((InputMethodManager)_actv.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_searchQueryText.getWindowToken(), 0);
		}
		// Hide search results along with the input box
		_searchBoxHelper.setSearchResultsVisible(false);
		// Reverse runs only when the box is at least partly shown, so a hidden box is not animated
		// again.
		if (_showSearchAnim != null && _showSearchAnim.getAnimatedFraction() > 0) _showSearchAnim.reverse();
	}

	/**
	 * Hide the header menu and release the orientation lock when an image viewer becomes current.
	 */
	@Override
	public void onBackStackChanged() {
		if (_headerMenu != null) { _headerMenu.hideImmediate(true); }
		// Orientation is released only when a fixed orientation is saved and the image orientation
		// lock preference is off.
		if ((getCurrentFragment() instanceof ImageViewerFragment) && (_appPrefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) && !_appPrefs.getBoolean("lockImageOrientation", false)) {
			_actv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Cleanup. Unregister listeners and drop references.
	 */
	void	onDestroy() {
		_lbm.unregisterReceiver(_jukeboxHeaderControls);
		_fragMngr.removeOnBackStackChangedListener(this);
		if (_slidePanelHandler != null) { _slidePanelHandler.destroy(); }
		_slidePanelHandler = null; _psh = null;
	}

	/**
	 * Activity's onPause() processing. Save state, unregister listener.
	 */
	void	onPause() {
		// _isPaused gates UI changes elsewhere, and playlist broadcasts are ignored until onResume
		// registers the receiver again.
		_isPaused = true;
		_lbm.unregisterReceiver(_playlistStateReceiver);
	}

	/**
	 * Activity's onResume() processing. Restore state, restore listeners.
	 */
	void	onResume() {
		_isPaused = false;
		IntentFilter	filter = new IntentFilter("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
		filter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_RETURN");
		filter.addAction("com.garmerex.android.sqzctrl.RELOAD_PLAYLIST");
		filter.addAction("com.garmerex.android.sqzctrl.TRACK_CHANGE");
		filter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
		_lbm.registerReceiver(_playlistStateReceiver, filter);
		// This applies a back stack reset requested by goHome or reset while paused. Both flags
		// are cleared afterwards, so each deferred request takes effect only once.
		boolean		reset = _privData.getBoolean("resetBackStack", false);
		if (reset) {
			_fragMngr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		_privData.edit().putBoolean("resetBackStack", false).apply();
		// A pending request to show the main panel wins over restoring the saved panel position.
		boolean	showMainPanel = _privData.getBoolean("showMainPanelOnResume", false);
		if (showMainPanel) {
			showMainPanel(false);
		}
		else {
			if (_psh != null) { _psh.showPanelByIdx(_phonePanelPosition, false); }
		}
		_privData.edit().putBoolean("showMainPanelOnResume", false).apply();
		while (!_pausedQueue.isEmpty()) { ((Runnable)_pausedQueue.poll()).run(); }
	}

	/**
	 * Utility function to save state so the instance can be recreated when required on a Activity recreate leading to a view type change.
	 * 
	 * @param  outState Bundle from saved instance state.
	 */
	void	onSaveInstanceState(Bundle outState) {
		// These keys are read back in the constructor to decide whether a rearrange is needed.
		outState.putInt("phonePanelPosition", _phonePanelPosition);
		outState.putBoolean("prevTabletMode", _initialTabletMode);
		outState.putInt("currViewType", _currViewType);
	}

	/**
	 * Activity's onStart processing.
	 * 
	 * @param  showControls Indicates if the controls should be made visible.
	 */
	void	onStart(boolean showControls) {
		_isPaused = false;
		setActionBarVisible(showControls);
		if (showControls) {
			_footerControls.setAlpha(1.0f);
		}
		else {
			_footerControls.setAlpha(0.0f);
		}
	}

	/**
	 * If running on a phone, show NowPlaying panel.
	 */
	void	openAllSlidePanels() {
		if (_slidePanelHandler != null) {
			_slidePanelHandler.openAll();
		}
	}

	/**
	 * Go to previous fragment on the back stack, closing the slidePanel if we're on a player, or resetting the orientation if we're going back from a fullscreen image viewer.
	 * 
	 * @param  immediate
	 * @param  name
	 * @param  flags
	 */
	void	popBackStack(boolean immediate, String name, int flags) {
		// On a phone away from the main panel, this returns to the main panel instead of popping
		// the back stack.
		if ((_psh != null) && (_psh.getCurrentPanelIdx() > 0)) {
			showMainPanel(true);
		}
		else {
			if (getCurrentFragment() instanceof ImageViewerFragment) {
				_actv.setRequestedOrientation(_appPrefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			}
			if (immediate) {
				_fragMngr.popBackStackImmediate(name, flags);
			}
			else {
				_fragMngr.popBackStack(name, flags);
			}
		}
	}

	/**
	 * Utility function to push a fragment into the panel stack.
	 * 
	 * @param  frag
	 * @param  fragName
	 * @param  fragTag
	 * @param  addToBackStack
	 * @return Transaction number, or -1 if the transaction didn't execute.
	 */
	int	pushFragment(Fragment frag, String fragName, String fragTag, boolean addToBackStack) {
		showSpinner(false);
		int			retCode = -1;
		// Returns -1 without committing when the layout has no main_pane; otherwise it returns
		// commit's result.
		if (findViewById(R.id.main_pane) == null) {
			return retCode;
		}
		FragmentTransaction	trans = _fragMngr.beginTransaction();
		pushFragment(trans, frag, fragName, fragTag, addToBackStack);
		retCode = trans.commit();
		return retCode;
	}

	/**
	 * Utility function called by the (server) menu root to push the appropriate menu into the panel stack.
	 * 
	 * @param  menuType ID of the menu to push.
	 * @param  addToBackstack Indicates if the new menu should be added to the back stack.
	 * @return Newly-created fragment.
	 */
	MenuFragment	pushMenu(String menuType, boolean addToBackstack) {
		MenuFragment	menu = null;
		View			main = findViewById(R.id.main_pane);
		if (main != null) {
			main.setVisibility(View.VISIBLE);
			// A menu whose tag already exists is not pushed again, and null is returned in that
			// case.
			if (_fragMngr.findFragmentByTag(menuType) == null) {
				FragmentTransaction	trans = _fragMngr.beginTransaction();
				menu = pushMenu(trans, menuType, addToBackstack);
				trans.commit();
			}
		}
		return menu;
	}
	
	/**
	 * Resets UI, clearing the back stack and showing the main panel.
	 */
	void	reset() {
		// Clear the back stack
		if (!_isPaused) {
			_fragMngr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		else {
			_privData.edit().putBoolean("resetBackStack", true).apply();
		}
		// Show main panel, close popups
		showMainPanel(false);
		if (_playerMenu != null) _playerMenu.hideImmediate();
		if (_scrim != null) {
			_scrim.setVisibility(View.GONE); _scrim.setAlpha(0.0f);
		}
		setActionBarVisible(true);
		if (_footerControls != null) { _footerControls.setAlpha(1.0f); }
	}

	/**
	 * Utility function to set background image.
	 * 
	 * @param  bg Background image.
	 */
	void setBackground(Bitmap bg) {
			if (!_isPaused) {
				if (_slidePanelHandler != null) { _slidePanelHandler.setBackground(bg); }
			}
	}

	/**
	 * Set how much the background should be darkened.
	 * 
	 * @param  darkness A float between 0.0f (full brightness) and 1.0f (full darkness).
	 */
	void	setBackgroundDarkness(float darkness) {
		if (!_isPaused) {
			if (_slidePanelHandler != null) {
				_slidePanelHandler.setBackgroundDarkness(darkness);
			}
		}
	}

	/**
	 * Utility function to show/hide control bar.
	 *
	 * @param  visible Indicates if the bar should be visible.
	 */
	void	setControlsVisible(boolean visible) {
		setActionBarVisible(visible);
		if (visible) {
			_footerControls.setAlpha(1.0f);
		}
		else {
			_footerControls.setAlpha(0.0f);
		}
	}

	/**
	 * Utility function to set the header menu mode.
	 * 
	 * @param  state Desired HeaderState.
	 */
	void	setHeaderState(HeaderState state) {
		setHeaderStateInternal(state, true);
	}

	/**
	 * Set the specified ServerManager instance into the PositionBox and VolumeBox fragments.
	 * 
	 * @param  service The ServerManager service instance.
	 */
	void	setService(ServerManager service) {
		_volumeBox.setService(service);
		if (_positionBox != null) { _positionBox.setService(service); }
	}

	/**
	 * Deals with setting the menu title when there is no NowPlaying borwser in sight.
	 * 
	 * @param  title New menu title.
	 */
	void	setTitle(String title) {
		_currTitle = title;
		// The title is shown only on the main panel or when there is no sliding layout. _currTitle
		// is reapplied when a slide returns to the main panel.
		if ((_psh == null) || (_psh.getCurrentPanelIdx() <= 0)) {
			if (_titleView != null) {
				_titleView.setSelected(true);
				_titleView.setText(title);
			}
		}
	}

	/**
	 * If running on a phone, show or toggle the now_playing panel.
	 * 
	 * @param  noToggle Don't move on to the playlist if Now Playing is already visible.
	 */
	void	showNowPlaying(boolean noToggle) {
		if (_headerMenu != null) _headerMenu.hideImmediate(true);
		synchronized (this) { if (ContentListFragment.currQuery != null) { ContentListFragment.currQuery.cancel(); } }
		if (!_isPaused) {
			if (_psh != null) {
				// When Now Playing is already showing and noToggle is false, a second call moves
				// on to the playlist.
				if (_psh.getCurrentPanelIdx() == NOW_PLAYING_PANEL) {
					if (!noToggle) {
						_psh.showPanelByIdx(PLAYLIST_PANEL, true);
					}
				}
				else {
					_psh.showPanelByIdx(NOW_PLAYING_PANEL, true);
				}
			}
		}
	}

	/**
	 * Show the playlist panel if it's not visible already.
	 */
	void	showPlaylist() {
		if (_headerMenu != null) _headerMenu.hideImmediate(true);
		synchronized (this) { if (ContentListFragment.currQuery != null) { ContentListFragment.currQuery.cancel(); } }
		if (!_isPaused) {
			if ((_psh != null) && (_psh.getCurrentPanelIdx() != PLAYLIST_PANEL)) {
				_psh.showPanelByIdx(PLAYLIST_PANEL, true);
			}
		}
	}

	/**
	 * Utility function to show progress popup.
	 */
	void	showProgress() {
		if (_positionBox != null) {
			// Auto-hide shows the popup for 2000 ms; otherwise the timeout is 0 and each call
			// toggles it.
			if (_appPrefs.getBoolean("autoHideProgress", true)) {
				_positionBox.setAutoHideTimeout(2000);
				_positionBox.show();
			}
			else {
				_positionBox.setAutoHideTimeout(0);
				if (_positionBox.isVisible()) _positionBox.hide();
				else _positionBox.show();
			}
		}
	}

	/**
	 * Shows the progress spinner after a 500ms delay, or hides it.
	 * 
	 * @param  delayed true to show the spinner after a delay (so it doesn't show on fast searches), false to hide it.
	 */
	void	showSpinner(boolean delayed) {
		if (_spinnerView != null) {
			// Any pending delayed show is cancelled first, so a hide posted now cannot be
			// overtaken by an earlier show firing up to 500 ms later.
			_spinnerView.removeCallbacks(_showSpinner);
			if (delayed) _spinnerView.postDelayed(_showSpinner, 500);
			else _spinnerView.post(_hideSpinner);
		}
	}

	/**
	 * Utility function to show volume popup.
	 */
	void	showVolume() {
		if (_volumeBox != null) { _volumeBox.show(); }
	}

	/**
	 * Handler for view type change.
	 * 
	 * @param  type View type to switch to.
	 * @return true if switch happened, false if it didn't.
	 */
	boolean	switchView(int type) {
		// Open required screen
		// Store panel as user preference
		boolean		switched = false;
		
		// Order matters here: the old view is torn down before the new one is added, because
		// addView only builds into an empty panel. _currViewType changes only after addView, which
		// has already persisted the type itself.
		if (type != _currViewType) {
			_playerMenu.hideImmediate(); _scrim.setVisibility(View.GONE); _scrim.setAlpha(0.0f);
			removeView(_currViewType);
			addView(type);
			_currViewType = type;
			// addView already pushes home when missing, and pushMenu skips an existing "home" tag,
			// so only one home menu results.
			if (type == FULL_VIEW) {
				pushMenu("home", false);
			}
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.VIEW_SWITCHED"));
			switched = true;
		}
		return switched;
	}

	/**
	 * Change view type to the user-specified one.
	 * 
	 * @param  intent Intent containing the view type.
	 */
	boolean	switchView(Intent intent) {
		// A missing "type" extra falls back to the current type, which makes the switch a no-op
		// returning false.
		return switchView(intent.getIntExtra("type", _currViewType));
	}

	/**
	 * Toggle PlayerMenu on and off by animating a slide down/up. Side effects include fading the scrim.
	 * 
	 */
	void	togglePlayerMenu() {
		_scrim.animate().setDuration(100);
		if (_playerMenu.isVisible()) {
			_playerMenu.hide();
			// The scrim stays visible while the header menu is still showing, since both share it.
			if (!((_headerMenu != null) && _headerMenu.isVisible())) {
				_scrim.animate().alpha(0.0f);
			}
		} else {
			_playerMenu.show();
			_scrim.animate().alpha(1.0f);
		}
	}

	/**
	 * Toggle ServerOptions box in tablet mode.
	 */
	void	toggleServerOptions() {
		if (_serverOptionsFragment != null) { _serverOptionsFragment.toggle(); }
	}
}
