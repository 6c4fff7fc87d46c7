package com.garmerex.android.sqzctrl;

class ListDisplayRunnable implements Runnable {
	final ListDisplayTask owner;
	
	ListDisplayRunnable(ListDisplayTask task) {
		owner = task;
	}
	
	/**
	 * Display options are applied before the adapter is attached, so the list is filled with them
	 * already in place.
	 */
	public void run() {
		//Set proper display options for window type
		owner.parent.listFragment.setupListDisplayOptions();
		//Send the result to the adapter
		owner.parent.listFragment._contentList.setAdapter(owner.parent.listFragment._lookAheadConnector);
	}
}
