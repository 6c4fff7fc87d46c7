/*
 * Builds the header menu from a server reply and broadcasts it as HEADER_MENU_RETURN in the
 * header-menu category. Server items come first, then the fragment's extra items. Playlist panels
 * then gain a "Delete Songs" entry, whose delete_songs action ContentEventReceiver handles.
 * Artist, album and playlist panels can also get a download entry placed at the front. args must
 * be an Object[] holding the header item and then the source item.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.content.res.Resources;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class HeaderMenuCallback extends SqueezeCmd.RequestCallback {
	final ContentListFragment listFragment;
	
	HeaderMenuCallback(ContentListFragment fragment) {
		listFragment = fragment;
	}
	
	@Override
	public boolean onFailure(Object msg, Object args) {
		listFragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
			.putExtra("message", "Error retrieving header menu: "+msg.toString()));
		return true;
	}
	public void onSuccess(Object result, Object args) {
		Map<String, Object> response = (Map<String, Object>) result;
		Object[] params = (Object[]) args;
		HashMap<String, Object> headerItem = (HashMap<String,Object>)params[0];
		HashMap<Object,Object> sourceItem = (HashMap<Object,Object>)params[1];
		
		ArrayList<HashMap<String,Object>> webMenuItems = new ArrayList<HashMap<String,Object>>();
		// A missing or non-positive count leaves the list without server items.
		if(Utils.getInt(response.get("count"), 0) > 0) {
			Object[] items = (Object[])response.get("item_loop");
			for (Object i : items) {
				webMenuItems.add((HashMap<String, Object>) i);
			}
		}
		
		if (listFragment._menuPanelExtraItems != null)
			webMenuItems.addAll(listFragment._menuPanelExtraItems);
		
		Resources res = listFragment.getResources();
		String idKey = null, itemTemplate = null;
		// Any other panel type leaves idKey null, so no download entry is added.
		switch (listFragment._headerMenuPanelType) {
			case ARTIST:
				idKey = "artist_id";
				itemTemplate = res.getString(R.string.menu_item_download_ind_file);
				break;
			case ALBUM:
				idKey = "album_id";
				itemTemplate = res.getString(R.string.menu_item_download_album_file);
				break;
			case PLAYLIST:
				idKey = "playlist_id";
				itemTemplate = res.getString(R.string.menu_item_download_playlist_file);
				HashMap<String,Object> item = new HashMap<String,Object>();
				item.put("text", "Delete Songs");
				item.put("action",  "delete_songs");
				webMenuItems.add(item);
				break;
		}
		if (idKey != null && sourceItem != null) {
			if (sourceItem.containsKey(idKey)) {
				String url = (String)sourceItem.get("url");
				// The id is parsed in base 10 from its string form, so a non-numeric value throws
				// NumberFormatException.
				int id = Integer.parseInt(sourceItem.get(idKey).toString(), 10);
				
				// A download entry is offered only for a non-negative id whose url is absent or
				// starts with the local file scheme. For example, id 42 with a local file url
				// qualifies, while a remote url does not.
				if (id >= 0 && (url == null || url.indexOf("file://") == 0)) {
					HashMap<String,Object> downParams = new HashMap<String,Object>(),
						headerPanelItem = new HashMap<String,Object>();
					downParams.put("downloadId", id);
					downParams.put("title", headerItem.get("text_title"));
					downParams.put("url", url);
					downParams.put("type", listFragment._headerMenuPanelType);
					headerPanelItem.put("downloadParams", downParams);
					headerPanelItem.put("text", itemTemplate);
					// Inserting at index 0 puts the download entry ahead of all server and extra
					// items.
					webMenuItems.add(0, headerPanelItem);
				}
			}
		}
		// The list is tagged with the fragment's callback id.
		listFragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.HEADER_MENU_RETURN")
			.addCategory("com.garmerex.android.sqzctrl.EVENT_HEADER_MENU")
			.putExtra("list", webMenuItems)
			.putExtra("callbackId", listFragment._callbackId));
	}
}
