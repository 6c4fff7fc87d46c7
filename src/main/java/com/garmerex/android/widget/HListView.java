/*
 * Single-row variant of the horizontal grid: the row fills the view's height, every column takes
 * the width measured once from the adapter's first item, and the divider drawable is drawn in the
 * gap after each child.
 */
package com.garmerex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal list: one row as high as the view, every item as wide as the first item asks for,
 * with an optional divider between items.
 */
public class HListView extends HGridAdapterView {
    private Drawable _divider;

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDivider(Drawable divider) {
        _divider = divider;
        _gap = divider == null ? 0 : divider.getIntrinsicWidth();
        requestLayout();
    }

    @Override
    void measureColumns() {
        _numRows = 1;
        _rowHeight = getHeight();
        // Measured only while _colWidth is 0, so the first width found is kept by later layouts,
        // even after setAdapter.
        if (_colWidth == 0 && _adapter != null && _adapter.getCount() > 0) {
            View v = _adapter.getView(0, null, this);
            LayoutParams lp = v.getLayoutParams();
            v.measure(lp == null ? MeasureSpec.UNSPECIFIED : getChildMeasureSpec(MeasureSpec.UNSPECIFIED, 0, lp.width),
                MeasureSpec.makeMeasureSpec(_rowHeight, MeasureSpec.EXACTLY));
            _colWidth = v.getMeasuredWidth();
            // Fill's first getView gets this view back as its convertView.
            _scrap.add(v);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (int i = 0; _divider != null && i < getChildCount(); i++) {
            View v = getChildAt(i);
            // Each child's gap to its right gets the divider, the last child's too.
            _divider.setBounds(v.getRight(), v.getTop(), v.getRight() + _gap, v.getBottom());
            _divider.draw(canvas);
        }
    }
}
