/*
 * Empties the fragment's filter text field when clicked, so any watcher on that field sees the
 * change as it would see typing.
 */
package com.garmerex.android.sqzctrl;

import android.view.View;

class ClearFilterClickListener implements View.OnClickListener {
	final ContentListFragment listFragment;

	ClearFilterClickListener(ContentListFragment fragment) {
		listFragment = fragment;
	}

	@Override
	public void onClick(View v) {
		listFragment._filterText.setText("");
	}

}
