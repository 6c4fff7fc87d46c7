/*
 * Wraps a checked text view in a vertical layout and forwards the Checkable calls to it, so a list
 * in choice mode can check and uncheck the whole row.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class HomeMenuSortItem extends LinearLayout implements Checkable {

	private CheckedTextView ctv;

	public HomeMenuSortItem(Context context) {
		super(context);
		initView(context);
	}

	public HomeMenuSortItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public HomeMenuSortItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * All three constructors call this. Inflating with this view as root attaches the layout
	 * directly, so findViewById finds the checked text inside it.
	 */
	private void initView(Context context) {
		View view = inflate(context, R.layout.home_sort_list_item, this);
		setGravity(Gravity.BOTTOM);
		setOrientation(LinearLayout.VERTICAL);
		setBaselineAligned(false);
		ctv = (CheckedTextView) view.findViewById(R.id.checked_text);

	}

	@Override
	public boolean isChecked() {
		return ctv.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		ctv.setChecked(checked);
	}

	@Override
	public void toggle() {
		ctv.toggle();
	}

}
