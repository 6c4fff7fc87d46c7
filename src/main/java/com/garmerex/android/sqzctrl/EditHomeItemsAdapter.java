/*
 * Expandable list adapter for choosing home menu items; it marks each group and child row as
 * checked when that row's "id" is in the list given to setCheckedList. A group row shows an
 * expander icon only when it has children, and a group without children is indented instead. Each
 * bound row's text view gets this adapter as its touch listener, which tags the view with whether
 * the touch landed near its right edge.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditHomeItemsAdapter extends SimpleExpandableListAdapter implements View.OnTouchListener {

	@SuppressWarnings("unused")
	private static final String TAG = "EditHomeItemsAdapter";

	/**
	 * Held by reference; while it is null, the check state of rows is not touched.
	 */
	private ArrayList checkedList = null;
	/**
	 * 8dp and 32dp converted to pixels with rounding: at density 2.0, 8*2+0.5 truncates to 16 and
	 * 32*2+0.5 truncates to 64.
	 */
	final private int rPadding = (int) (8 * SqueezeControl.pixelDensity + 0.5f);
	final private int lPadding = (int) (32 * SqueezeControl.pixelDensity + 0.5f);

	public EditHomeItemsAdapter(Context context, List<? extends Map<String, ?>> groupData,
			int groupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData,
				childLayout, childFrom, childTo);

	}

	@SuppressWarnings("unchecked")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
        
         final View convertView2 = super.getChildView(groupPosition, childPosition,
        		isLastChild, convertView, parent);

         final CheckedTextView ctv = ((CheckedTextView)convertView2.findViewById(android.R.id.text1));
         if (ctv != null) {

        	 if (checkedList != null) {
	        	 final Map<String,Object> child = (Map<String,Object>) getChild(groupPosition, childPosition);
        		
	        	 ctv.setChecked(checkedList.contains(child.get("id")));
        	 }
        	 
	         ctv.setOnTouchListener(this);
         }
         
         return convertView2;
	}

	/* (non-Javadoc)
	 * @see android.widget.SimpleExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

         View convertView2 = super.getGroupView(groupPosition, isExpanded, convertView, parent);

         final CheckedTextView ctv = ((CheckedTextView)convertView2.findViewById(android.R.id.text1));
         if (ctv != null) {

        	 // A group without children gets no icon and a 32dp left inset in its place; a group
        	 // with children shows the expanded or collapsed icon with no left padding.
        	 if (getChildrenCount(groupPosition) == 0) {
        	 
        		 ctv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        		 ctv.setPadding(lPadding, 0, rPadding, 0);
	        	 
	         } else {
	        	 if (isExpanded)
	        		 ctv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.expander_ic_maximized, 0, 0, 0);
	        	 else
	        		 ctv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.expander_ic_minimized, 0, 0, 0);

	        	 ctv.setPadding(0, 0, rPadding, 0);
	         }

        	 if (checkedList != null) {
        		 // add
        		 
	        	 final Map<String,Object> group = (Map<String,Object>) getGroup(groupPosition);
	        	 ctv.setChecked(checkedList.contains(group.get("id")));
        	 }
        	 
	         ctv.setOnTouchListener(this);
         }
         
         return convertView2;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 * Tags the view with whether the touch lies within 48dp of its right edge.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// The view width and the touch x are each converted to dp and rounded before subtracting.
		// Example at density 2.0: a 720px row touched at x = 650px gives 360 - 325 = 35dp, which
		// is under 48, so the tag is true.
		final Boolean drag = (((int)(view.getWidth()/SqueezeControl.pixelDensity + 0.5f) -
				(int)(event.getX()/SqueezeControl.pixelDensity + 0.5f)) < 48);

		view.setTag(drag);
		
		// Returning false leaves the event to the view's normal click and check handling.
		return false;
	}


	/**
	 * @param ids
	 *            Set checked ids
	 */
	public void setCheckedList (ArrayList ids) {
		// Does not refresh any views itself; rows show the new ids the next time they are bound.
		checkedList = ids;
	}
}
