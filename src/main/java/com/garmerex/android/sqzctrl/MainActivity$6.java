/*
 * Runnable that reloads the fragment currently shown by activity._lHelper when that fragment is a
 * ContentFragment; any other fragment, or a null _lHelper, makes it do nothing.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;

class MainActivity$6 implements Runnable
{
    final MainActivity activity;

    MainActivity$6(MainActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        if (activity._lHelper != null)
        {
            Fragment fragment = activity._lHelper.getCurrentFragment();
            if (fragment instanceof ContentFragment)
                ((ContentFragment) fragment).reload(null);
        }
    }
}
