/*
 * Runnable that asks _lHelper to show the playlist, but only when tabletMode is off and both
 * _privData and _lHelper are set.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$7 implements Runnable
{
    final MainActivity activity;

    MainActivity$7(MainActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        if (activity._privData != null && activity._lHelper != null &&
                !activity._privData.getBoolean("tabletMode", false))
            activity._lHelper.showPlaylist();
    }
}
