package com.garmerex.android.widget;

import android.view.View;

/**
 * Told when an item of an HGridAdapterView is tapped.
 */
public interface HGridItemClickListener {
    void onItemClick(HGridAdapterView parent, View view, int position, long id);
}
