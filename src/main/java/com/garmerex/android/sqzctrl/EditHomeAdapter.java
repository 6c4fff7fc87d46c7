/*
 * Simple list adapter for the sortable home menu that keeps the ListView's single checked row on
 * the item that carries an "autoLoad" key.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class EditHomeAdapter extends SimpleAdapter {

	/**
	 * ListView position of the autoLoad row, counting the header; INVALID_POSITION when no row has
	 * autoLoad.
	 */
	public int checkedPosition = ListView.INVALID_POSITION;

	public EditHomeAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		
		super(context, data, resource, from, to);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListView lv = (ListView)parent;
        final View convertView2 = super.getView(position, convertView, parent);
		        
        final Map<String,Object> item = (Map<String,Object>)getItem(position);
        
        if(item.containsKey("autoLoad")) {

        	Log.i("EditHomeAdapter", item.get("text") + " " + position);
        	// Data row 2 is ListView row 3, because the header occupies row 0.
        	checkedPosition = position + 1;
        	
        	// + 1 to allow for header
        	((ListView)parent).setItemChecked(checkedPosition, true);

        } else {
        	lv.setItemChecked(position + 1, false);
        	// Forgets the recorded row when the item at that row no longer has autoLoad.
        	if (checkedPosition == position + 1) {
        		checkedPosition = ListView.INVALID_POSITION;
        	}
        }
        
        return convertView2;
    }

}
