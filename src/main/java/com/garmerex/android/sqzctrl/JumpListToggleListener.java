/*
 * Toggles the jump list between VISIBLE and GONE on each click. GONE rather than INVISIBLE means
 * the hidden list takes up no layout space.
 */
package com.garmerex.android.sqzctrl;

import android.view.View;

class JumpListToggleListener implements View.OnClickListener {
	final ContentListFragment listFragment;
	
	JumpListToggleListener(ContentListFragment fragment) {
		listFragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		if(listFragment._jumpList.getVisibility() == View.VISIBLE) {
			listFragment._jumpList.setVisibility(View.GONE);
		}
		else {
			listFragment._jumpList.setVisibility(View.VISIBLE);
		}
	}

}
