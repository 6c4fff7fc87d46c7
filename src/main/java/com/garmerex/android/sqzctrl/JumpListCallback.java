/*
 * Turns a server indexList reply into the fragment's jump list. It stores the raw sections in
 * _jumpListArray and posts an adapter of section labels through the fragment's shared static
 * handler. Each section is an Object[] whose index 0 is the label; the count at index 1 is read
 * when a jump list entry is clicked.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.widget.ArrayAdapter;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

class JumpListCallback extends SqueezeCmd.RequestCallback {
	final ContentListFragment listFragment;
	
	JumpListCallback(ContentListFragment fragment) {
		listFragment = fragment;
	}
	
	@Override
	public boolean onFailure(Object msg, Object args) {
		listFragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
			.putExtra("message", "Error fetching jump list: "+msg.toString()));
		return true;
	}
	@Override
	public void onSuccess(Object result, Object args) {
		@SuppressWarnings("unchecked")
		Map<String, Object> response = (Map<String, Object>) result;
		
		listFragment._jumpListArray = (Object[])response.get("indexList");
		// A missing index list becomes an empty array and an empty adapter, so the jump list shows
		// nothing and clicks find no section.
		if (listFragment._jumpListArray == null) {
			listFragment._jumpListArray = new Object[] {};
			ContentListFragment._mHandler.post(new JumpListAdapterUpdater(this, new ArrayAdapter<String>(listFragment.getActivity(), R.layout.list_textview, new String[] {})));
		}
		else {
			ArrayList<String> newListItems = new ArrayList<String>(listFragment._jumpListArray.length);
			try {
				int l = listFragment._jumpListArray.length;
				for(int i=0;i<l;i++) {
					Object[] listItem = (Object[])listFragment._jumpListArray[i];
					// Each label's characters are turned back into bytes as ISO-8859-1 and re-read
					// as UTF-8, restoring UTF-8 text that arrived decoded as Latin-1.
					newListItems.add(new String(((String)listItem[0]).getBytes("ISO8859_1"), "UTF8"));
				}
			} catch (UnsupportedEncodingException e) {
				// If either charset is unavailable, labels added before the error are kept and the
				// adapter is built from that partial list.
				e.printStackTrace();
			}
			final ArrayAdapter<String> newListAdapter = new ArrayAdapter<String>(listFragment.getActivity(),
				R.layout.list_textview, newListItems.toArray(new String[0]));
			//Can only update list view from UI thread
			ContentListFragment._mHandler.post(new JumpListAdapterUpdater(this, newListAdapter));	
		}
	}
}
