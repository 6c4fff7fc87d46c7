package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A ReorderListView whose rows can also be swiped sideways to delete them, while deleteable and a
 * remove listener is set: a row let go after more than a third of the width is reported to the
 * remove listener. setBigItem picks the row height of big rows for dragging.
 */
public class ReorderDeleteListView extends ReorderListView {
    public interface DropListener extends ReorderListView.DropListener {
    }

    public interface RemoveListener {
        void remove(int pos);
    }

    private RemoveListener _removeListener;
    private boolean _deleteable = true;
    private final int _touchSlop;
    private View _swipeView;
    private int _swipePos;

    public ReorderDeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBigItem(false);
    }

    public void setRemoveListener(RemoveListener listener) { _removeListener = listener; }
    public void setDeleteable(boolean deleteable) { _deleteable = deleteable; }

    public void setBigItem(boolean bigItem) {
        _itemHeight = getResources().getDimensionPixelSize(bigItem ? R.dimen.big_item_normal_height : R.dimen.item_normal_height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && _deleteable && _removeListener != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return startSwipe(ev) || intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!startSwipe(ev))
            return super.onTouchEvent(ev);
        float dx = ev.getX() - _downX;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            _swipeView.setTranslationX(dx);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            _swipeView.setTranslationX(0);
            _swipeView = null;
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3)
                _removeListener.remove(_swipePos);
        }
        return true;
    }

    /** True while a row is swiped; a swipe starts on a mostly sideways move past the touch slop. */
    private boolean startSwipe(MotionEvent ev) {
        if (_swipeView == null && _dragPos < 0 && _deleteable && _removeListener != null
            && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(ev.getX() - _downX);
            _swipePos = pointToPosition((int)_downX, (int)_downY);
            if (dx > _touchSlop && dx > 2 * Math.abs(ev.getY() - _downY) && _swipePos >= getHeaderViewsCount()) {
                _swipeView = getChildAt(_swipePos - getFirstVisiblePosition());
                // The list's own press and long press end here.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        return _swipeView != null;
    }
}
