/*
 * Shows the item list kept by OptionsMenuHelperBase in a ListView inflated from
 * R.layout.options_menu. init must run before clear or fillList, because it creates the
 * SimpleAdapter, which shows the "text" value of each item map. The base class edits that same
 * list object in place, so notifyDataSetChanged is enough to refresh the view.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionsMenuHelper extends OptionsMenuHelperBase {
	private ListView _optionsMenu;
	private SimpleAdapter _optionsAdapter;

	/**
	 * When attachToParent is false, the caller places getLayout() itself.
	 */
	public OptionsMenuHelper(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		super();
		_optionsMenu = (ListView) inflater.inflate(R.layout.options_menu, parent, false);
		if (attachToParent) parent.addView(_optionsMenu);
	}

	@Override
	public void clear() {
		super.clear();
		_optionsAdapter.notifyDataSetChanged();
	}

	@Override
	public void fillList(ArrayList cMenuList, int maxDpHeight, HashMap cMenuActions) {
		super.fillList(cMenuList, maxDpHeight, cMenuActions);
		
		ViewGroup.LayoutParams lp = _optionsMenu.getLayoutParams();
    	// The height is capped only for more than five items; e.g. 230 dp at density 2.0 gives
    	// 460.5, truncated to 460 pixels.
    	if (maxDpHeight > 0 && _cMenuList.size() > 5) {
    	    int pixels = (int) (maxDpHeight * SqueezeControl.pixelDensity + 0.5f);
    		lp.height = pixels;
    	} else {
    		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    	}
    	_optionsMenu.setLayoutParams(lp);

		_optionsAdapter.notifyDataSetChanged();		
	}
	
	public void fillList(ArrayList cMenuList, HashMap cMenuActions) {
		fillList(cMenuList, 230, cMenuActions);
	}

	public ListView getLayout() {
		return _optionsMenu;
	}
	
	@Override
	public void init(Context context, AdapterView.OnItemClickListener onItem) {
		_optionsAdapter = 
				new SimpleAdapter( context, _cMenuList, R.layout.options_menu_item,
						new String[] { "text" }, new int[] { R.id.text });
    	_optionsMenu.setAdapter(_optionsAdapter);
		_optionsMenu.setOnItemClickListener(onItem);		
	}
}
