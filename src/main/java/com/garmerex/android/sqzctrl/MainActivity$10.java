/*
 * Calls the helper's popBackStack with true, "appGallery" and 0, then reloads the new current
 * fragment if it is a ContentFragment; a null helper makes it a no-op.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;

class MainActivity$10 implements Runnable {
	final MainActivity activity;
	
	MainActivity$10(final MainActivity ma){
		activity = ma;
	}
	
	public void run(){
		if (activity._lHelper != null){
			activity._lHelper.popBackStack(true, "appGallery", 0);
			final Fragment frag = activity._lHelper.getCurrentFragment();
			if (frag instanceof ContentFragment)
				((ContentFragment)frag).reload(null);
		}
	}
}
