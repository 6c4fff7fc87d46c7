/*
 * Shows one list of server items and turns clicks on its rows, context menus and header menu into
 * server commands or new lists. The static loadItem, contentClick and handleCmds work without a
 * fragment instance: contentClick picks the action of an item, handleCmds decides whether to send
 * it, open the image viewer or open a list, and loadItem sends the first request of that new list.
 * On the instance side, onCreate reads the arguments, builds the adapter and registers the reload
 * receiver. onCreateView wires the views, onStart binds the service and starts the list display,
 * and onResume registers the event receiver, which onPause removes again. _list is shared by the
 * adapter, the page loader and every click handler, and its size is taken as the length of the
 * whole list.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.MainActivity.ItemTypes;
import com.garmerex.android.sqzctrl.dialog.TextInputDialog;
import com.garmerex.android.sqzctrl.dialog.TimeInputDialog;
import com.garmerex.android.sqzctrl.download.SongDownloadManager;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A server list (albums, artists, tracks, ...). The first items arrive in the arguments, the rest
 * are fetched page by page as rows are drawn. Its callbacks and listeners are the top-level
 * helper classes that take this fragment in their constructor.
 */
public class ContentListFragment extends ContentFragment implements LookAheadConnector.LookAheadListener, PageLoadHelper.Listener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Items asked for in one request; the first request of a list asks for as many.
	 */
	private static final int REQUEST_SIZE = 100;

	/**
	 * Bound to the main looper, so DeleteMode's delete reply runs its follow-up on the UI thread.
	 */
	static final Handler _mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The list request last sent by loadItem, until its answer arrives. Read and written under the
	 * activity's lock.
	 */
	static ContentQueryReturn currQuery = null;

	LocalBroadcastManager _lbm;
	SqueezeCmd _sqzCmd;
	ServerManager _mService;
	/**
	 * Cleared in onStop so that the next onStart binds the service again.
	 */
	boolean _mBound = false;
	ListTypes _listType;
	ListTypes _headerMenuPanelType;
	HashMap _action;
	HashMap _baseItem;
	HashMap _prevActions;
	HashMap<String, Object> _baseActions;
	int _baseIndex;
	String _title;
	String _albumSortMethod;
	/**
	 * Null means no filter; otherwise it is sent as the search in every list command built by
	 * buildCmdList.
	 */
	String _filterString = null;
	String _trackInfoItemsParams;
	/**
	 * Row positions of the list view, context menu ids and the indexes used in DeleteMode all
	 * index into this list.
	 */
	ArrayList _list;
	ArrayList<HashMap<String, Object>> _menuPanelExtraItems;
	boolean _hasArt, _haveAdd, _multiLine;
	PageLoadHelper _plHelper;
	LookAheadConnector _lookAheadConnector;
	ContentListAdapter _adapter;
	ListView _contentList;
	ListView _jumpList;
	Object[] _jumpListArray;
	EditText _filterText;
	View _btn_clear;
	Runnable _filterList = new FilterRunnable(this);
	ActionMode _mActionMode;
	/**
	 * Kept for the fragment's lifetime; its selection is cleared each time the action mode ends.
	 */
	DeleteMode mActionModeCallback = new DeleteMode(this);
	/**
	 * The id params of the listed object (artist_id, album_id, playlist_id ...), from the action's
	 * params and the base item's itemsParams.
	 */
	HashMap _sourceItem = new HashMap();
	private View _filterBar, _jumpListButton;
	private ListDisplayTask _displayTask;
	private final BoundServiceConnection _connection = new BoundServiceConnection(this);
	private final ReloadBroadcastReceiver _reloadReceiver = new ReloadBroadcastReceiver(this);
	private final ContentEventReceiver _eventReceiver = new ContentEventReceiver(this);
	/**
	 * Built in onCreate and registered only between onResume and onPause, so these events reach
	 * just the fragment on screen.
	 */
	private IntentFilter _eventFilter;

	/**
	 * Called back with the nextWindow of a sent command; data is [Activity, nextWindow, item].
	 */
	private static final SqueezeCmd.RequestCallback _nextWindowReturn = new SqueezeCmd.RequestCallback() {
		@Override
		public boolean onFailure(Object info, Object data) {
			// The activity at data[0] supplies the broadcast manager for the error message.
			LocalBroadcastManager.getInstance((Activity) ((Object[]) data)[0]).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
					.putExtra("message", "Error sending command: " + info.toString()));
			return true;
		}

		@Override
		public void onSuccess(Object result, Object data) {
			Object[] args = (Object[]) data;
			// The reply itself is not used; only the window named in args[1] is opened.
			showNextWindow((Activity) args[0], (String) args[1], (HashMap) args[2]);
		}
	};

	/**
	 * Opens the image viewer with the images of the reply; data is [Activity, title, server url,
	 * bigArtwork]. A big artwork reply is one image, any other reply lists them in item_loop.
	 */
	private static final SqueezeCmd.RequestCallback _imageViewerReturn = new SqueezeCmd.RequestCallback() {
		@Override
		public boolean onFailure(Object info, Object data) {
			LocalBroadcastManager.getInstance((Activity) ((Object[]) data)[0]).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
					.putExtra("message", "Error fetching images: " + info.toString()));
			return true;
		}

		@Override
		public void onSuccess(Object result, Object data) {
			Object[] args = (Object[]) data;
			Map resp = (Map) result;
			// A missing item_loop leaves items null, and the loop below then adds nothing.
			Object[] items = (Boolean) args[3] ? new Object[] { resp } : (Object[]) resp.get("item_loop");
			ArrayList imageList = new ArrayList();
			for (int i = 0; items != null && i < items.length; i++) {
				Map item = (Map) items[i];
				// Entries whose icon does not resolve to a String URL against the server url in
				// args[2] are dropped; the caption falls back to the item's text.
				Object url = Utils.getIcon((String) args[2], item);
				if (url instanceof String) {
					HashMap image = new HashMap();
					image.put("url", url);
					image.put("caption", item.containsKey("caption") ? item.get("caption") : item.get("text"));
					imageList.add(image);
				}
			}
			// When no entry has an image, the viewer is not opened.
			if (!imageList.isEmpty())
				LocalBroadcastManager.getInstance((Activity) args[0]).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PUSH_IMAGEVIEWER")
						.putExtra("title", (String) args[1]).putExtra("imageList", imageList));
		}
	};

	public ContentListFragment() {
		// Required empty public constructor
	}

	public static ContentListFragment newInstance(Bundle args) {
		// The class name plus the current milliseconds make the id differ between instances;
		// onCreate uses it as a category of the reload and event filters.
		args.putString("callbackId", ContentListFragment.class.getName() + "." + System.currentTimeMillis());
		// The milliseconds are truncated to an int; onContextItemSelected compares menu groups
		// with _contextGroup to pick out this list's entries.
		args.putInt("contextGroup", (int) System.currentTimeMillis());
		ContentListFragment fragment = new ContentListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static void loadItem(Activity activity, SqueezeCmd sqzCmd, String callbackId, Map action, Map baseItem, int pos,
			HashMap prevActions) {
		// Same as the full form with ParentType.CONTENT.
		loadItem(activity, sqzCmd, callbackId, ParentType.CONTENT, (HashMap) action, (HashMap) baseItem, pos, prevActions);
	}

	public static void loadItem(Activity activity, SqueezeCmd sqzCmd, String callbackId, ParentType parentType, HashMap action,
			HashMap baseItem, int pos, HashMap prevActions) {
		// reqIdx -1 and no input params.
		loadItem(activity, sqzCmd, callbackId, parentType, action, baseItem, pos, prevActions, -1, null);
	}

	/**
	 * Sends the first request of a new list. ContentQueryReturn then pushes the new fragment; its
	 * data is [action, baseItem, pos, listType, prevActions, command list, parentType].
	 */
	private static void loadItem(Activity activity, SqueezeCmd sqzCmd, String callbackId, ParentType parentType, HashMap action,
			HashMap baseItem, int pos, HashMap prevActions, int reqIdx, Object[] inputParams) {
		// Without a command array nothing is sent and no spinner is shown.
		if (activity == null || sqzCmd == null || action == null || !(action.get("cmd") instanceof Object[]))
			return;
		ListTypes listType = ContentHelper.findListType(action);
		// The first request covers items 0 to REQUEST_SIZE, the same size as a later page request.
		ArrayList cmdList = ContentHelper.buildCmdList(sqzCmd.getType(), listType, action, baseItem, 0, REQUEST_SIZE, reqIdx, null, inputParams);
		ContentQueryReturn query = new ContentQueryReturn(activity, sqzCmd, callbackId);
		// A second load started before the first answer cancels the pending one, so only the
		// newest request can push a list.
		synchronized (activity) {
			if (currQuery != null)
				currQuery.cancel();
			currQuery = query;
		}
		// The spinner is shown before the command goes out.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER").putExtra("visible", true));
		sqzCmd.sendCurrentPlayerCmd(new Object[] { action, baseItem, pos, listType, prevActions, new ArrayList(cmdList), parentType },
				query, cmdList.toArray());
	}

	public static void loadImageViewer(Activity activity, SqueezeCmd sqzCmd, String title, boolean bigArtwork, Object[] cmd) {
		// A null command sends nothing.
		if (cmd != null)
			sqzCmd.sendCurrentPlayerCmd(new Object[] { activity, title, sqzCmd.getUrl(), bigArtwork }, _imageViewerReturn, cmd);
	}

	static void showNextWindow(Activity activity, String nextWindow, HashMap item) {
		// A null nextWindow sends no broadcast.
		if (nextWindow != null)
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_NEXT_WINDOW")
					.putExtra("nextWindow", nextWindow).putExtra("item", item));
	}

	/**
	 * A click on a list row, a context or header menu entry. Precedence: a download entry, "none",
	 * a spinner choice, an input, then the item's on/off (checkbox) or do action, which is sent as
	 * is, then its preferred and alternative action, and last the parent's preferred action.
	 * Returns true when a new list is opened.
	 */
	public static boolean contentClick(SqueezeCmd sqzCmd, ContentFragment frag, String callbackId, int position, HashMap item,
			HashMap actions, ItemTypes type, boolean fromHeaderMenu) {
		// Nothing happens without a command sender or an item.
		if (sqzCmd == null || item == null)
			return false;
		if (item.containsKey("downloadParams")) {
			Map dl = (Map) item.get("downloadParams");
			// The id may arrive as any Number and is narrowed to an int.
			int id = ((Number) dl.get("downloadId")).intValue();
			// Artist, album and playlist downloads also take the callbackId; any other type is
			// queued as a single song.
			switch ((ListTypes) dl.get("type")) {
			case ARTIST:
				SongDownloadManager.addArtist(id, callbackId);
				break;
			case ALBUM:
				SongDownloadManager.addAlbum(id, callbackId);
				break;
			case PLAYLIST:
				SongDownloadManager.addPlaylist(id, callbackId);
				break;
			default:
				SongDownloadManager.addSong(id);
			}
			return false;
		}
		// "none" under either key marks an item that does nothing when clicked.
		if ("none".equals(item.get("action")) || "none".equals(item.get("actions")))
			return false;
		if (type == ItemTypes.SPINNER) {
			// The item's "items" array holds one command per spinner entry, and position picks the
			// one sent, with no callback.
			sqzCmd.sendCurrentPlayerCmd(null, (Object[]) ((Object[]) item.get("items"))[position]);
			return false;
		}
		if (item.get("input") instanceof Map) {
			Object text = ((Map) item.get("input")).get("initialText");
			Bundle retParams = new Bundle();
			retParams.putSerializable("baseActions", frag.getBaseActions());
			// A time input takes its initial text as seconds, e.g. 3725 gives 3725 / 3600 = 1 hour
			// and 3725 / 60 % 60 = 2 minutes.
			if ("time".equals(((Map) item.get("input")).get("_inputStyle"))) {
				int secs = Utils.getInt(text, 0);
				TimeInputDialog.newInstance(callbackId, (String) item.get("text"), secs / 3600, secs / 60 % 60, item, retParams)
						.show(frag.getFragmentManager(), "time_input_dialog");
				return false;
			}
			// A non-String initial text starts the dialog empty.
			TextInputDialog.newInstance(callbackId, (String) item.get("text"), null, text instanceof String ? (String) text : "", item,
					retParams).show(frag.getFragmentManager(), "text_input_dialog");
			return false;
		}
		if (item.get("item_loop") instanceof Object[]) {
			// An item with rows of its own (checkbox, radio, choice) opens them as a submenu, which
			// reloads this list through parentCallbackId and takes its item back at baseIndex.
			Bundle args = new Bundle();
			args.putSerializable("baseItem", item);
			args.putInt("baseIndex", position);
			// The submenu inherits hasArt from this fragment's arguments.
			args.putBoolean("hasArt", frag.getArguments().getBoolean("hasArt"));
			args.putSerializable("action", frag.getAction());
			args.putSerializable("listType", frag.getListType());
			args.putString("iconUrl", sqzCmd.getUrl());
			args.putString("title", (String) item.get("text"));
			args.putString("parentCallbackId", callbackId);
			LocalBroadcastManager.getInstance(frag.getActivity()).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PUSH_SUBMENU")
					.putExtra("fragmentArgs", args));
			return false;
		}
		// The add button asks for "add", any other click for "go"; a play or add hold action on
		// the item replaces that choice.
		String pref = type == ItemTypes.ADD ? "add" : "go";
		if (item.containsKey("playHoldAction"))
			pref = (String) item.get("playHoldAction");
		else if (item.containsKey("addHoldAction"))
			pref = (String) item.get("addHoldAction");
		// The alternative is "add" only when the preference is "go", so a hold action such as
		// "play" falls back to "go".
		String alt = "go".equals(pref) ? "add" : "go";
		Map itemActions = item.get("actions") instanceof Map ? (Map) item.get("actions") : null;
		HashMap action = null;
		boolean sendOnly = false;
		if (itemActions != null) {
			// A checkbox row picks "on" or "off" from its new state, which onItemClick stored
			// before this call.
			if (type == ItemTypes.CHECKBOX)
				action = (HashMap) itemActions.get(Utils.getBoolean(item.get("checkbox"), false) ? "on" : "off");
			if (action == null)
				action = (HashMap) itemActions.get("do");
			// Only an on/off or do action is sent without opening a list; the preferred and
			// alternative actions go through handleCmds.
			sendOnly = action != null;
			if (action == null)
				action = (HashMap) itemActions.get(pref);
			if (action == null)
				action = (HashMap) itemActions.get(alt);
		}
		if (action == null) {
			// Context entries pass the row's context actions; otherwise the fragment's base
			// actions serve as the parent. Only the preferred key is tried there.
			Map parentActions = actions != null ? actions : frag.getBaseActions();
			if (parentActions == null || (action = (HashMap) parentActions.get(pref)) == null)
				return false;
		}
		// The action's own nextWindow takes precedence over the item's.
		String nextWindow = (String) (action.containsKey("nextWindow") ? action.get("nextWindow") : item.get("nextWindow"));
		if (sendOnly) {
			// Start and count of -1 build the command without a range.
			Object[] cmd = ContentHelper.buildCmdArray(sqzCmd.getType(), frag.getListType(), action, item, -1, -1, -1, null);
			if (nextWindow == null)
				sqzCmd.sendCurrentPlayerCmd(null, cmd);
			else
				sqzCmd.sendCurrentPlayerCmd(new Object[] { frag.getActivity(), nextWindow, item }, _nextWindowReturn, cmd);
			return false;
		}
		// Header menu clicks pass -1 as the position.
		return handleCmds(frag, sqzCmd, callbackId, frag.getBaseActions(), frag.getListType(), action, item, nextWindow, null,
				fromHeaderMenu ? -1 : position, -1);
	}

	/**
	 * Runs an action of an item. Blank commands only move to nextWindow, slideshows and big
	 * artwork open the image viewer, favorites answer with a dialog, actions with a "menu" param
	 * open a list. Other actions with a nextWindow or dialog input are sent, the rest open a list.
	 * Returns true when a new list is opened.
	 */
	public static boolean handleCmds(ContentFragment frag, SqueezeCmd sqzCmd, String callbackId, HashMap baseActions,
			ListTypes listType, HashMap action, HashMap item, String nextWindow, Object[] inputParams, int position, int reqIdx) {
		Activity activity = frag.getActivity();
		if (activity == null || sqzCmd == null || action == null || !(action.get("cmd") instanceof Object[]))
			return false;
		// Only the first word of the command chooses among the special cases below.
		Object cmd0 = ((Object[]) action.get("cmd"))[0];
		Map params = action.get("params") instanceof Map ? (Map) action.get("params") : null;
		int type = sqzCmd.getType();
		String text = item == null ? null : (String) item.get("text");
		if ("jiveblankcommand".equals(cmd0)) {
			showNextWindow(activity, nextWindow, item);
			return false;
		}
		// A slideshow fetches up to 200 images with "slideshow:1" added to the command.
		if (params != null && ("slideshow".equals(params.get("type")) || Utils.getBoolean(params.get("slideshow"), false))) {
			loadImageViewer(activity, sqzCmd, text, false, ContentHelper.buildCmdArray(type, listType, action, item, 0, 200, reqIdx, null, "slideshow:1"));
			return false;
		}
		if (item != null && item.containsKey("showBigArtwork")) {
			loadImageViewer(activity, sqzCmd, text, true, ContentHelper.buildCmdArray(type, listType, action, item, -1, -1, reqIdx, null));
			return false;
		}
		// Favorites are sent with a dialog reply unless the item opens a window, except from a
		// context menu.
		if ("jivefavorites".equals(cmd0) && (item == null || !item.containsKey("window") || (params != null && params.containsKey("isContextMenu")))) {
			// ActionResponseCallback shows the reply as a dialog that reports back to callbackId.
			sqzCmd.sendCurrentPlayerCmd(new Object[] { action, item, baseActions, callbackId, activity }, new ActionResponseCallback(),
					ContentHelper.buildCmdArray(type, listType, action, item, 0, 200, reqIdx, null));
			showNextWindow(activity, nextWindow, item);
			return false;
		}
		// A "menu" param that is a String other than "nowhere" always opens a list, even with a
		// nextWindow or input.
		boolean isMenu = params != null && params.get("menu") instanceof String && !"nowhere".equals(params.get("menu"));
		// Without a menu, a nextWindow or dialog input means the command is sent and this list
		// stays.
		if (!isMenu && (nextWindow != null || inputParams != null)) {
			Object[] cmd = ContentHelper.buildCmdArray(type, listType, action, item, -1, -1, reqIdx, null, inputParams);
			if (nextWindow == null)
				sqzCmd.sendCurrentPlayerCmd(null, cmd);
			else
				sqzCmd.sendCurrentPlayerCmd(new Object[] { activity, nextWindow, item }, _nextWindowReturn, cmd);
			return false;
		}
		// The current base actions become the prevActions of the new list.
		loadItem(activity, sqzCmd, callbackId, ParentType.CONTENT, action, item, position, baseActions, reqIdx, inputParams);
		return true;
	}

	/**
	 * The list command of this fragment for one range, with the filter text as search.
	 */
	final ArrayList buildCmdList(int start, int count, Object... extraArgs) {
		// reqIdx is -1 here, and _filterString narrows every page to the filter.
		return ContentHelper.buildCmdList(_sqzCmd.getType(), _listType, _action, _baseItem, start, count, -1, _filterString, extraArgs);
	}

	final void fetchHeaderMenu() {
		if (_sqzCmd == null)
			return;
		Object[] data = new Object[] { _baseItem, _sourceItem };
		// The "more" action of the base item is used first, then the one of the previous list's
		// actions.
		Map more = _baseItem.get("actions") instanceof Map ? (Map) ((Map) _baseItem.get("actions")).get("more") : null;
		if (more == null && _prevActions != null)
			more = (Map) _prevActions.get("more");
		// A menu reply is asked for items 0 to 200.
		ArrayList cmd = ContentHelper.buildCmdList(_sqzCmd.getType(), _listType, more, _baseItem, 0, 200, -1, null);
		// Without a "more" action the menu holds only the extra and type-specific entries.
		if (cmd == null)
			new HeaderMenuCallback(this).onSuccess(new HashMap(), data);
		else
			_sqzCmd.sendCurrentPlayerCmd(data, new HeaderMenuCallback(this), cmd.toArray());
	}

	final void sendEvent(String cat, String action, String label, long value) {
		// The value is boxed as a Long for the tracker.
		EasyTracker.getTracker().a(cat, action, label, Long.valueOf(value));
	}

	/**
	 * The title is broadcast only while this fragment is the one shown.
	 */
	final void setTitle(String title) {
		// Multi-line titles become one line, e.g. "Album\nArtist" gives "Album - Artist".
		_title = title.replaceAll("\n", " - ");
		if (_lbm != null && isResumed())
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", _title));
	}

	final void setupListDisplayOptions() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Art is shown only when the list has art and the global cover art setting is on.
		_adapter.setShowArt(_hasArt && ServerManager.showCoverArtInList());
		_adapter.setShowThirdLine(prefs.getBoolean("playlistTrackInfo", false));
		_adapter.setBiggerArt(prefs.getBoolean("bigArtworkIcon", false));
		_adapter.setShowDuration(prefs.getBoolean("playlistTrackDuration", false));
		// Filter and jump list are offered for lists longer than one request, and the filter
		// stays while it is set.
		boolean longList = _list.size() > REQUEST_SIZE;
		_filterBar.setVisibility(longList || _filterString != null ? View.VISIBLE : View.GONE);
		_jumpListButton.setVisibility(longList ? View.VISIBLE : View.GONE);
		if (!longList)
			_jumpList.setVisibility(View.GONE);
		else if (_sqzCmd != null)
			_sqzCmd.sendCurrentPlayerCmd(new JumpListCallback(this), buildCmdList(0, 1, "indexList:1").toArray());
	}

	/**
	 * A new adapter for _list. Once the view exists it is shown when the service is bound.
	 */
	final void makeAdapter() {
		float f = SqueezeControl.pixelDensity;
		_adapter = new ContentListAdapter(this, _list);
		// Density-independent sizes are rounded to pixels, e.g. at density 1.5: 10 * 1.5 + 0.5 =
		// 15.5, which is 15 px, and 2 * 1.5 + 0.5 = 3.5, which is 3 px.
		_adapter.setPadding((int) ((10 * f) + 0.5f), (int) ((2 * f) + 0.5f));
		_adapter.setOnItemSelectedListener(this);
		_adapter.setAddButtonListener(this);
		_lookAheadConnector = new LookAheadConnector(_adapter, this);
		// The connector asks for pages of 20 rows through onAcquirePage.
		_lookAheadConnector.setPageSize(20);
		_lookAheadConnector.setLookAhead(2);
		// Before onCreateView the list view is null; onStart calls showList then.
		if (_contentList != null)
			showList();
	}

	private void showList() {
		// Any earlier display task is interrupted so that one task at most waits to show the list.
		if (_displayTask != null)
			_displayTask.interrupt();
		_displayTask = new ListDisplayTask(_connection);
		_displayTask.start();
	}

	ListView getListView() {
		return _contentList;
	}

	void setEmptyText(CharSequence text) {
		((TextView) _contentList.getEmptyView()).setText(text);
	}

	@Override
	public HashMap getAction() {
		return _action;
	}

	@Override
	public HashMap getBaseActions() {
		return _baseActions;
	}

	@Override
	public int getBaseIndex() {
		return _baseIndex;
	}

	@Override
	public HashMap getBaseItem() {
		return _baseItem;
	}

	@Override
	public ArrayList getItems() {
		return _list;
	}

	@Override
	public ListTypes getListType() {
		return _listType;
	}

	@Override
	public HashMap getPrevActions() {
		return _prevActions;
	}

	@Override
	public Object[] getQuery() {
		// Returns the command array stored in the action itself.
		return (Object[]) _action.get("cmd");
	}

	@Override
	public void onAcquirePage(long page, int pageSize, boolean reverse) {
		// Page 3 with size 20 starts at 60 and ends at 80, clamped to the list size; a negative
		// page or a start past the end loads nothing.
		int start = (int) (page * pageSize);
		if (page < 0 || start >= _list.size())
			return;
		_plHelper.loadPage(start, Math.min(start + pageSize, _list.size()), reverse);
	}

	@Override
	public void onClick(View v) {
		// The three dots open the item's menu, any other button runs its add action.
		int position = _contentList.getPositionForView(v);
		HashMap item = position == ListView.INVALID_POSITION ? null : (HashMap) _list.get(position);
		if (item == null)
			return;
		// The three-dots drawable id stored under addButton marks rows whose button opens the
		// context menu.
		if (Integer.valueOf(R.drawable.plusdrawables_three_dots_48x48n).equals(item.get("addButton")))
			getActivity().openContextMenu(v);
		else
			contentClick(_sqzCmd, this, _callbackId, position, item, null, ItemTypes.ADD, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Entries of other groups, or ids past the end of the list, go to the default handling.
		if (menuItem.getGroupId() != _contextGroup || menuItem.getItemId() >= _list.size())
			return super.onContextItemSelected(menuItem);
		// The item id is the row position and the order is the index into contextItems, as set in
		// onCreateContextMenu.
		HashMap item = (HashMap) _list.get(menuItem.getItemId());
		ArrayList contextItems = item == null ? null : (ArrayList) item.get("contextItems");
		if (contextItems != null)
			contentClick(_sqzCmd, this, _callbackId, -1, (HashMap) contextItems.get(menuItem.getOrder()), (HashMap) item.get("contextActions"),
					ItemTypes.DEFAULT, false);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		_lbm = LocalBroadcastManager.getInstance(getActivity());
		_action = (HashMap) args.getSerializable("action");
		_baseItem = (HashMap) args.getSerializable("baseItem");
		_baseActions = (HashMap<String, Object>) args.getSerializable("baseActions");
		_prevActions = (HashMap) args.getSerializable("prevActions");
		_list = (ArrayList) args.getSerializable("list");
		_listType = (ListTypes) args.getSerializable("listType");
		_albumSortMethod = args.getString("albumSortMethod");
		_menuPanelExtraItems = (ArrayList<HashMap<String, Object>>) args.getSerializable("menuPanelExtraItems");
		_baseIndex = args.getInt("baseIndex");
		_hasArt = args.getBoolean("hasArt");
		_haveAdd = args.getBoolean("haveAdd");
		_multiLine = args.getBoolean("multiLine");
		_title = args.getString("title");
		// the itemsParams key of the base actions, looked up as in ContentHelper.processQueryReturn
		if (_baseActions != null) {
			// "more" is looked up first, then "add" or "go" depending on haveAdd.
			Map baseItemParams = (Map) _baseActions.get("more");
			if (baseItemParams == null)
				baseItemParams = (Map) _baseActions.get(_haveAdd ? "add" : "go");
			if (baseItemParams != null)
				_trackInfoItemsParams = (String) baseItemParams.get("itemsParams");
		}
		// The action params go in first, so an equal key in the base item's itemsParams map
		// replaces them.
		if (_action.get("params") instanceof Map)
			_sourceItem.putAll((Map) _action.get("params"));
		if (_baseItem.get(_action.get("itemsParams")) instanceof Map)
			_sourceItem.putAll((Map) _baseItem.get(_action.get("itemsParams")));
		// Playlist wins over album and album over artist when several ids are present.
		_headerMenuPanelType = _sourceItem.containsKey("playlist_id") ? ListTypes.PLAYLIST
				: _sourceItem.containsKey("album_id") ? ListTypes.ALBUM
				: _sourceItem.containsKey("artist_id") ? ListTypes.ARTIST : ListTypes.NONE;
		_plHelper = new PageLoadHelper(this, REQUEST_SIZE);
		// The arguments' reqIdx goes to the page loader along with the current size.
		_plHelper.setListSize(_list.size(), args.getInt("reqIdx"));
		// At this point the view does not exist yet, so the list is shown later from onStart.
		makeAdapter();
		// Reloads reach this list while it waits in the back stack, so the receiver stays until
		// onDestroy.
		IntentFilter reloadFilter = new IntentFilter();
		reloadFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_CONTENT_FRAGMENT");
		reloadFilter.addCategory(_callbackId);
		reloadFilter.addAction("com.garmerex.android.sqzctrl.RELOAD");
		reloadFilter.addAction("com.garmerex.android.sqzctrl.RELOAD_COMPLETE");
		_lbm.registerReceiver(_reloadReceiver, reloadFilter);
		_eventFilter = new IntentFilter();
		_eventFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU");
		_eventFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_eventFilter.addCategory(SongDownloadManager.EVENT_DOWNLOAD_MANAGER);
		_eventFilter.addCategory(_callbackId);
		_eventFilter.addAction("com.garmerex.android.sqzctrl.REQUEST_HEADER_MENU");
		_eventFilter.addAction("com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK");
		_eventFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		_eventFilter.addAction("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN");
		_eventFilter.addAction("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN");
		_eventFilter.addAction("com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN");
		_eventFilter.addAction("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT");
		_eventFilter.addAction(SongDownloadManager.FETCHED_TRACKS);
		_eventFilter.addAction("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN");
	}

	/**
	 * The menu is filled from the item's cached entries, or from the reply to its "more" action,
	 * which ContextMenuCallback puts in place of the loading entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A long press on the list supplies the position; a context menu opened for another view,
		// such as the three-dots button, finds it from that view.
		int position = menuInfo instanceof AdapterView.AdapterContextMenuInfo ? ((AdapterView.AdapterContextMenuInfo) menuInfo).position
				: _contentList.getPositionForView(v);
		HashMap item = position == ListView.INVALID_POSITION ? null : (HashMap) _list.get(position);
		if (item == null || _sqzCmd == null)
			return;
		menu.setHeaderTitle((String) item.get("text_title"));
		ArrayList contextItems = (ArrayList) item.get("contextItems");
		if (contextItems != null) {
			// Each entry's id is the row position and its order the index into contextItems, which
			// onContextItemSelected reads back.
			for (int i = 0; i < contextItems.size(); i++)
				menu.add(_contextGroup, position, i, (String) ((Map) contextItems.get(i)).get("text"));
			return;
		}
		Map more = item.get("actions") instanceof Map ? (Map) ((Map) item.get("actions")).get("more") : null;
		if (more == null && _baseActions != null)
			more = (Map) _baseActions.get("more");
		ArrayList cmd = ContentHelper.buildCmdList(_sqzCmd.getType(), _listType, more, item, 0, 200, -1, null);
		if (cmd != null) {
			// A single loading entry stands in until the reply arrives.
			menu.add(0, 0, 0, R.string.loading);
			_sqzCmd.sendCurrentPlayerCmd(new Object[] { new ArrayList(), item, item, menu, position }, new ContextMenuCallback(this),
					cmd.toArray());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.menu, container, false);
		_contentList = (ListView) rootView.findViewById(R.id.list);
		_contentList.setEmptyView(rootView.findViewById(android.R.id.empty));
		_contentList.setOnItemClickListener(this);
		// The scrollbar sits on the left, away from the jump list button.
		_contentList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		registerForContextMenu(_contentList);
		_jumpList = (ListView) rootView.findViewById(R.id.jump_list);
		_jumpList.setOnItemClickListener(new JumpListItemClickListener(this));
		_jumpListButton = rootView.findViewById(R.id.jump_list_button);
		_jumpListButton.setOnClickListener(new JumpListToggleListener(this));
		_filterBar = rootView.findViewById(R.id.filter_bar);
		_filterText = (EditText) rootView.findViewById(R.id.filter_text);
		// A filter kept across a view rebuild is shown again, and the clear button is visible only
		// while it is set.
		_filterText.setText(_filterString);
		_filterText.addTextChangedListener(new FilterTextWatcher(this));
		_btn_clear = rootView.findViewById(R.id.filter_clear);
		_btn_clear.setVisibility(_filterString == null ? View.INVISIBLE : View.VISIBLE);
		_btn_clear.setOnClickListener(new ClearFilterClickListener(this));
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Stops a display task still waiting, then removes the reload receiver registered in
		// onCreate.
		if (_displayTask != null)
			_displayTask.interrupt();
		_lbm.unregisterReceiver(_reloadReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		HashMap item = (HashMap) parent.getItemAtPosition(position);
		if (item == null)
			return;
		ItemTypes type = ItemTypes.DEFAULT;
		// Rows that are neither checkbox nor radio keep the default type.
		switch (Utils.getInt(item.get("viewType"), -1)) {
		case ContentListAdapter.CHECKBOX_ROW:
			type = ItemTypes.CHECKBOX;
			CheckedTextView checkbox = ((ContentListAdapter.ViewHolder) view.getTag()).check;
			// The checkbox is toggled before contentClick so the on or off action matches the new
			// state, stored as 1 or 0.
			checkbox.toggle();
			item.put("checkbox", checkbox.isChecked() ? 1 : 0);
			break;
		case ContentListAdapter.RADIO_ROW:
			int selectedIndex = _adapter.getSelectedIndex();
			// The previously selected radio row is cleared before the clicked one is marked, so
			// one row holds radio 1.
			if (selectedIndex > -1 && _list.get(selectedIndex) != null)
				((Map) _list.get(selectedIndex)).put("radio", 0);
			item.put("radio", 1);
			_adapter.setSelectedIndex(position);
			_adapter.notifyDataSetChanged();
			break;
		}
		contentClick(_sqzCmd, this, _callbackId, position, item, null, type, false);
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		HashMap item = (HashMap) parent.getTag();
		// selectedIndex is kept 1-based, so position 0 is stored as 1; a callback for the entry
		// already chosen sends nothing.
		if (!(Utils.getInt(item.get("selectedIndex"), -1) - 1 == position)) {
			item.put("selectedIndex", position + 1);
			contentClick(_sqzCmd, this, _callbackId, position, item, null, ItemTypes.SPINNER, false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	@Override
	public void onPause() {
		// An open delete mode is ended before the fragment leaves the screen.
		if (_mActionMode != null)
			_mActionMode.finish();
		// Pairs with the registration in onResume.
		_lbm.unregisterReceiver(_eventReceiver);
		super.onPause();
	}

	@Override
	public void onPreload(int i) {
	}

	/**
	 * ItemLoopCallback puts the page into _list at start; data is [start, command list].
	 */
	@Override
	public void onRequestData(int start, int limit) {
		if (_sqzCmd == null)
			return;
		// The page command carries the same filter as the first request.
		ArrayList cmdList = buildCmdList(start, limit);
		_sqzCmd.sendCurrentPlayerCmd(new Object[] { start, new ArrayList(cmdList) }, new ItemLoopCallback(this), cmdList.toArray());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Title and header menu state are sent again on each resume, since setTitle broadcasts
		// only while resumed.
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", _title));
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ENABLE_HEADER_MENU").putExtra("hasHeaderMenu", true)
				.putExtra("menuState", HeaderMenu.HeaderState.CONTENT));
		_lbm.registerReceiver(_eventReceiver, _eventFilter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding happens only when no binding is recorded.
		if (!_mBound)
			getActivity().bindService(new Intent(getActivity(), ServerManager.class), _connection, Context.BIND_AUTO_CREATE);
		showList();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Reset before unbinding so the next onStart binds again.
		_mBound = false;
		try {
			getActivity().unbindService(_connection);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the list command again; ContentListCallback gets [stack, command list] and passes the
	 * stack on to ListItemsCallback, which tells the next fragment on it.
	 */
	@Override
	public void reload(Stack stack) {
		if (_sqzCmd == null)
			return;
		// A reload asks for the first REQUEST_SIZE items again, with the current filter.
		ArrayList cmdList = buildCmdList(0, REQUEST_SIZE);
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER").putExtra("visible", true));
		_sqzCmd.sendCurrentPlayerCmd(new Object[] { stack, new ArrayList(cmdList) }, new ContentListCallback(this), cmdList.toArray());
	}

	/**
	 * Selects tracks of a saved playlist and deletes them from it on "done".
	 */
	static class DeleteMode implements ActionMode.Callback, AdapterView.OnItemClickListener {
		/**
		 * Holds Integer positions, matched by value in onItemClick.
		 */
		private final ArrayList _selectedPositions = new ArrayList();
		final ContentListFragment fragment;

		DeleteMode(ContentListFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * The highest index goes first so each delete leaves the lower indexes in place. The list
		 * is reloaded once the last delete is answered.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.done && _selectedPositions.size() > 0 && fragment._sqzCmd != null) {
				// For example, rows 3, 7 and 5 are deleted as 7, 5 and then 3.
				Collections.sort(_selectedPositions, Collections.reverseOrder());
				Object playlistId = fragment._sourceItem.get("playlist_id");
				for (int i = 0; i < _selectedPositions.size(); i++)
					fragment._sqzCmd.sendServerCmd(i < _selectedPositions.size() - 1 ? null : _deleteReturn, "playlists", "edit", "cmd:delete",
							"playlist_id:" + playlistId, "index:" + _selectedPositions.get(i));
			}
			// The mode ends whether or not anything was deleted.
			mode.finish();
			return true;
		}

		private final SqueezeCmd.RequestCallback _deleteReturn = new SqueezeCmd.RequestCallback() {
			@Override
			public boolean onFailure(Object info, Object data) {
				fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
						.putExtra("message", "Error deleting songs: " + info.toString()));
				return true;
			}

			@Override
			public void onSuccess(Object result, Object data) {
				// The follow-up is posted to the main thread's handler.
				_mHandler.post(new DeleteModeRunnable(DeleteMode.this));
			}
		};

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			fragment.getActivity().getMenuInflater().inflate(R.menu.delete_mode, menu);
			mode.setTitle(R.string.delete_songs);
			// While the mode is open, a row click toggles its selection and long presses are off.
			fragment._contentList.setOnItemClickListener(this);
			fragment._contentList.setLongClickable(false);
			// The adapter reads this same list to mark the selected rows.
			fragment._adapter.setSelectedPositions(_selectedPositions);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the fragment's reference and restores normal clicks, long presses and row
			// marks.
			fragment._mActionMode = null;
			_selectedPositions.clear();
			fragment._contentList.setOnItemClickListener(fragment);
			fragment._contentList.setLongClickable(true);
			fragment._adapter.setSelectedPositions(null);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is left unchanged.
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Integer objects make remove drop the value, not the element at that index.
			if (_selectedPositions.indexOf(Integer.valueOf(position)) == -1)
				_selectedPositions.add(Integer.valueOf(position));
			else
				_selectedPositions.remove(Integer.valueOf(position));
			// Redraws rows so the selection marks follow the change.
			fragment._adapter.notifyDataSetChanged();
		}
	}
}
