package com.garmerex.android.sqzctrl;

import android.util.Log;

/**
 * Waits on the service connection until the list fragment is bound, then posts the list display
 * to the UI thread. An interrupt ends the wait and shows nothing.
 */
class ListDisplayTask extends Thread {
	final BoundServiceConnection parent;

	ListDisplayTask(BoundServiceConnection connection) {
		parent = connection;
	}

	@Override
	public void run() {
		// BoundServiceConnection sets _mBound and notifies under this same monitor.
		synchronized (parent) {
			while (!parent.listFragment._mBound) {
				try {
					parent.wait();
				} catch (InterruptedException e) {
					Log.w("ContentListFragment", "ListDisplayTask interrupted");
					return;
				}
			}
		}
		ContentListFragment._mHandler.post(new ListDisplayRunnable(this));
	}
}
