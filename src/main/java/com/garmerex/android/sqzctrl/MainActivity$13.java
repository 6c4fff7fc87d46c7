/*
 * Pops the back stack unless the entry beneath the top is named with a MENU_ prefix, then reloads
 * the current fragment if it is a ContentFragment. Both the helper and the fragment manager must
 * be non-null.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;

class MainActivity$13 implements Runnable {
	final MainActivity activity;
	
	MainActivity$13(final MainActivity ma){
		activity = ma;
	}
	
	public void run(){
		if (activity._lHelper != null && activity._fragMngr != null){		
			final int bsCount = activity._fragMngr.getBackStackEntryCount();
			if (bsCount > 1){
				// With 3 entries this reads index 1, the entry just beneath the top one.
				final String lastName = activity._fragMngr.getBackStackEntryAt(bsCount - 2).getName();
				if (!lastName.startsWith("MENU_"))
					activity._lHelper.popBackStack(true, null, 0);
			}
			final Fragment frag = activity._lHelper.getCurrentFragment();
			if (frag instanceof ContentFragment)
				((ContentFragment)frag).reload(null);
		}
	}
}
