/*
 * Drives the action-bar search box. Each text change restarts a 500 ms timer, and when it fires
 * SearchRunnable sends the searches; LocalSearchCallback and RadioSearchCallback broadcast the
 * replies, tagged with _callbackId. The owning screen routes those broadcasts to
 * handleLocalSearchReturn and handleRadioSearchReturn, which fill the SearchResults panel. Tapping
 * a result row calls handleSearchItemClick, which builds a browse request for ContentListFragment.
 * The listeners and handleSearchClick use _searchItem and _lHelper without null checks, so
 * onCreateOptionsMenu and setLayoutHelper have to run before the box is used.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.google.analytics.tracking.android.bm;

import java.util.HashMap;

public class SearchBoxHelper implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener, TextWatcher {
	ServerManager _mService;
	private SearchView _searchView;
	private MenuItem _searchItem;
	private LayoutHelper _lHelper;
	private SearchResults _searchResultsHandler;
	private Activity _actv;
	private bm _tracker;
	/**
	 * Handler bound to the thread that builds this helper; it delays and cancels the pending
	 * search.
	 */
	private Handler _mHandler = new Handler();
	/**
	 * Latest non-empty query text. SearchRunnable reads it when the timer fires, and
	 * sendSearchCommand reads it when a result row is tapped.
	 */
	String _searchString = "";
	LocalBroadcastManager _lbm;
	/**
	 * Added as the category on every search broadcast, so receivers can filter to this helper's
	 * screen.
	 */
	String _callbackId;
	
	SearchBoxHelper(Activity actv, LocalBroadcastManager lbm, String id, bm t) {
		_actv = actv;
		_lbm = lbm;
		_callbackId = id;
		_tracker = t;
	}
	
	/**
	 * A single shared instance, so removeCallbacks can cancel exactly the pending search before a
	 * new one is posted.
	 */
	private Runnable _doSearch = new SearchRunnable(this);
	private void sendEvent(String cat, String action, String label, long value) {
		if (_tracker != null) {
			_tracker.a(cat, action, label, value);
		}
	}
	
	SqueezeCmd.RequestCallback _localSearchReturn = new LocalSearchCallback(this);

	SqueezeCmd.RequestCallback _radioSearchReturn = new RadioSearchCallback(this);

	void collapseSearchView() {
		if (_searchItem != null) {
			_searchItem.collapseActionView();
		}
	}

	/**
	 * Counts of -1 come from SearchRunnable and show progress spinners; updates that arrive while
	 * the panel is hidden are dropped.
	 */
	void handleLocalSearchReturn(Intent intent) {
		// Set number of search results
		if (_searchResultsHandler != null && _searchResultsHandler.isResultsVisible()) {
			_searchResultsHandler.setLocalSearchResults(intent.getIntExtra("artists", 0), 
					intent.getIntExtra("albums", 0), 
					intent.getIntExtra("genres", 0), 
					intent.getIntExtra("songs", 0));
		}		
	}
	
	void handleRadioSearchReturn(Intent intent) {
		if (_searchResultsHandler != null && _searchResultsHandler.isResultsVisible()) {
			_searchResultsHandler.setRadioSearchResult(intent.getIntExtra("count", 0));
		}		
	}
	
	void handleSearchClick() {
		if (_mService != null) {
			if (_searchItem.isActionViewExpanded()) {
				_searchItem.collapseActionView();
			} else {
				_searchItem.expandActionView();
			}
		}
	}
	
	/**
	 * tc is the count text shown in the tapped row. A blank row, which is what a pending row
	 * shows, sends nothing, and neither does a count of zero. Below version 760 the caller's cmds
	 * become the command, with menu, menuStyle and _searchType params. Otherwise the command is
	 * browselibrary items with the mode. For example, tapping Albums showing 3 on a newer server
	 * sends browselibrary items with mode albums and search set to _searchString.
	 */
	private void sendSearchCommand(String tc, int version, SqueezeCmd cmd, 
			String mode, String search, String menuStyle, 
			String title, Object ... cmds) {
		if (_mService != null && _mService.isConnected() && 
				tc != null && !tc.trim().isEmpty()) {
	        sendEvent("Features", "Search", title, 0); 
	        int search_count = Integer.valueOf(tc, 10); 
			if (search_count > 0) {
				HashMap<String, Object> actionMap = new HashMap<String, Object>();
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (version < 760) { 
					params.put("menu_all", 1);
					params.put("party", "");
					if (mode != null) {
						params.put("_searchType", mode);
					}
					params.put("menu", search);
					if (menuStyle != null) {
						params.put("menuStyle", menuStyle);
					}
					actionMap.put("cmd", cmds);
				} else { // Newer server versions browse the library directly
					params.put("menu", "browselibrary");
					params.put("mode", mode);
					actionMap.put("cmd", new Object[] { "browselibrary", "items" });
				}
				params.put("search", _searchString);
				actionMap.put("params", params);
				HashMap<String, Object> item = new HashMap<String ,Object>();
				item.put("text", title);
				ContentListFragment.loadItem(_actv, cmd, _callbackId, actionMap, item, -1, null);
				// Collapsing fires onMenuItemActionCollapse, which hides the header menu and
				// detaches the query listener; when the box is not expanded, the layout helper
				// hides its own search box and opens the slide panels instead.
				if (_searchItem != null && _searchItem.isActionViewExpanded()) {
					_searchItem.collapseActionView();
				} else {
					_lHelper.hideSearchBox();
					_lHelper.openAllSlidePanels();
				}
			}
		}	
	}
	
	/**
	 * Radio passes version 0, so it always takes the branch that sends the caller's search items
	 * command. BrowseSearch passes the fixed count "1", so it is sent whenever the service is
	 * connected.
	 */
	void handleSearchItemClick(View v) {
		if (_mService != null && _mService.isConnected()) {
			ServerManager.ServerVersion v2 = _mService.getServerVersion();
			SqueezeCmd currPlayer = _mService.getCurrentConnection();
			switch (v.getId()) {
			case R.id.SearchArtists:
				sendSearchCommand(((TextView)v.findViewById(R.id.RandomMixSearchResultArtists)).getText().toString(), v2.local, currPlayer,
						"artists", "album", null, 
						"Artists", "artists");
			break;
			case R.id.SearchAlbums:
				sendSearchCommand(((TextView)v.findViewById(R.id.RandomMixSearchResultAlbums)).getText().toString(), v2.local, currPlayer,
						"albums", "track", null,
						"Albums", "albums");
			break;
		
			case R.id.SearchGenres:
				sendSearchCommand(((TextView)v.findViewById(R.id.RandomMixSearchResultGenres)).getText().toString(), v2.local, currPlayer,
						"genres", "artists", null,
						"Genres", "genres");
			break;
		
			case R.id.SearchSongs:
				sendSearchCommand(((TextView)v.findViewById(R.id.RandomMixSearchResultSongs)).getText().toString(), v2.local, currPlayer, 
						"tracks", "track", "album", 
						"Songs",  
						"tracks");
			break;
			
			case R.id.SearchRadio:
				sendSearchCommand(((TextView)v.findViewById(R.id.RandomMixSearchResultRadio)).getText().toString(), 0, currPlayer, 
						null, "search", null,
						"Radio",  
						"search", "items");
			break;
			
			case R.id.BrowseSearch:
				sendSearchCommand("1", 0, currPlayer, 
						null, "globalsearch", null,
						"Search",  
						"globalsearch", "items");
				break;
			}
		} 
	}
	
	/**
	 * Must run before the expand, collapse and click handlers, which rely on _searchItem and
	 * _searchView being set here.
	 */
	void onCreateOptionsMenu(Menu menu) {
		_searchItem = menu.findItem(R.id.action_search);
		_searchView = (SearchView)_searchItem.getActionView(); 
		_searchItem.setOnActionExpandListener(this);
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		_lHelper.hideHeaderMenu();
		if (_searchView != null) {
			_mHandler.removeCallbacks(_doSearch);
			_searchView.setOnQueryTextListener(null);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		if (_mService != null && _mService.isConnected()) {
			// Hide the header menu.
			_lHelper.hideHeaderMenu();
			if (_searchView != null) {
				_searchView.setOnQueryTextListener(this);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (_mService != null) {
			_mHandler.removeCallbacks(_doSearch);
			final int len = newText.length();
			if (len > 0) {
				setSearchResultsVisible(true);
				_searchString = newText;
				_mHandler.postDelayed(_doSearch, 500);
			} else {
				setSearchResultsVisible(false);
			}
		} 
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		// Nothing to do (performing text change action above).
		return false;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Nothing to do
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Nothing to do
	}

	/**
	 * Routes plain text-field edits through the same debounced path as the SearchView.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
        onQueryTextChange(s.toString());
	}
	
	void setLayoutHelper(LayoutHelper lh) {
		_lHelper = lh;
	}
	
	void setSearchResultsHandler(SearchResults handler) {
		_searchResultsHandler = handler;
		
	}

	/**
	 * Changes visibility only on an actual change, because hiding also resets every count.
	 */
	void setSearchResultsVisible(boolean visible) {
		if (_searchResultsHandler != null) {
			if (_searchResultsHandler.isResultsVisible() != visible) {
				_searchResultsHandler.setResultsVisibility(visible);
			}
		}
	}
	
	void setService(ServerManager service) {
		_mService = service;
	}
}
