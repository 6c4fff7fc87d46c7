/*
 * Lays adapter items out in a horizontal strip of columns, each holding _numRows items top to
 * bottom, and creates child views only for the columns in view. Every scroll, whether from a drag,
 * a fling step, a jump to a position or a layout, goes through scrollTo, which clamps scrollX and
 * calls fill to recycle children that left the view and add the ones that came in. onLayout first
 * asks the subclass for the cell sizes, then places the existing children and applies any position
 * asked for before the sizes were known. Adapter changes drop every child so that fill binds them
 * again.
 */
package com.garmerex.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Base of the horizontal adapter views. Items fill columns of _numRows rows from left to right;
 * only the items of the visible columns exist as children, laid out at their place in the whole
 * strip, and the view's scrollX moves over the strip. Subclasses set the column and row sizes.
 */
public abstract class HGridAdapterView extends ViewGroup {
    ListAdapter _adapter;
    final OverScroller _scroller;
    /**
     * Views dropped by recycle, handed back to the adapter as convertView; only setAdapter empties
     * it.
     */
    final ArrayList<View> _scrap = new ArrayList<View>();
    /**
     * _colWidth of 0 means the sizes are not known yet; _gap is the space after each column, so a
     * column starts every _colWidth + _gap pixels.
     */
    int _numRows = 1, _rowHeight, _colWidth, _gap;
    private HGridItemClickListener _listener;
    private final GestureDetector _gestures;
    /** Children hold the positions _firstPosition .. _firstPosition + getChildCount() - 1. */
    private int _firstPosition = 0;
    /** A position asked for before the first layout, shown once the sizes are known. */
    private int _pendingPos = -1, _pendingOffset;

    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() { rebind(); }
        @Override
        public void onInvalidated() { rebind(); }
    };

    public HGridAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        _gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling; returning true lets the detector see the rest of
                // the gesture.
                _scroller.forceFinished(true);
                return true;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Once a drag starts, the parent may no longer take the touch; dx is the distance
                // since the last event, positive when the finger moves left.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollBy((int)dx, 0);
                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocity is negated because a finger moving right scrolls toward smaller
                // scrollX; computeScroll then steps the fling frame by frame.
                _scroller.fling(getScrollX(), 0, (int)-vx, 0, 0, maxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children sit at their place in the whole strip, so the tap's x is moved into
                // strip coordinates; y needs no shift because scrollY stays 0.
                return performItemClick(e.getX() + getScrollX(), e.getY());
            }
        });
    }

    /** Sets _colWidth, _rowHeight and _numRows from the view's size. */
    abstract void measureColumns();

    public Object getItem(int position) {
        return _adapter == null ? null : _adapter.getItem(position);
    }

    public int getFirstVisiblePosition() {
        return _firstPosition;
    }

    public void setAdapter(ListAdapter adapter) {
        if (_adapter != null)
            _adapter.unregisterDataSetObserver(_observer);
        _adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(_observer);
        // Views made by the old adapter are not offered to the new one; fill restarts
        // _firstPosition once no child is left.
        _scrap.clear();
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    public void setOnItemClickListener(HGridItemClickListener listener) {
        _listener = listener;
    }

    /** Shows position as the first column. */
    public void setSelection(int position) {
        scrollToPosition(position, 0);
    }

    /** Scrolls just enough to show position whole. */
    public void scrollToPosition(int position) {
        // With 2 rows, _colWidth 100 and _gap 10, position 7 is in column 3 at left 330; at
        // scrollX 0 and width 300 its right edge 430 is cut, so it scrolls to 330 - 200 = 130.
        // With no sizes yet the position is queued at offset 0.
        int left = columnLeft(position);
        if (_colWidth > 0 && left + _colWidth > getScrollX() + getWidth())
            scrollToPosition(position, getWidth() - _colWidth);
        else if (_colWidth == 0 || left < getScrollX())
            scrollToPosition(position, 0);
    }

    /** Scrolls so that the column of position starts offset pixels from the left edge. */
    public void scrollToPosition(int position, int offset) {
        // Stopping the fling keeps its next frame from overwriting this jump.
        _scroller.forceFinished(true);
        // Without sizes every column would start at 0, so the request waits for onLayout.
        if (_colWidth == 0) {
            _pendingPos = position;
            _pendingOffset = offset;
        } else {
            scrollTo(columnLeft(position) - offset, 0);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // y is ignored: the view only scrolls horizontally.
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), 0);
        fill();
    }

    @Override
    public void computeScroll() {
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return _gestures.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sizes may change with the view's height, so the children already shown are placed again
        // before scrolling.
        measureColumns();
        for (int i = 0; i < getChildCount(); i++)
            layoutItem(getChildAt(i), _firstPosition + i);
        int x = getScrollX();
        if (_pendingPos >= 0 && _colWidth > 0) {
            x = columnLeft(_pendingPos) - _pendingOffset;
            _pendingPos = -1;
        }
        // Without a pending position the current scrollX is clamped again, since a new width or
        // item count can change the limit.
        scrollTo(x, 0);
    }

    /** Drops every child so the visible items are bound again from the adapter. */
    void rebind() {
        // Removing from the end keeps the indices of the children not yet visited.
        for (int i = getChildCount() - 1; i >= 0; i--)
            recycle(i);
        requestLayout();
        // Refills at once; the dropped views come back as convertViews.
        scrollTo(getScrollX(), 0);
    }

    private int columnLeft(int position) {
        return position / _numRows * (_colWidth + _gap);
    }

    private int maxScrollX() {
        // Rounds up: 7 items in 3 rows need 3 columns. There is no gap after the last column, and
        // a strip narrower than the view gives 0.
        int columns = _adapter == null ? 0 : (_adapter.getCount() + _numRows - 1) / _numRows;
        return Math.max(0, columns * (_colWidth + _gap) - _gap - getWidth());
    }

    /** Makes the children match the visible columns, keeping those still in view. */
    private void fill() {
        // With no adapter or no sizes both ends become 0, so every child is dropped.
        int count = _adapter == null || _colWidth <= 0 ? 0 : _adapter.getCount();
        // At least 1, so the divisions below never divide by zero.
        int step = Math.max(1, _colWidth + _gap);
        int first = Math.min(count, getScrollX() / step * _numRows);
        // With step 110, 2 rows, scrollX 250 and width 300, first is 2 * 2 = 4 and last is (550 /
        // 110 + 1) * 2 = 12; the + 1 takes in the column cut by the right edge.
        int last = Math.min(count, ((getScrollX() + getWidth()) / step + 1) * _numRows);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (_firstPosition + i < first || _firstPosition + i >= last)
                recycle(i);
        }
        // Children dropped from the front leave the kept ones starting at first; with none kept it
        // starts over at first.
        _firstPosition = getChildCount() == 0 ? first : Math.max(_firstPosition, first);
        while (_firstPosition > first)
            addItem(--_firstPosition, 0);
        while (_firstPosition + getChildCount() < last)
            addItem(_firstPosition + getChildCount(), -1);
    }

    private void addItem(int position, int index) {
        View v = _adapter.getView(position, _scrap.isEmpty() ? null : _scrap.remove(_scrap.size() - 1), this);
        LayoutParams lp = v.getLayoutParams();
        // Adding in layout requests no new layout pass while fill runs.
        addViewInLayout(v, index, lp == null ? generateDefaultLayoutParams() : lp, true);
        layoutItem(v, position);
    }

    private void layoutItem(View v, int position) {
        // With 3 rows, position 7 is in column 2 and row 7 % 3 = 1.
        int x = columnLeft(position), y = position % _numRows * _rowHeight;
        v.measure(MeasureSpec.makeMeasureSpec(_colWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(_rowHeight, MeasureSpec.EXACTLY));
        v.layout(x, y, x + _colWidth, y + _rowHeight);
    }

    private void recycle(int index) {
        View v = getChildAt(index);
        removeViewInLayout(v);
        _scrap.add(v);
    }

    private boolean performItemClick(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
                if (_listener != null) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    _listener.onItemClick(this, v, _firstPosition + i, _adapter.getItemId(_firstPosition + i));
                }
                // A hit counts as handled even when no listener is set.
                return true;
            }
        }
        return false;
    }
}
