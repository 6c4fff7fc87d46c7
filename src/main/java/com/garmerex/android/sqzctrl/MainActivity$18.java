/*
 * Finds the dialog fragment under the given tag and dismisses it with dismissAllowingStateLoss, so
 * it works after state is saved; does nothing if absent.
 */
package com.garmerex.android.sqzctrl;

import android.app.DialogFragment;

class MainActivity$18 implements Runnable {
	final MainActivity activity;
	private final String tag;

	MainActivity$18(final MainActivity ma, final String tag){
		activity = ma;
		this.tag = tag;
	}
	
	public void run(){
		final DialogFragment df = (DialogFragment)activity._fragMngr.findFragmentByTag(tag);
		if (df != null)
			df.dismissAllowingStateLoss();
	}
}
