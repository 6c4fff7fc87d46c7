/*
 * Shows the current player's playlist in a list that can be reordered and trimmed, and routes
 * playlist events, header-menu choices, context menus and dialog results to the server and to
 * PlaylistManager. The fragment binds to ServerManager on resume and unbinds on pause. Once
 * connected it pokes PlaylistManager, whose broadcasts reach EventReceiver and refresh the adapter
 * that LookAheadConnector pages into the list. Context menus open with placeholders, fetch their
 * real entries from the server through buildCmdArray, and cache them on the row's map; a later
 * click is resolved by handleContextClick and handleCmds. The static helpers take the activity and
 * connection as parameters and report through the shared static LocalBroadcastManager, which
 * onCreate must set before any of them runs.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garmerex.android.sqzctrl.dialog.ConfirmDialog;
import com.garmerex.android.sqzctrl.dialog.InputDialog;
import com.garmerex.android.sqzctrl.dialog.TextInputDialog;
import com.garmerex.android.sqzctrl.download.SongDownloadManager;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaylistFragment extends Fragment implements LookAheadConnector.LookAheadListener, ReorderDeleteListView.DropListener,
															ReorderDeleteListView.RemoveListener, AdapterView.OnItemClickListener,
															View.OnClickListener {
	/**
	 * Header-menu and dialog request codes. SAVE, CLEAR, DOWNLOAD and DELETE are stored as "cmd"
	 * in makeHeaderPanel and read back when a header item is clicked. CLEAR, DOWNLOAD and
	 * OVERWRITE come back as the "type" extra of the confirm dialog's result broadcasts.
	 */
	private final static int OVERWRITE = 3;
	private static final int CLEAR = 1;
	private static final int DOWNLOAD = 2;
	/**
	 * The position in this list is what handleNextWindow switches on, so reordering it changes
	 * which broadcast each nextWindow value produces. handleCmds also uses it to decide whether to
	 * send a command directly or to open a content list.
	 */
	private static final List nextWinTypes = Arrays.asList("nowPlaying","parent","grandparent","refresh");
	private static final int SAVE = 0;
	private static final int DELETE = 3;
	
	private static final String TAG = "PlaylistFragment";

	public static final String NO_CONTEXT_MENU = "NO_MENU";
	/**
	 * Serves both as the callback id handed to dialogs and PlaylistManager, and as an IntentFilter
	 * category, so that results meant for this fragment match its receiver.
	 */
	private static final String _callbackId = "com.garmerex.android.sqzctrl.PlaylistFragment_CALLBACK";
	/**
	 * Group id for the server-fetched context menu entries; onContextItemSelected ignores any item
	 * outside this group, including the placeholder entries added in group 0.
	 */
	final static int _contextGroup = (int) System.currentTimeMillis();
	/**
	 * Shared by the static callbacks and helpers below; it stays null until the first onCreate
	 * sets it.
	 */
	static LocalBroadcastManager _lbm = null;
	
	static Handler _mHandler = new Handler();

	ReorderDeleteListView playlist;
	PlaylistAdapter _adapter;
	private IntentFilter _intentFilter;
	LookAheadConnector _lookAheadConnector;
	ActionMode _mActionMode;
	PlaylistFragment.DeleteMode mActionModeCallback = new PlaylistFragment.DeleteMode(this);

	boolean _mBound;
	boolean _isPaused = false;
	ServerManager _srvMngr;

	/**
	 * Stores the bound ServerManager so the receiver and callbacks can reach the current
	 * connection. It pokes PlaylistManager on connect so a fresh playlist broadcast follows the
	 * binding.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServerManager.LocalBinder lbinder = (ServerManager.LocalBinder) binder;
            _srvMngr = lbinder.getService();
            _mBound = true;
            PlaylistManager.poke(_callbackId);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Log.e("PlaylistFragment","onServiceDisconnected");
            _mBound = false;
        } 
    };
        
	/**
	 * Dispatches every broadcast matched by the filter built in onCreate. Header-menu intents are
	 * recognised by category first; all other cases are told apart only by action.
	 */
	private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
		
		@SuppressWarnings("unchecked")
		@Override
		 public void onReceive(Context context, Intent intent) {
			Set<String> cat = intent.getCategories();
			String action = intent.getAction();
			if( cat != null && cat.contains("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU")) {
				Resources res = getResources();
				// Answers a request for the header menu with a list built for the current server
				// type, tagged with this fragment's callback id.
				if("com.garmerex.android.sqzctrl.PLAYLIST_HEADER_MENU".equals(action) ) {
					if( _srvMngr == null )
						return;
					SqueezeCmd cmd = _srvMngr.getCurrentConnection();
					if(cmd == null )
						return;
					int type = cmd.getType();
					ArrayList<HashMap<String,Object>> items = makeHeaderPanel(res,type);
					_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PLAYLIST_HEADER_MENU_RETURN")
						.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU")
						.putExtra("list",items)
						.putExtra("callbackId", _callbackId));
				}
				else if("com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK".equals(action) ) {
					HashMap<String,Object> item = (HashMap<String,Object>) intent.getSerializableExtra("item");
					if( item == null || res == null)
						return;
					// The "cmd" value is one of the codes put into the map by makeHeaderPanel.
					switch( ((Number) item.get("cmd")).intValue() ) {
					case SAVE:  // Save playlist
						if( PlaylistManager.havePlaylist() ) {
							TextInputDialog.newInstance(_callbackId, res.getString(R.string.save_playlist), 
								res.getString(R.string.enter_playlist_name), null, null, null ).show(getFragmentManager(),"text_input_dialog");
						} 
						return;
					case CLEAR: // Clear playlist
						if( PlaylistManager.havePlaylist() )
							ConfirmDialog.newInstance(R.string.clear_playlist, 
								res.getString(R.string.sure), _callbackId, CLEAR,null).show(getFragmentManager(),"confirm_clear");
						return;
					case DOWNLOAD: // download playlist
						// A playlist of more than 20 tracks needs a confirmation first; the
						// positive reply comes back as a DOWNLOAD result and then adds the
						// playlist. Shorter playlists are queued at once.
						if( PlaylistManager.getCount() > 20 ) {
							ConfirmDialog.newInstance(
								2131099770, 
								res.getString(R.string.sl_download_start_sync_prefix) + " " + PlaylistManager.getCount() + " " + res.getString(R.string.sl_download_start_sync_postfix),
								_callbackId, DOWNLOAD,null).show(getFragmentManager(),"confirm_download");
						}
						else SongDownloadManager.addCurrentPlaylist();
						return;
					case DELETE: // delete
						// Starting the action mode only when none is active stops a second
						// DeleteMode from replacing the running one.
						if( _mActionMode == null )
							_mActionMode = getActivity().startActionMode(mActionModeCallback);
						return; 
					}
				}
			}
			else if("com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action) ||
					"com.garmerex.android.sqzctrl.NO_PLAYER".equals(action) ) {
				// On disconnect or loss of player, any running delete mode is closed so its
				// selected positions do not outlive the playlist they index.
				if( _mActionMode != null )
					_mActionMode.finish();
				_adapter.notifyDataSetChanged();
				playlist.setSelection(0);
			}
			else if("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE".equals(action)) {
				// Any playlist change ends delete mode first, because the stored selection
				// positions may no longer match the new list.
				if( _mActionMode != null )
					_mActionMode.finish();
				Activity a = getActivity();
				if( a == null )
					return;
				_adapter.setShowArt(ServerManager.showCoverArtInList());
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
				boolean showLargeArt = prefs.getBoolean("bigArtworkIcon", false);
				boolean showThirdLine = prefs.getBoolean("playlistTrackInfo", false);
				boolean showDur = prefs.getBoolean("playlistTrackDuration", false);
				
				// Each display preference is compared with the adapter's current setting, so the
				// list is laid out again only when one has really changed. Rows are made big when
				// either the third line or large art is on.
				if( _adapter.getShowDuration() != showDur ) {
					_adapter.setShowDuration(showDur);
					playlist.requestLayout();
				}
				if( _adapter.getShowThirdLine() != showThirdLine ) {
					_adapter.setShowThirdLine(showThirdLine);
					playlist.setBigItem(showThirdLine || showLargeArt);
					playlist.requestLayout();
				}
				if( _adapter.getBiggerArt() != showLargeArt ) {
					_adapter.setBiggerArt(showLargeArt);
					playlist.setBigItem(showThirdLine || showLargeArt);
					playlist.requestLayout();
				}
				int deviceIndex = intent.getIntExtra("index", -1);
				_adapter.setSelectedIndex(deviceIndex);
				
				// A local change only refreshes the paged view. Otherwise the manager reloads, and
				// the view resets and scrolls to the playing track only while the service is
				// bound.
				if( intent.getBooleanExtra("isLocal", false) ) {
					_lookAheadConnector.reload();
					_adapter.notifyDataSetChanged();
				}
				else {					
					PlaylistManager.reload();
					if( _mBound ) {
						_lookAheadConnector.reset();
						_adapter.notifyDataSetChanged();
						showTrack(deviceIndex);
					}
				}
			}
			else if("com.garmerex.android.sqzctrl.PLAYLIST_RETURN".equals(action)) {
				_adapter.notifyDataSetChanged();
			}
			else if("com.garmerex.android.sqzctrl.TRACK_CHANGE".equals(action)) {
				int i = intent.getIntExtra("index",-1);
				_adapter.setSelectedIndex(i);
				_adapter.notifyDataSetChanged();
				showTrack(i);
			}
			else if("com.garmerex.android.sqzctrl.DURATION_CHANGE".equals(action) ||
					"com.garmerex.android.sqzctrl.UPDATE_TRACK".equals(action)) {
				_adapter.setSelectedIndex(intent.getIntExtra("index",-1));
				_adapter.notifyDataSetChanged();
			}
			else if("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN".equals(action) ) {
				// The "type" extra is the request code given to ConfirmDialog.newInstance.
				// OVERWRITE saves under the "name" that was placed in the dialog's bundle by
				// _playlistSearchReturn.
				switch( intent.getIntExtra("type", -1 ) ) {
				case CLEAR:
					PlaylistManager.clearPlaylist();
					break;
				case DOWNLOAD:
					SongDownloadManager.addCurrentPlaylist();
					break;
				case OVERWRITE:
					PlaylistManager.savePlaylist(intent.getStringExtra("name"));
				}
			}
			else if("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.NEGATIVE_RETURN".equals(action) ) {
				// Declining to overwrite an existing playlist reopens the name prompt so that a
				// different name can be entered.
				if( intent.getIntExtra("type", -1 ) == OVERWRITE ) {
					Resources res = getResources();
					if( res == null )
						return;
					TextInputDialog.newInstance(_callbackId, res.getString(R.string.save_playlist), 
						res.getString(R.string.enter_playlist_name), null, null, null ).show(getFragmentManager(),"text_input_dialog");
				}
			}
			else if("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN".equals(action) ) {
				String str = intent.getStringExtra("value");
				// Blank names are ignored. For any other name, the server is first asked for one
				// playlist matching it (start 0, quantity 1), and the save is decided in
				// _playlistSearchReturn.
				if( str != null && ! str.trim().isEmpty() ) {
					if( _srvMngr != null ) {
						SqueezeCmd cmd = _srvMngr.getCurrentConnection();
						if( cmd != null )
							cmd.sendCmd("", str, _playlistSearchReturn, "playlists", new Integer(0), new Integer(1), "search:" + str);
					}
				}
			}
			else if("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN".equals(action) ||
					"com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN".equals(action)) {
				
			}
			else if("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT".equals(action)) {
				int index = intent.getIntExtra("value", -1 );
				if( index <= -1 )
					return;
				ArrayList<Map> vals = (ArrayList<Map>) intent.getSerializableExtra("items");
				if( vals == null )
					return;
				HashMap item = (HashMap) vals.get(index);
				if( item == null )
					return;
				HashMap actionVals;
				// A "parent" nextWindow is dropped, so the later call gets null, and "grandParent"
				// is lowered to "parent". Note that this edits the map taken from the intent's
				// "items" list.
				String nw = (String) item.get("nextWindow");
				if( nw != null ) {
					if( nw.equals("parent"))
						item.remove("nextWindow");
					else if( nw.equals("grandParent") )
						item.put("nextWindow", "parent");
				}
				SqueezeCmd sqCmd;
				if( _srvMngr == null || (sqCmd = _srvMngr.getCurrentConnection()) == null )
					return;
				// When the selection came from a context menu, the command runs with no nextWindow
				// and the playlist and paged view are reloaded right away. Otherwise the item's
				// own nextWindow is passed on.
				if( item != null && (actionVals = (HashMap) intent.getSerializableExtra("action")) != null &&
						actionVals.containsKey("params") && ((Map)actionVals.get("params")).containsKey("isContextMenu") &&
						Utils.getBoolean(((Map)actionVals.get("params")).get("isContextMenu"),false) ) {
					PlaylistFragment.handleCmds(getActivity(),_srvMngr.getCurrentConnection(),_callbackId,ContentFragment.ParentType.PLAYLIST,
							(HashMap) ((Map)item.get("actions")).get("go"),item,null);
					PlaylistManager.reload();
					_lookAheadConnector.reload();
					_adapter.notifyDataSetChanged();
				}
				else
					PlaylistFragment.handleCmds(getActivity(),_srvMngr.getCurrentConnection(),_callbackId,ContentFragment.ParentType.PLAYLIST,
							(HashMap) ((Map)item.get("actions")).get("go"),item,(String) item.get("nextWindow"));

			}
			else if("com.garmerex.android.sqzctrl.RELOAD_PLAYLIST".equals(action)) {
				_adapter.notifyDataSetChanged();
			}
		 }
	};
	
	/**
	 * Receives the reply to the playlist-name search, where src is the name given as callback data
	 * to sendCmd. Only the first result is checked, and only a case-insensitive match on its
	 * "playlist" value triggers the overwrite prompt. Any other reply saves straight away.
	 */
	SqueezeCmd.RequestCallback _playlistSearchReturn = new SqueezeCmd.RequestCallback() {

		@Override
		public void onSuccess(Object res, Object src) {
			Map resp = (Map) res;
			String newName = (String) src;
			Map results = null;
			if( Utils.getInt(resp.get("count"),0) > 0 )
				results = (Map) (((Object[]) resp.get("playlists_loop"))[0]);
			if( results != null && results.containsKey("playlist") && results.get("playlist").toString().equalsIgnoreCase(newName) ) {
				String str = "\"" + newName + "\" " + getResources().getString(R.string.replace_existing_playlist_prompt);
				Bundle bundle = new Bundle();
				bundle.putString("name", newName);
				ConfirmDialog.newInstance(R.string.playlist_exists, str, 
					_callbackId, OVERWRITE, bundle).show(getFragmentManager(),"confirm_dialog");
				
			}
			else PlaylistManager.savePlaylist(newName);
		}

		@Override
		public boolean onFailure(Object err, Object src) {
			// Returning true is passed back to SqueezeCmd after the error has been broadcast.
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").putExtra("message", "Error checking for existing playlist with the same name: " + err.toString()));
			return true;
		}
		
	};
	
	/**
	 * Array form of buildCmdList; it returns null when the item has no Object[] "cmd".
	 */
	public static Object[] buildCmdArray(Map item, Map items, int start, int qty, Object... extraParams) {
		ArrayList lst = buildCmdList(item,items,start,qty,extraParams);
		return lst == null ? null : lst.toArray();
	}

	/**
	 * Builds a server request as a list: the "cmd" words first, then start and quantity, then
	 * "key:value" params, then unused item params, any extras, and always "useContextMenu:1" last.
	 * Example: cmd ["playlists"], start 0, qty 200, params {menu:"track"} gives ["playlists", 0,
	 * 200, "menu:track", "useContextMenu:1"]. A start of -1 and a qty of -1 add neither number.
	 */
	public static ArrayList buildCmdList(Map item, Map items, int start, int qty, Object... extraParams) {
		if(! (item.get("cmd") instanceof Object[] ) )
			return null;
		ArrayList lst = new ArrayList(Arrays.asList((Object[]) item.get("cmd")));
		ArrayList processed = new ArrayList();
		if( start >= 0 ) 
			lst.add(start);
		if( qty > 0 )
			lst.add(qty);
		Object tmp = item.get("params");
		if( tmp != null ) {
			Map pm = (Map) tmp;
			Set<String> keys = pm.keySet();
			for( String key: keys ) {
				// Null values are skipped, and so are the "useContextMenu" and "slideshow" keys,
				// which are not sent as request params here; the final "useContextMenu:1" is added
				// separately.
				if( pm.get(key) == null || key.equals("useContextMenu") || key.equals("slideshow") )
					continue;
				lst.add(key+":"+pm.get(key).toString());
				processed.add(key);
			}
		}
		tmp = item.get("itemsParams");
		if(tmp != null && items != null) {
			// "itemsParams" names the key inside items whose map holds the per-item parameters.
			// track_id is never copied, and neither is any key already written from params.
			Map items_params = (Map) items.get((String) tmp);
			Set keys = items_params.keySet();
			// item parameters not already given by the action's own params
			for(Object key: keys ) {
				tmp= (String) key;
				if(tmp.equals("track_id") || items_params.get(tmp) == null || processed.contains(tmp))
					continue;
				lst.add(tmp+":"+items_params.get(tmp).toString());
			}
		}
		if( extraParams != null && extraParams.length > 0 ) {
			lst.addAll(Arrays.asList(extraParams));
		}
		lst.add("useContextMenu:1");
		return lst;
	}
	
	/**
	 * Requests up to 200 "more" entries for the row. The item, menu and callback position travel
	 * as callback data so that _contextMenuCallback can fill the menu once the reply arrives.
	 */
	private void fetchDrawerItems(Map item, final ContextMenu menu, final int pos) {
		Map acts = PlaylistManager.getActions();
		if( acts != null) {
			if( acts.containsKey("more") ) {
				final Object[] cmd = buildCmdArray((Map) acts.get("more"),item, 0,200);
				if( cmd != null && cmd.length !=0 )
					_srvMngr.getCurrentConnection().sendCurrentPlayerCmd(new Object[]{item,menu,new Integer(pos)}, _contextMenuCallback, cmd);
			}
		}
	}
	

	/**
	 * A local server gets download, save, clear and remove entries, in that order; any other type
	 * gets only clear and remove. The third map made in the local branch is the one that later
	 * holds the clear entry.
	 */
	static ArrayList makeHeaderPanel(Resources res, int svrType) {
		ArrayList list = new ArrayList();
		HashMap map = new HashMap();
		if( svrType == ServerManager.LOCAL_SERVER ) {
			map.put("text",res.getString(R.string.download_playlist));
			map.put("cmd",DOWNLOAD);
			list.add(map);

			map = new HashMap();
			map.put("text",res.getString(R.string.save_playlist));
			map.put("cmd",SAVE);
			list.add(map);
			
			map = new HashMap();
		}
		
		map.put("text",res.getString(R.string.clear_playlist));
		map.put("cmd",CLEAR);
		list.add(map);
		
		map = new HashMap();
		map.put("text",res.getString(R.string.remove));
		map.put("cmd",DELETE);
		list.add(map);
		return list;
	}

	private static View getViewAtIndex(int desiredPosition, ListView listView) {
	    final int wantedPosition = desiredPosition; // Whatever position you're looking for
	    final int firstPosition = listView.getFirstVisiblePosition(); // This is the same as child #0
	    final int wantedChild = wantedPosition - firstPosition;
	    // Say, first visible position is 8, you want position 10, wantedChild will now be 2
	    // So that means your view is child #2 in the ViewGroup:
	    if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
	        Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
	        return null;
	    }
	    View wantedView = listView.getChildAt(wantedChild);
	    return wantedView;
	}
	
	/**
	 * Scrolls the list so the row at index is in view. An off-screen row is jumped to after 600
	 * ms, aiming to land it near mid-screen. Example: an 800 px list with 80 px rows gives
	 * 800/80/2 - 1 = 4, so index 30 jumps to 26, and anything below 4 clamps to 0.
	 */
	final void showTrack(int index) {
		final int dest;
		final Activity a = getActivity();
		if( index < 0 || playlist == null || a == null )
			return;
		final float height = a.getResources().getDimension(R.dimen.list_item_height);
		if( getViewAtIndex(index,playlist) == null ) {
			int p = index - (int) (playlist.getHeight()/height/2 - 1);
			dest = p >= 0? p: 0;
			_mHandler.postDelayed(new Runnable() {
				public void run() {
					// The delayed jump is skipped once the fragment has paused, because onPause
					// has already detached the adapter.
					if( _isPaused || playlist == null || _lookAheadConnector == null )
						return;
					_lookAheadConnector.jumpToIndex(dest);
					playlist.setSelection(dest );
				}
			},600);
		}
		else {
			// For a row already on screen, with 10 rows shown (halfShown 5): a row above the
			// current track within the first 6 scrolls to the top, a row in the last 5 scrolls to
			// the end, and any other row is centred. Example centring offset with 800 px and 80 px
			// rows: (800-80)/2 - 80 = 280 px.
			int ci = PlaylistManager.getCurrIndex();
			int numShown = (int) (playlist.getHeight()/height);
			int halfShown = numShown / 2;
			if( index < ci && index <= (halfShown+1) )
				playlist.smoothScrollToPositionFromTop(0, 0);
			else if( _adapter != null ) {
				if( index >= (_adapter.getCount() - halfShown) ) {
					// The end offset leaves room for one row height plus 48 density-scaled pixels
					// below the last item.
					int pixelOff = (int) (playlist.getHeight() - height - (48 * SqueezeControl.pixelDensity));
					playlist.smoothScrollToPositionFromTop(_adapter.getCount(),pixelOff);
				}
				else {
					int pixelOff = (int) ((playlist.getHeight() - height)/2 - (height));
					playlist.smoothScrollToPositionFromTop(index,pixelOff);
				}
			}
		}
	}
	
	@Override
	public void drop(int fromPos, int toPos) {
		// PlaylistManager.reorder receives the destination first and the source second.
		PlaylistManager.reorder(toPos,fromPos);
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void onAcquirePage(long ref, int offset, boolean forward) {
		PlaylistManager.onAcquirePage(ref,offset,forward);
	}

	@Override
	public void onClick(View v) {
		this.getActivity().openContextMenu(v);
	}

	/**
	 * Fills a context menu once the server reply arrives. It caches the base actions and entry
	 * list on the row's map as "contextActions" and "contextItems", so the next open and the click
	 * handler use them without asking the server again.
	 */
	private SqueezeCmd.RequestCallback _contextMenuCallback = new SqueezeCmd.RequestCallback() {

		@Override
		public void onSuccess(Object vals, Object cbData) {
			final Map md = (Map) ((Object[])cbData)[0];
			final ContextMenu menu = (ContextMenu) ((Object[])cbData)[1];
			final int position = ((Number) ((Object[])cbData)[2]).intValue();
			final ArrayList items = new ArrayList();
			Object tmp;
			Map results = (Map) vals;
			tmp = results.get("base");
			if( tmp != null ) {
				tmp = ((Map) tmp).get("actions");
				if(tmp != null)
					md.put("contextActions", tmp);
			}
			tmp = results.get("item_loop");
			if( tmp != null ) {
				int size = ((Object[])tmp).length;
				for(int i = 0; i < size; i++) {
					items.add((Map) ((Object[]) tmp)[i]);
				}
			}
			// A row marked "remote" false that has an "id" gets a download entry at position 0.
			// Its "downloadParams" key makes handleContextClick queue the song instead of sending
			// a command.
			if( !items.isEmpty() && md.containsKey("remote") && !Utils.getBoolean(md.get("remote"),false) && md.containsKey("id")) {
				HashMap downloadParams = new HashMap();
				HashMap downloadMap = new HashMap();
				downloadParams.put("downloadId",Integer.parseInt(md.get("id").toString(),10));
				downloadParams.put("title",md.get("track"));
				downloadParams.put("url", null);
				downloadParams.put("type", ContentFragment.ListTypes.TRACK);
				downloadMap.put("downloadParams",downloadParams);
				downloadMap.put("text", getResources().getString(R.string.download_song));
				items.add(0,downloadMap);
			}
			md.put("contextItems", items);
			// The placeholders are replaced only while the menu still shows items. Each entry uses
			// the row position as its item id and its list index as its order, which is how
			// onContextItemSelected finds it again.
			if( menu.hasVisibleItems() ) {
				_mHandler.post(new Runnable() {
					@Override
					public void run() {

						menu.clear();
						int size = items.size();
						for( int i = 0; i < size; i++ ) {
							menu.add(_contextGroup,position,i,(String)((Map) items.get(i)).get("text"));

						}
					}
				});
			}
		}

		@Override
		public boolean onFailure(Object err, Object cbData) {
			// On failure the waiting menu is closed so the placeholder entries are not left on
			// screen.
			if( cbData != null ) {
				ContextMenu menu = (ContextMenu) ((Object[])cbData)[1];
				if( menu != null )
					menu.close();
			}
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").putExtra("message", "Error fetching context menu: " + err.toString()));
			return true;
		}

	};
	
	/**
	 * Opens a response dialog for a favourites command. The callback data holds the action, the
	 * params, the callback id and the FragmentManager, in that order. Nothing is shown when
	 * "count" is missing or reads as false.
	 */
	private static SqueezeCmd.RequestCallback _dialogCallback = new SqueezeCmd.RequestCallback() {
		@Override
		public boolean onFailure(Object info, Object cbData) {
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").putExtra("message", "Error sending command: " + info.toString()));
			return true;
		}
		@Override
		public void onSuccess(Object results, Object cbData) {
			if( ! (results instanceof Map) )
				return;
			Object tmp;
			Object[] data = (Object[]) cbData;
			Map rMap = (Map) results;
			HashMap item = (HashMap) data[0];
			Bundle bundle;
			HashMap p = (HashMap)data[1];
			String id = (String) data[2];
			FragmentManager mngr = (FragmentManager) data[3];			
			tmp  = rMap.get("count");
			if( tmp == null || ! Utils.getBoolean(tmp,false) )
				return;
			bundle = new Bundle();
			bundle.putSerializable("action", item);
			InputDialog.showResponseDialog(mngr, (Object[]) rMap.get("item_loop"), p, bundle, id);
		}
	};

	/**
	 * Decides how to carry out a server action and returns true only when a content list was
	 * opened through ContentListFragment.loadItem. The checks run in this order: a blank command
	 * that only moves windows, favourites, slideshows, a menu action with a nextWindow, big
	 * artwork, and finally a plain command.
	 */
	public static boolean handleCmds(Activity activity, final SqueezeCmd sqzCmd, String id, ContentFragment.ParentType sndr, HashMap action, HashMap params, String nextWindow) {
		Object tmp;
		Object[] callCmds;
		if( action != null && action.containsKey("cmd") && ((Object[])action.get("cmd"))[0].equals("jiveblankcommand") ) {
			handleNextWindow(nextWindow);
			return false;
		}
		if( action != null ) {
			tmp = null;
			if( action.containsKey("cmd") )
				tmp = ((Object[])action.get("cmd"))[0];
			if( tmp != null && tmp.equals("jivefavorites") ) {
				// A favourites item that carries a "window", and whose action is not a
				// context-menu one, is browsed as a list. Any other favourites action is sent, and
				// its reply is shown through _dialogCallback.
				if( params.containsKey("window") && 
						(!action.containsKey("params") || ! ((Map) action.get("params")).containsKey("isContextMenu")) ) {
					ContentListFragment.loadItem(activity,sqzCmd,id,sndr,action,params,-1,null);
					return true;
				}
				Object[] cmd = buildCmdArray(action,params,0,200);
				sqzCmd.sendCurrentPlayerCmd(new Object[]{action,params,id,activity.getFragmentManager()}, _dialogCallback, cmd);
				handleNextWindow(nextWindow);	
				return false;
			}
			else if( action.containsKey("params") ) {
				if( (tmp=action.get("params")) instanceof Map ) {
					Map actionParams = (Map) tmp;
					if( actionParams != null && ( ((actionParams.get("type") instanceof String) && 
							actionParams.get("type").equals("slideshow")) || Utils.getBoolean(actionParams.get("slideshow"),false)) ) {
						callCmds = buildCmdArray(action,null,0,200,"slideshow:1");
						ContentListFragment.loadImageViewer(activity,sqzCmd,(String)params.get("text"),false,callCmds);
						return false;
					}
					else if( nextWindow != null && (actionParams.get("menu") instanceof String) 
							&& ! actionParams.get("menu").equals("nowhere") ) {
						ContentListFragment.loadItem(activity,sqzCmd,id,sndr,action,params,-1,null);
						return true;
					}
				}
				else action.remove("params");
			}
		}
		if( params != null && params.containsKey("showBigArtwork") ) {
			callCmds = buildCmdArray(action,null,-1,-1);					
			ContentListFragment.loadImageViewer(activity,sqzCmd,(String)params.get("text"),true,callCmds);
			return false;
		}
		if( action != null ) {
			callCmds = buildCmdArray(action, params,-1,-1);
			if( callCmds != null ) {
				// For the navigation values in nextWinTypes the command is sent, and the window
				// change waits for its success in _nextWindowReturn. Any other or null nextWindow
				// opens the result as a content list instead.
				if( nextWinTypes.contains(nextWindow) ) {
					params.put("nextWindow", nextWindow);
					sqzCmd.sendCurrentPlayerCmd(nextWindow, _nextWindowReturn, callCmds);
				}
				else {
					ContentListFragment.loadItem(activity,sqzCmd,id,sndr,action,params,-1,null);
					return true;
				}
			}
		}
		return false;		
	}
	private static SqueezeCmd.RequestCallback _nextWindowReturn = new SqueezeCmd.RequestCallback() {	
		@Override
		public boolean onFailure(Object info, Object cbData) {
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").putExtra("message", "Error sending command: " + info.toString()));
			return true;
		}
		@Override
		public void onSuccess(Object results, Object cbData) {
			handleNextWindow((String) cbData);
		}
	};
	
	/**
	 * Maps nextWindow by its index in nextWinTypes: "nowPlaying" jumps to now playing, "parent"
	 * and "refresh" reload the playlist, and "grandparent" jumps back. A null or unknown value
	 * matches index -1, and nothing is sent.
	 */
	static void handleNextWindow(String nextWindow) {
		switch(nextWinTypes.indexOf(nextWindow) ) {
		case 0:
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.JUMP_NOWPLAYING"));
			break;
		case 1:
		case 3:
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RELOAD_PLAYLIST")
				.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER"));
			break;
		case 2:
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.JUMP_BACK"));
			break;
		}
	}

	/**
	 * Picks which action to run for a context menu entry. An entry with "downloadParams" queues
	 * that song, and an "action" of "none" does nothing. Otherwise the preferred key is "go"
	 * unless a play- or add-hold action names another, and the alternative is "add" when the
	 * preference is "go", else "go".
	 */
	public static boolean handleContextClick(final Activity activity, final SqueezeCmd sqzCmd, String id, ContentFragment.ParentType sndr, HashMap action, Map parentActions) {
		HashMap actionToUse;
		if( action.containsKey("downloadParams")  ) {
			SongDownloadManager.addSong((Integer) ((Map)action.get("downloadParams")).get("downloadId"));
			return false;
		}
		else if (action.containsKey("action") && "none".equals(action.get("action")) )
			return false;
		String pref = "go";
		if( action.containsKey("playHoldAction") )
			pref = (String) action.get("playHoldAction");
		else if( action.containsKey("addHoldAction") )
			pref = (String) action.get("addHoldAction");
		String alt = "go".equals(pref)? "add": "go";
		String nextWindow = (String) action.get("nextWindow");
		Map<?,?> actions;
		// Order of lookup: the entry's "do" action, then its preferred action, then its
		// alternative, then the parent's preferred action. A preferred action holding any "fix"
		// value falls back to the alternative, and then to the parent.
		if( (actions = (Map) action.get("actions")) != null ) {
			if( actions.containsKey("do") )
				actionToUse = (HashMap) actions.get("do");
			else if( actions.containsKey(pref) && !"fix".equals(actions.get(pref)) ) {
				actionToUse = (HashMap) actions.get(pref);
				// a preferred action with a "fix" value is replaced by the alternative one
				if( actionToUse != null && containsValue(actionToUse,"fix") )
					actionToUse = (HashMap) actions.get(alt);
				if( actionToUse == null ) {
					if( parentActions == null )
						return false;
					actionToUse = (HashMap) parentActions.get(pref);
				}
			}
			else if( actions.containsKey(alt) )
				actionToUse = (HashMap) actions.get(alt);
			else {
				if( parentActions == null )
					return false;
				else actionToUse = (HashMap) parentActions.get(pref);
			}
		} else {
			// Entries without their own actions use the parent actions, or failing those the
			// playlist's actions from PlaylistManager. A nextWindow set on the chosen action
			// overrides the entry's own value.
			if( parentActions == null ) {
				parentActions = PlaylistManager.getActions();
				if( parentActions == null )
					return false;
			}
			actionToUse = (HashMap) parentActions.get(pref);
		}
		if( actionToUse == null )
			return false;
		if( actionToUse.containsKey("nextWindow") )
			nextWindow = (String) actionToUse.get("nextWindow");
		return handleCmds(activity,sqzCmd,id,sndr,actionToUse,action,nextWindow);		
	}
	/**
	 * Linear scan of every key's value, using val.equals; the keys are assumed to be Strings.
	 */
	static private boolean containsValue(HashMap map, Object val) {
		Iterator it = map.keySet().iterator();
		String key;
		while( it.hasNext() ) {
			key = (String) it.next();
			if( val.equals(map.get(key)) )
				return true;
		}
		return false;
	}	
 
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	Object tmp;
    	HashMap items;
    	ArrayList contextItems;
    	Map actions;
    	HashMap action;
		Activity a = getActivity();
    	// Only entries in _contextGroup with a nonzero id are handled, so the placeholder "more"
    	// and "jump to" entries (id 0) go to the superclass. The id is the row position plus one,
    	// and the order is the index into the cached contextItems. Example: the third entry on row
    	// 4 has id 5 and order 2.
    	if( _srvMngr == null || item == null || (item.getGroupId() != _contextGroup) || (item.getItemId() == 0) || (playlist == null) )
    		return super.onContextItemSelected(item);
    	int index = item.getItemId() - 1;
    	int itemIndex = item.getOrder();
		tmp = playlist.getItemAtPosition(index);
		if( tmp == null )
			return super.onContextItemSelected(item);
		items = (HashMap) tmp;
		if( items == null || (contextItems = (ArrayList) items.get("contextItems")) == null) 
			return true;
		actions = (Map) items.get("contextActions");
		action = (HashMap) contextItems.get(itemIndex);
		if( action == null )
			return true;
		SqueezeCmd sqCmd = _srvMngr.getCurrentConnection();
		// A true result means a content list was opened, so the left panel is asked to show it.
		if( handleContextClick(a,sqCmd,_callbackId,ContentFragment.ParentType.PLAYLIST,action,actions)) {
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_LEFT_PANEL"));
		}
    	return true;
    }
	
	@SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstances) {
   		super.onCreate(savedInstances);
   		// The filter joins this fragment's own callback category with the playlist, server and
   		// header-menu categories, so dialog results addressed to _callbackId and general playlist
   		// events arrive at the same receiver.
   		_intentFilter = new IntentFilter();
   		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
   		_intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
   		_intentFilter.addAction("com.garmerex.android.sqzctrl.DURATION_CHANGE");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.TRACK_CHANGE");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_TRACK");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_RETURN");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.REORDER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.DELETE");
      _intentFilter.addAction("com.garmerex.android.sqzctrl.RELOAD_PLAYLIST");
      _intentFilter.addCategory(_callbackId);
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN");		
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN");		
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN");		
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.NEGATIVE_RETURN");		
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT");		
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.NO_PLAYER");
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_HEADER_MENU");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK");
		Bundle args = getArguments();
		boolean noContext = (args != null)? args.getBoolean(NO_CONTEXT_MENU,false): false;
		_adapter = new PlaylistAdapter(this,noContext);
		_adapter.setMenuButtonListener(this);
		// 10 density-scaled pixels, rounded to the nearest pixel; for example a density of 2 gives
		// 20.
		int pixels = (int) (10 * SqueezeControl.pixelDensity + 0.5f);
		_adapter.setPadding(pixels);
   		// The list pages through the adapter 20 rows at a time, with a look-ahead of 2.
   		_lookAheadConnector = new LookAheadConnector(_adapter,this);
   		_lookAheadConnector.setPageSize(20);	
   		_lookAheadConnector.setLookAhead(2);	
   		// Only the first fragment instance sets the shared broadcast manager.
   		if( _lbm == null )
   			_lbm = LocalBroadcastManager.getInstance(this.getActivity());
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int position = playlist.getPositionForView(v);
		if( position == -1 ) 
			return;
		Map item = (Map) playlist.getItemAtPosition(position);
		if( item == null )
			return;
		// On first open, the row's params get its playlist_index, and the menu shows placeholders
		// while the real entries are fetched. The id passed is position + 1, so that row 0 does
		// not collide with the placeholder id 0. Later opens rebuild the menu from the cached
		// contextItems.
		if( item.get("contextItems") == null ) {
			Map params;
			if( item.containsKey("params") ) {
				params = (Map) item.get("params");
			}
			else {
				params = new HashMap();
				item.put("params", params);
			}
			params.put("playlist_index", position);

			menu.setHeaderTitle((String)item.get("song_title"));
			menu.add(0,0,0,R.string.more);
			menu.add(0,0,0,R.string.jump_to);
			fetchDrawerItems(item,menu,position+1);
		}
		else {
			ArrayList contextItems = (ArrayList) item.get("contextItems");
			menu.clear();
			menu.setHeaderTitle((String)item.get("song_title"));
			int size = contextItems.size();
			for(int i = 0; i < size; i++) {
				menu.add(_contextGroup, position + 1,i,(String)((Map) contextItems.get(i)).get("text"));				
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.playlist_layout, container, false);
		playlist = (ReorderDeleteListView) v.findViewById(R.id.songList);
		playlist.setOnItemClickListener(this);
		playlist.setRemoveListener(this);
		playlist.setDropListener(this);
		playlist.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		return v;
	}
	
	@Override
    public void onDestroy() {
        if( _adapter != null )
            _adapter.cleanup();
        super.onDestroy();
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		Map item = (Map) arg0.getItemAtPosition(position);
		// Rows flagged "noAction" do not start playback.
		if( item != null && !item.containsKey("noAction") )
			PlaylistManager.playTrack(position);
	}
	@Override
	public void onPause() {
		_isPaused = true;
		if( _mActionMode != null )
			_mActionMode.finish();
		// Teardown mirrors onResume. The list and the adapter are detached and the receiver is
		// unregistered, and the service is unbound with any error ignored, since it may not be
		// bound. The connection reference is then dropped so that no callback reaches a stale
		// server.
		_adapter.notifyDataSetInvalidated();
		_lbm.unregisterReceiver(EventReceiver);
		playlist.setAdapter(null);
		try { getActivity().unbindService(mConnection); }
		catch (Exception e) { }
        _mBound = false;
        _srvMngr = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		_isPaused = false;
		playlist.setAdapter(_lookAheadConnector);
		_lbm.registerReceiver(EventReceiver,_intentFilter);
		// Bind only when not already bound; the connection callback then pokes PlaylistManager. An
		// existing binding is poked directly, so a fresh playlist broadcast follows each resume.
		if( !_mBound ) {
           	Intent srvIntent = new Intent(this.getActivity(),ServerManager.class);
			getActivity().bindService(srvIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
		else PlaylistManager.poke(_callbackId);
		super.onResume();
	}

	@Override
	public void remove(int pos) {
		PlaylistManager.deleteTrack(pos);
		_adapter.notifyDataSetChanged();
	}

/**
 * Multi-select removal mode. While it is active, list clicks toggle positions in
 * _selectedPositions, which the adapter shares to draw the selection. Drag removal and long clicks
 * are switched off until the mode is destroyed.
 */
static class DeleteMode implements ActionMode.Callback, AdapterView.OnItemClickListener {
    private ArrayList _selectedPositions;
	final PlaylistFragment fragment;

    DeleteMode(final PlaylistFragment fragment) {
        this.fragment = fragment;
        _selectedPositions = new ArrayList();
    }

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.done:
			// All chosen positions are deleted in one call; choosing done with nothing selected
			// only closes the mode.
			if(_selectedPositions.size() > 0 )			
				PlaylistManager.deleteTracks(Utils.convertIntegers(_selectedPositions));
			mode.finish(); // Action picked, so close the CAB
			return true;
		default:
			return true;
		}
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = fragment.getActivity().getMenuInflater();
		inflater.inflate(R.menu.delete_mode, menu);
		mode.setTitle(R.string.remove);
		fragment.playlist.setOnItemClickListener(this); // clicks now toggle selection
		fragment.playlist.setLongClickable(false);
		fragment.playlist.setDeleteable(false);
		fragment._adapter.setSelectedPositions(_selectedPositions);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the fragment's reference lets the header DELETE item start a new mode. The
		// shared selection list is emptied before the fragment's normal click handling comes back.
		fragment._mActionMode = null;
		_selectedPositions.clear();
		fragment.playlist.setOnItemClickListener(fragment);
		fragment.playlist.setLongClickable(true);
		fragment.playlist.setDeleteable(true);
		fragment._adapter.setSelectedPositions(null);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are stored as Integer objects, so removal uses remove(Object), which takes out
		// the value and not an index.
		if( _selectedPositions.indexOf(new Integer(position)) == -1 )
			_selectedPositions.add(new Integer(position));
		else _selectedPositions.remove(new Integer(position));
		fragment._adapter.notifyDataSetChanged();
	}
}
}
