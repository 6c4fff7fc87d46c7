/*
 * Holds a dialog fragment and a tag and shows that fragment under that tag on the activity's
 * fragment manager when run, so the show can be deferred.
 */
package com.garmerex.android.sqzctrl;

import android.app.DialogFragment;

class MainActivity$19 implements Runnable {
	final MainActivity activity;
	private final DialogFragment fragment;
	private final String tag;

	MainActivity$19(final MainActivity ma, final DialogFragment frag, final String tag){
		activity = ma;
		this.fragment = frag;
		this.tag = tag;
	}
	
	public void run(){
		fragment.show(activity._fragMngr, tag);
	}
}
