/*
 * Lays its children side by side, each at the full width of this view, and chooses the visible one
 * by scrolling horizontally. showPanelByIdx sets the current index and scrolls there, either
 * directly or with an ObjectAnimator on scrollX, and tells the listener at the start and the end.
 * Touch handling goes through track(), which marks a gesture as a drag once it moves past the
 * touch slop mostly sideways. From then on the children get no more events, moves follow the
 * finger and release snaps to a panel. onLayout re-applies the scroll for the current panel unless
 * a drag or slide is running.
 */
package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The phone screen's row of panels (0 main, 1 now playing, 2 playlist), each as wide as this
 * view, which scrolls to show one of them. A horizontal drag moves to the neighbouring panel once
 * it passes a quarter of the width.
 */
public class SlidingLinearLayout extends LinearLayout {
    public interface OnSlideListener {
        void onSlideStart(int newIdx, int oldIdx);
        void onSlideEnd(int newIdx, int oldIdx);
    }

    private OnSlideListener _listener;
    /**
     * The panel shown or being slid to; it changes when a slide starts, not when it ends.
     */
    private int _current = 0;
    private ObjectAnimator _anim;
    private final int _touchSlop;
    private float _downX, _downY;
    private boolean _dragging;

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(OnSlideListener listener) { _listener = listener; }
    public int getCurrentPanelIdx() { return _current; }

    /**
     * idx is not bounds-checked here; the touch path clamps it before calling.
     */
    public void showPanelByIdx(final int idx, boolean animate) {
        final int old = _current;
        _current = idx;
        if (_anim != null) {
            // A slide cut short by a new one reports no end of its own.
            _anim.removeAllListeners();
            _anim.cancel();
        }
        if (_listener != null)
            _listener.onSlideStart(idx, old);
        if (animate) {
            // The target is idx widths, so panel 2 of a 1080 px view sits at scrollX 2160; the
            // animation starts from the current scroll, which may be partway through a drag.
            _anim = ObjectAnimator.ofInt(this, "scrollX", idx * getWidth());
            _anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_listener != null)
                        _listener.onSlideEnd(idx, old);
                }
            });
            _anim.start();
        } else {
            // Without animation, onSlideStart and onSlideEnd are reported back to back.
            scrollTo(idx * getWidth(), 0);
            if (_listener != null)
                _listener.onSlideEnd(idx, old);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is given this view's width before measuring, so panel i starts exactly i
        // widths in.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After a relayout, such as a change of width, the scroll is recomputed from the new width
        // so the current panel stays aligned; this is skipped during a drag or slide so that the
        // view does not jump.
        if (!_dragging && (_anim == null || !_anim.isRunning()))
            scrollTo(_current * (r - l), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true once the gesture becomes a drag takes the rest of it away from the
        // children.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured from the down point that track() stored; a positive value means the finger
        // moved right.
        int dx = (int)(ev.getX() - _downX);
        if (track(ev)) {
            int w = getWidth();
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Follows the finger from the current panel, held between the first and last
                // panel: at panel 0 with w 1000, dx +300 gives -300, which is held at 0.
                scrollTo(Math.max(0, Math.min(_current * w - dx, (getChildCount() - 1) * w)), 0);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                _dragging = false;
                // A drag beyond a quarter of the width changes the panel: with w 1000, dx -300
                // goes to the next panel and dx +200 stays put; the index is then clamped to the
                // existing panels.
                int idx = _current + (dx < -w / 4 ? 1 : (dx > w / 4 ? -1 : 0));
                showPanelByIdx(Math.max(0, Math.min(idx, getChildCount() - 1)), true);
            }
        }
        // Consuming every event, including the down event before any drag, keeps the later moves
        // of the gesture coming here.
        return true;
    }

    /** Follows a gesture; true once it has become a horizontal drag. */
    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _downX = ev.getX();
            _downY = ev.getY();
            _dragging = false;
        } else if (!_dragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(ev.getX() - _downX);
            // A drag needs more than the touch slop sideways and more than twice as much
            // horizontal as vertical movement; once set, it lasts until the next down event or a
            // release.
            _dragging = dx > _touchSlop && dx > 2 * Math.abs(ev.getY() - _downY);
        }
        return _dragging;
    }
}
