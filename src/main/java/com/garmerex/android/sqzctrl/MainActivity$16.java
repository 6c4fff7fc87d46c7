/*
 * Runs the activity's doPauseryStuff only while the activity exists and is not finishing.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$16 implements Runnable {
	final MainActivity activity;
	
	MainActivity$16(final MainActivity ma){
		activity = ma;
	}
	
	public void run(){
		if (activity != null && !activity.isFinishing()){
			activity.doPauseryStuff();
		}
	}
}
