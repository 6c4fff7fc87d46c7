package com.garmerex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.garmerex.android.sqzctrl.R;

/**
 * Horizontal grid of square tiles. numRows fixes the number of rows; without it (auto_fit) as
 * many rows of the row height as fit are shown.
 */
public class HGridView extends HGridAdapterView {
    private final int _rowsAttr;
    private int _rowHeightSet = 0;

    public HGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HGridView);
        _rowsAttr = a.getInt(R.styleable.HGridView_numRows, -1);
        a.recycle();
    }

    public void setFriction(float friction) {
        _scroller.setFriction(friction);
    }

    public void setRowHeight(int height) {
        _rowHeightSet = height;
        rebind();
    }

    @Override
    void measureColumns() {
        int h = getHeight();
        _numRows = _rowsAttr > 0 ? _rowsAttr : (_rowHeightSet > 0 ? Math.max(1, h / _rowHeightSet) : 1);
        _rowHeight = _rowHeightSet > 0 ? _rowHeightSet : h / _numRows;
        _colWidth = _rowHeight;
    }
}
