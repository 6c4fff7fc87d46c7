/*
 * Calls the fragment's single-argument reload with a null stack, so that a reload can be posted to
 * a handler or view.
 */
package com.garmerex.android.sqzctrl;

class ReloadRunnable implements Runnable {
	final ContentListFragment listFragment;
	ReloadRunnable(ContentListFragment fragment) {
		listFragment = fragment;
	}
	public void run() {
		listFragment.reload(null);
	}
}
