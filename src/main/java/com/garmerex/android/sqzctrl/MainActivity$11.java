/*
 * Sends the navigation helper home, or does nothing when the helper is null.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$11 implements Runnable {
	final MainActivity activity;
	
	MainActivity$11(final MainActivity ma){
		activity = ma;
	}
	
	public void run(){
		if (activity._lHelper != null)
			activity._lHelper.goHome();
	}
}
