package com.garmerex.android.sqzctrl;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class FilterTextWatcher implements TextWatcher {
	final ContentListFragment listFragment;

	FilterTextWatcher(ContentListFragment fragment) {
		listFragment = fragment;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Cancels any pending filter run, so only the last edit within 600 ms triggers filtering.
		listFragment._filterText.removeCallbacks(listFragment._filterList);
		if (s.length() > 0) {
			listFragment._btn_clear.setVisibility(View.VISIBLE);
			//Nothing to do if there is no change to the filter string
			if (listFragment._filterString != null && listFragment._filterString.equals(s.toString())) {
				return;
			}
			listFragment.sendEvent("Features", "Filter", null, 0);
		}
		else {
			// The field was emptied: the clear button is hidden but keeps its layout space, and
			// the field loses focus.
			listFragment._btn_clear.setVisibility(View.INVISIBLE);
			listFragment._filterText.clearFocus();
			//Don't try to filter if the field was emptied but was previously empty
			if (listFragment._filterString == null
					|| listFragment._filterString.length() == 0) {
				return;
			}
		}
		//Wait for typing to pause before filtering
		listFragment._filterText.postDelayed(
				listFragment._filterList, 600);
	}
	
}
