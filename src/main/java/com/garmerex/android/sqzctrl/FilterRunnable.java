package com.garmerex.android.sqzctrl;

import android.text.Editable;

/**
 * Copies the filter text into the fragment and reloads its list.
 */
class FilterRunnable implements Runnable {
    final ContentListFragment fragment; 
    FilterRunnable(ContentListFragment frag) {
        fragment = frag;
    }
    /*
    * Takes the current filter text (or none when it is empty)
    * and reloads the list with it.
    */
    @Override
    public void run() {
        Editable s = fragment._filterText.getText();
        // Empty text is stored as null rather than "", so the reload gets no filter.
        if (s != null 
                && s.length() > 0) {
            fragment._filterString = s.toString();
        } else {
            fragment._filterString = null;
        }
        fragment.reload(null);
    }

}
