package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging: a long press picks a row up, it follows the
 * finger while the rows it passes make room, and lifting the finger reports the move to the drop
 * listener. Header rows stay in place. Each row height (_itemHeight plus the divider) of travel
 * moves the row by one place.
 */
public class ReorderListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener _dropListener;
    int _itemHeight;
    /** Position of the row being dragged, -1 when none is. */
    int _dragPos = -1;
    private int _dragTo;
    private View _dragView;
    float _downX, _downY;

    public ReorderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _itemHeight = getResources().getDimensionPixelSize(R.dimen.home_edit_normal_height);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A row's own button asking for its context menu comes here too: no drag then.
                if (_dropListener == null || position < getHeaderViewsCount() || view.getParent() != ReorderListView.this)
                    return false;
                _dragPos = _dragTo = position;
                _dragView = view;
                view.setAlpha(0.7f);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        _dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _downX = ev.getX();
            _downY = ev.getY();
        }
        return _dragPos >= 0 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (_dragPos < 0)
            return super.onTouchEvent(ev);
        float dy = ev.getY() - _downY;
        int step = _itemHeight + getDividerHeight();
        int last = getCount() - getFooterViewsCount() - 1;
        _dragTo = Math.max(getHeaderViewsCount(), Math.min(last, _dragPos + Math.round(dy / step)));
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            _dragView.setTranslationY(dy);
            // Rows between the old and the new place shift by one row toward the old place.
            for (int i = 0; i < getChildCount(); i++) {
                int p = getFirstVisiblePosition() + i;
                if (p != _dragPos)
                    getChildAt(i).setTranslationY(p > _dragPos && p <= _dragTo ? -step
                        : (p < _dragPos && p >= _dragTo ? step : 0));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setTranslationY(0);
            _dragView.setAlpha(1.0f);
            int from = _dragPos;
            _dragPos = -1;
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && _dragTo != from)
                _dropListener.drop(from, _dragTo);
            break;
        }
        return true;
    }
}
