/*
 * Runnable that shows now playing when tabletMode is off and closes all slide panels when it is
 * on. It does nothing until both _privData and _lHelper are set.
 */
package com.garmerex.android.sqzctrl;

class MainActivity$9 implements Runnable
{
    final MainActivity activity;

    MainActivity$9(MainActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        if (activity._privData != null && activity._lHelper != null)
        {
            if (!activity._privData.getBoolean("tabletMode", false))
                activity._lHelper.showNowPlaying(true);
            else
                activity._lHelper.closeAllSlidePanels();
        }
    }
}
