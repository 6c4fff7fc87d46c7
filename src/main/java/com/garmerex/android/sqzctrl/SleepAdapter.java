/*
 * Backs a spinner with maps that the caller adds and clears. getView and getDropDownView share
 * bind() and differ only in the row layout.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Sleep choices of the player menu's spinner: one map a row, showing its "text".
 */
public class SleepAdapter extends BaseAdapter {
    private final LayoutInflater _inflater;
    private final ArrayList<Map> _items = new ArrayList<Map>();

    public SleepAdapter(Context context) {
        _inflater = LayoutInflater.from(context);
    }

    /**
     * Neither method calls notifyDataSetChanged, so the spinner sees the change only when it next
     * asks for rows.
     */
    public void add(Map item) { _items.add(item); }
    public void clear() { _items.clear(); }
    @Override
    public int getCount() { return _items.size(); }
    @Override
    public Object getItem(int position) { return _items.get(position); }
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return bind(R.layout.spinner_item, position, view, parent);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_dropdown_item, position, view, parent);
    }

    private View bind(int layout, int position, View view, ViewGroup parent) {
        // A recycled view is reused without inflating, and the root of either layout must be a
        // TextView for the cast.
        TextView text = (TextView)(view != null ? view : _inflater.inflate(layout, parent, false));
        // String.valueOf shows "null" for a map without a "text" entry.
        text.setText(String.valueOf(_items.get(position).get("text")));
        return text;
    }
}
