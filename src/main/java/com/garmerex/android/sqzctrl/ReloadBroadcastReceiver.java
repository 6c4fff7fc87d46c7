/*
 * Handles reload broadcasts for the fragment. RELOAD passes the level count (default 0) and any
 * reload stack to reload. RELOAD_COMPLETE fetches the ContentFragment stored in the extras under
 * "fragment" and takes its item at _baseIndex as the new base item and title. It then copies that
 * fragment's base actions and continues with any remaining reload stack.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

class ReloadBroadcastReceiver extends BroadcastReceiver {
	final ContentListFragment listFragment;
	ReloadBroadcastReceiver(ContentListFragment fragment) {
		listFragment = fragment;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.garmerex.android.sqzctrl.RELOAD")) {
			int levels = intent.getIntExtra("reloadLevel", 0);
			@SuppressWarnings("unchecked")
			Stack<Object> reloadStack = (Stack<Object>)intent.getSerializableExtra("reloadStack");
			listFragment.reload(levels, reloadStack);
		}
		else if (action.equals("com.garmerex.android.sqzctrl.RELOAD_COMPLETE")) {
			Bundle bnd = intent.getExtras();
			
			//Get reference to content fragment and store some of its data 
			ContentFragment contentFrag = (ContentFragment) 
				listFragment.getFragmentManager().getFragment(bnd, "fragment");
			ArrayList<HashMap<String,Object>> l = contentFrag.getItems();
			// If the content fragment has no items, the base item, title and actions are left as
			// they were and the reload stack is not processed.
			if (l != null) {
				listFragment._baseItem = (HashMap<String, Object>) 
					l.get(listFragment._baseIndex);
				listFragment.setTitle((String)listFragment._baseItem.get("text"));
				listFragment._prevActions = contentFrag.getBaseActions();
				//If there's a reloadStack, process it
				@SuppressWarnings("unchecked")
				Stack<Object> reloadStack = (Stack<Object>) intent.getSerializableExtra("reloadStack");
				if (reloadStack != null)
					listFragment.reload(reloadStack);
			}
		}	
	}
}
