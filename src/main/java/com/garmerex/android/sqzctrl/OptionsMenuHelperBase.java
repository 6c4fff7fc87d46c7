/*
 * Holds the option item maps and the action map that menu helpers display, with no view of its
 * own.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionsMenuHelperBase {
	protected ArrayList _cMenuList = new ArrayList();
	protected HashMap _cMenuActions = null;

	public void clear() {
		_cMenuList.clear();
	}

	/**
	 * Copies into the existing list instead of replacing it, so an adapter built on _cMenuList
	 * sees the new items; maxDpHeight is not used here.
	 */
	public void fillList(ArrayList cMenuList, int maxDpHeight, HashMap cMenuActions) {
		_cMenuList.clear();
		_cMenuList.addAll(cMenuList);
		_cMenuActions = cMenuActions;		
	}

	public HashMap getActions() {
		return _cMenuActions;
	}
	
	public HashMap getItem(int position) {
		return (HashMap)_cMenuList.get(position);
	}

	public void init(Context context, AdapterView.OnItemClickListener onItem) {
	}

	public int size() {
		return _cMenuList != null ? _cMenuList.size() : 0;
	}
}
