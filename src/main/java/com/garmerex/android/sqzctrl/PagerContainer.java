package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself and lets it draw its neighbouring pages outside its own
 * bounds. Touches on those neighbours are handed to the pager, so they swipe it too.
 */
public class PagerContainer extends FrameLayout {
    private ViewPager _pager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _pager = (ViewPager)getChildAt(0);
    }

    public ViewPager getViewPager() {
        return _pager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ev.offsetLocation(-_pager.getLeft(), -_pager.getTop());
        return _pager.dispatchTouchEvent(ev);
    }
}
