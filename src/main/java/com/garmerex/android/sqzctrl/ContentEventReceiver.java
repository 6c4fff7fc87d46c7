/*
 * Routes local broadcasts to the owning ContentListFragment: header-menu requests and clicks,
 * server disconnects, positive results from slider, text and time input dialogs, selection-dialog
 * picks, fetched download tracks and download confirmations. Most branches unpack serialized maps
 * from the intent and forward them to the fragment's static contentClick or handleCmds, passing
 * the fragment's command connection and callback id. Downloads take two broadcasts: FETCHED_TRACKS
 * opens a confirm dialog of type 2 carrying the tracks, and that dialog's positive return, checked
 * for type 2, queues the tracks with SongDownloadManager.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.garmerex.android.sqzctrl.dialog.ConfirmDialog;
import com.garmerex.android.sqzctrl.dialog.InputDialog;
import com.garmerex.android.sqzctrl.download.SongDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ContentEventReceiver extends BroadcastReceiver {
	final ContentListFragment listFragment;
	ContentEventReceiver(ContentListFragment fragment) {
		listFragment = fragment;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent) {
		Set<String> cats = intent.getCategories();
		String action = intent.getAction();
		// The category is checked first, so an intent in the header-menu category never reaches
		// the action checks below, whatever its action.
		if (cats.contains("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU")) {
			if (action.equals("com.garmerex.android.sqzctrl.REQUEST_HEADER_MENU")) {
				listFragment.fetchHeaderMenu();
			}
			else if (action.equals("com.garmerex.android.sqzctrl.HEADER_MENU_ITEM_CLICK")) {
				HashMap<String,Object> item = (HashMap<String,Object>)intent.getSerializableExtra("item");
				if (item != null) {
					if ("delete_songs".equals(item.get("action"))) {
						// Only one action mode is started; a second delete_songs click while one
						// is open does nothing.
						if (listFragment._mActionMode == null) {
							listFragment._mActionMode = listFragment.getActivity().startActionMode(listFragment.mActionModeCallback);
						}
					}
					else {
						HashMap<String,Object> itemActions = (HashMap<String,Object>)intent.getSerializableExtra("actions");
						// Any other header item runs as a DEFAULT-type content click with position
						// -1 and the item's own action map.
						ContentListFragment.contentClick(listFragment._sqzCmd,
							listFragment,
							listFragment._callbackId, 
							-1,
							item,
							itemActions,
							MainActivity.ItemTypes.DEFAULT,
							true);
					}
				}
			}
		}
		else if (action.equals("com.garmerex.android.sqzctrl.SERVER_DISCONNECT")) {
			// Ends any open action mode when the server disconnects.
			if (listFragment._mActionMode != null)
				listFragment._mActionMode.finish();
		}
		else if (action.equals("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN")
				|| action.equals("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN")
				|| action.equals("com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN")) {
			Bundle bnd = intent.getExtras();
			// InputDialog processes the bundle before the action entries are read from it here.
			InputDialog.processInputResult(bnd);
			HashMap<Object, Object> actionMap = (HashMap<Object,Object>)bnd.get("action");
			// Without an action map, the input result is processed but no command is run.
			if (actionMap != null) {
				HashMap<String, Object> item = (HashMap<String,Object>)bnd.getSerializable("item");
				ArrayList<Object> newItem = (ArrayList<Object>)bnd.getSerializable("actionParams");
				HashMap<Object, Object> baseActionMap = (HashMap<Object,Object>)bnd.getSerializable("baseActions");
				//Run actions
				ContentListFragment.handleCmds(
						listFragment,
						listFragment._sqzCmd, 
						listFragment._callbackId,
						baseActionMap, 
						ContentFragment.ListTypes.NONE,
						actionMap, 
						item, 
						(String) item.get("nextWindow"), 
						newItem.toArray(),
						-1,
						-1);
			}
		}
		else if (action.equals("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT")) {
			// The -1 default means an intent without a selection value does nothing.
			int selectedItem = intent.getIntExtra("value", -1);
			if (selectedItem > -1) {
				ArrayList<HashMap<String,Object>> responseItems = 
						(ArrayList<HashMap<String,Object>>) intent.getSerializableExtra("items");
				HashMap<String,Object> item = responseItems.get(selectedItem);
				HashMap<Object,Object> actionMap = (HashMap<Object,Object>)intent.getSerializableExtra("action");
				HashMap<Object,Object> baseActionMap = (HashMap<Object,Object>)intent.getSerializableExtra("baseActions");
				String nextWindow = (String) item.get("nextWindow");
				// The target window is moved one level down: "parent" is removed and "grandParent"
				// becomes "parent".
				if (nextWindow != null) {
					if (nextWindow.equals("parent")) {
						item.remove("nextWindow");
					}
					else if (nextWindow.equals("grandParent")) {
						item.put("nextWindow", "parent");
					}
				}
				//Refresh the current window if the selection came from a context menu
				if (actionMap != null && actionMap.containsKey("params") &&
						((Map<Object,Object>)actionMap.get("params")).containsKey("isContextMenu") &&
						Utils.getBoolean(((Map<Object,Object>)actionMap.get("params")).get("isContextMenu"), false)) {
					//Output response 'go' action and window name to main content interface
					ContentListFragment.handleCmds(
							listFragment,
							listFragment._sqzCmd, 
							listFragment._callbackId,
							baseActionMap, 
							ContentFragment.ListTypes.NONE,
							(HashMap<Object,Object>) ((Map<Object,Object>)item.get("actions")).get("go"),
							item, 
							"refresh", 
							null,
							-1,
							-1);

				}
				else {
					//Output response 'go' action and window name to main content interface
					ContentListFragment.handleCmds(
							listFragment,
							listFragment._sqzCmd, 
							listFragment._callbackId,
							baseActionMap, 
							ContentFragment.ListTypes.NONE,
							(HashMap<Object,Object>) ((Map<Object,Object>)item.get("actions")).get("go"),
							item, 
							(String) item.get("nextWindow"), 
							null,
							-1,
							-1);
				}
			}
		}
		else if (action.equals("com.garmerex.android.sqzctrl.download.SongDownloadManager.FETCHED_TRACKS")) {
			// The message has the form confirm text, track count, time text; for 12 tracks it
			// reads "<confirm> 12 <time>".
			Resources res = listFragment.getResources();
			ArrayList tracks = (ArrayList)intent.getSerializableExtra("tracks");
			String message = res.getString(R.string.dl_msg_sel_tracks_queued_confirm)
				+ " " + tracks.size() + " " + res.getString(R.string.dl_msg_sel_tracks_queued_time);
			Bundle params = new Bundle();
			params.putSerializable("tracks", tracks);
			// Type 2 marks this dialog so that the POSITIVE_RETURN branch below knows the tracks
			// should be queued.
			ConfirmDialog cd = ConfirmDialog.newInstance(R.string.download, message, listFragment._callbackId, 2, params);
			cd.show(listFragment.getFragmentManager(), "confirm_download");
		}
		else if (action.equals("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN")) {
			int dialogType = intent.getIntExtra("type", -1);
			// Confirm dialogs of any other type are ignored by this receiver.
			if (dialogType == 2) {
				ArrayList tracks = (ArrayList)intent.getSerializableExtra("tracks");
				SongDownloadManager.addTracks(tracks);
			}
		}
	}
}
