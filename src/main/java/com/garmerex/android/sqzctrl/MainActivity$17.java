/*
 * Runnable that recreates the activity when it is run.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$17 implements Runnable {
	final MainActivity activity;

	MainActivity$17(final MainActivity ma){
		activity = ma;
	}

	public void run(){
		activity.recreate();
	}
}
