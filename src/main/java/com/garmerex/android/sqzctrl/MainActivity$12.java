/*
 * Calls the helper's popBackStack with false, null and 0, or does nothing when the helper is null.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$12 implements Runnable {
	final MainActivity activity;
	
	MainActivity$12(final MainActivity ma){
		activity = ma;
	}
	
	public void run(){
		if (activity._lHelper != null)
			activity._lHelper.popBackStack(false, null, 0);
	}
}
