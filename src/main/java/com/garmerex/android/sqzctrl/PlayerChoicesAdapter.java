/*
 * Lists choices, each a map with a "name" and an optional "divider", as rows with an optional
 * section header. getView and getDropDownView share createViewFromResource and differ only in
 * whether headers may appear. getWidth measures the names so a caller can size the control to the
 * widest entry.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlayerChoicesAdapter extends BaseAdapter {
	private List _choices;
	private LayoutInflater _inflater;
	/**
	 * When true, dividers show in the main view as well as in the drop-down.
	 */
	private boolean _menuOnly;

	static class ViewHolder {
		TextView header;
		TextView title;
		View line;
	}

	public PlayerChoicesAdapter(Context context, List objects) {
		this(context, objects, false);
	}
	
	public PlayerChoicesAdapter(Context context, List objects, boolean menuOnly) {
		_choices = objects;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_menuOnly = menuOnly;
	}

	/**
	 * A header and its line appear only for an entry with "divider", and only in the drop-down or
	 * in menu-only mode; otherwise both are hidden so recycled rows do not keep an old header.
	 */
	private static void bindView(Map map, ViewHolder item, boolean showPopup, boolean menuOnly) {

		item.title.setText((CharSequence) map.get("name"));
		if ((showPopup || menuOnly) && map.containsKey("divider")) {
			item.header.setVisibility(View.VISIBLE);
			item.line.setVisibility(View.VISIBLE);
			item.header.setText((CharSequence) map.get("divider"));
		} else {
			item.header.setVisibility(View.GONE);
			item.line.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses convertView and its ViewHolder when one is given, so the three findViewById lookups
	 * happen once per inflated row.
	 */
	private static View createViewFromResource(LayoutInflater inflater, List data, int position, View convertView,
			ViewGroup parent, boolean showPopup, boolean menuOnly)
	{
		View view;
		ViewHolder holder;

		if (convertView == null) {
			view = inflater.inflate(R.layout.player_choices_item, parent, false);
			holder = new ViewHolder();
			holder.header = (TextView) view.findViewById(R.id.header);
			holder.title = (TextView) view.findViewById(android.R.id.text1);
			holder.line = view.findViewById(R.id.line);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// A position past the end of the list yields a row with everything hidden instead of
		// failing on data.get.
		if (position < data.size()) {
			bindView((Map) data.get(position), holder, showPopup, menuOnly);
		} else {
			holder.header.setVisibility(View.GONE);
			holder.line.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public int getCount() {
		return _choices.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(_inflater, _choices, position, convertView, parent, true, _menuOnly);
	}

	@Override
	public Object getItem(int position) {
		return _choices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(_inflater, _choices, position, convertView, parent, false, _menuOnly);
	}
	
	/**
	 * Inflates a throwaway row and measures each name with unspecified size (0, 0), keeping the
	 * largest width and adding the text view's left and right padding; an empty list returns just
	 * the padding.
	 */
	public int getWidth() {
		View v = _inflater.inflate(R.layout.player_choices_item, null, false);
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		int maxWidth = 0;

		Iterator checkValues = _choices.iterator();
		while (checkValues.hasNext()) {
			Map civ = (Map) checkValues.next();
			tv.setText( (CharSequence) civ.get("name") );
			tv.measure(0, 0);
			if (tv.getMeasuredWidth() > maxWidth) {
				maxWidth = tv.getMeasuredWidth();
			}
		}
		maxWidth += tv.getPaddingLeft();
		maxWidth += tv.getPaddingRight();
		return maxWidth;
	}

}
