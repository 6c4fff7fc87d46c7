/*
 * Runnable that opens now playing through _lHelper.showNowPlaying(true) on phones; in tabletMode,
 * or before _privData or _lHelper is set, it does nothing.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$8 implements Runnable
{
    final MainActivity activity;

    MainActivity$8(MainActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        if (activity._privData != null && activity._lHelper != null &&
                !activity._privData.getBoolean("tabletMode", false))
            activity._lHelper.showNowPlaying(true);
    }
}
