/*
 * Reacts to server, player and lifecycle broadcasts by updating MainActivity's flags, options
 * menu, spinner and dialogs. onReceive matches the intent action against a fixed chain of names
 * and runs at most one branch. Several branches check activity.isPaused first: while paused, the
 * options menu is not invalidated, and a connection-broken message is stored in _privData instead
 * of shown. SERVER_CONNECTED removes that stored message again. _nowPlayingOnStart is read by
 * PLAYER_CHANGED and then cleared, and CONNECTION_BROKEN clears it too.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.garmerex.android.sqzctrl.dialog.ConnectionBrokenDialog;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class MainActivity$5 extends BroadcastReceiver
{
    final MainActivity activity;

    MainActivity$5(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.garmerex.android.sqzctrl.RCVD_MENU".equals(action))
        {
            // havePlayer stays set for later use. findViewById can return null when the current
            // layout has no menu_toggle, hence the check.
            activity.havePlayer = true;
            View view = activity.findViewById(R.id.menu_toggle);
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (!activity.isPaused)
                activity.invalidateOptionsMenu();
            if (activity._lHelper != null)
                activity._lHelper.showSpinner(false);
        }
        else if ("com.garmerex.android.sqzctrl.EMPTY_SOURCE_LIST".equals(action))
        {
            if (activity._lHelper != null)
            {
                Fragment fragment = activity._lHelper.getCurrentFragment();
                if (fragment instanceof MenuFragment)
                {
                    // The jump home happens only when the screen on show is the source menu, so an
                    // emptied source list is not left showing.
                    if (((MenuFragment) fragment).getNode().equals("source"))
                        activity._mHandler.post(activity._jumpHome);
                }
            }
        }
        else if ("com.garmerex.android.sqzctrl.SERVER_CONNECTING".equals(action))
        {
            // connectText holds the string resource for the connect menu item: connect while
            // connecting, disconnect once connected.
            activity.connectText = R.string.connect;
            if (!activity.isPaused)
                activity.invalidateOptionsMenu();
            if (activity._lHelper != null)
                activity._lHelper.showSpinner(true);
        }
        else if ("com.garmerex.android.sqzctrl.SERVER_CONNECTED".equals(action))
        {
            // Once connected, a stored broken-connection message is dropped and any shown
            // connection_broken dialog is closed.
            activity._privData.edit().remove("connectionBrokenMsg").apply();
            activity.dismissDialog("connection_broken");
            activity.connectText = R.string.disconnect;
            if (!activity.isPaused)
                activity.invalidateOptionsMenu();
        }
        else if ("com.garmerex.android.sqzctrl.SERVER_DISCONNECT".equals(action))
        {
            activity.handleDisconnect();
        }
        else if ("com.garmerex.android.sqzctrl.CONNECTION_BROKEN".equals(action))
        {
            // FragmentManager commits after onSaveInstanceState throw IllegalStateException, so
            // while paused the message is stored under connectionBrokenMsg instead of being shown.
            activity._nowPlayingOnStart = false;
            if (!activity.isPaused)
                ConnectionBrokenDialog.newInstance(intent.getStringExtra("message")).show(activity._fragMngr, "connection_broken");
            else
                activity._privData.edit().putString("connectionBrokenMsg",
                        intent.getStringExtra("message")).apply();
        }
        else if ("com.garmerex.android.sqzctrl.PLAYER_CHANGING".equals(action))
        {
            // The toggle is made invisible, not removed, while the player changes; the RCVD_MENU
            // branch makes it visible again.
            View view = activity.findViewById(R.id.menu_toggle);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        }
        else if ("com.garmerex.android.sqzctrl.PLAYER_CHANGED".equals(action))
        {
            activity.dismissDialog("no_player");
            activity._bgHelper.setPlayerBackground(intent.getStringExtra("playerId"), true, false);
            if (activity._lHelper != null)
            {
                Fragment fragment = activity._lHelper.getCurrentFragment();
                // Any screen other than a MenuFragment is replaced by a jump home, posted to run
                // after this receiver returns.
                if (!(fragment instanceof MenuFragment))
                    activity._mHandler.post(activity._jumpHome);
                if (activity._mService != null)
                {
                    if (activity._mService.isConnected())
                    {
                        // Now playing opens only when not paused, when _nowPlayingOnStart is still
                        // set, and when the connection reports playing.
                        if (!activity.isPaused && activity._nowPlayingOnStart)
                        {
                            SqueezeCmd connection = activity._mService.getCurrentConnection();
                            if (connection != null && connection.isPlaying())
                                activity._mHandler.post(activity._jumpNowPlayingTablet);
                        }
                        boolean isTablet = activity._privData.getBoolean("tabletMode", false);
                        if (isTablet)
                        {
                            ServerManager.PlayerInfo player = activity._mService.getCurrentPlayerInfo();
                            // On a tablet whose player is on a MYSB_SERVER, the jukebox view gives
                            // way to the full view. While paused, that choice is only saved
                            // through LayoutHelper.saveViewType.
                            if (player != null && player.server.getType() == ServerManager.MYSB_SERVER)
                            {
                                if (activity._lHelper.getCurrentViewType() == LayoutHelper.JUKEBOX_VIEW)
                                {
                                    if (!activity.isPaused)
                                        activity.switchViewType(LayoutHelper.FULL_VIEW);
                                    else
                                        LayoutHelper.saveViewType(activity,
                                                activity._appPrefs, LayoutHelper.FULL_VIEW);
                                }
                            }
                        }
                    }
                }
            }
            // The flag is cleared on every path through this branch, so a later player change
            // won't jump to now playing unless the flag is set again.
            activity._nowPlayingOnStart = false;
        }
        else if ("com.garmerex.android.sqzctrl.NO_PLAYER".equals(action))
        {
            activity.dismissDialog("bg_selector");
            activity.reset();
        }
        else if ("com.garmerex.android.sqzctrl.EXIT".equals(action))
        {
            // autoConnect is copied from preferences into a static before finishing, so it
            // outlives this activity instance.
            SqueezeControl.autoConnect = activity._appPrefs.getBoolean("autoConnect", true);
            activity.finish();
        }
        else if ("com.garmerex.android.sqzctrl.LAUNCH_EXT_ACTIVITY".equals(action))
            activity._subActivityLaunched = true;
        else if ("com.garmerex.android.sqzctrl.ORIENTATION_CHANGE".equals(action))
        {
            if (activity._lHelper != null)
            {
                Fragment fragment = activity._lHelper.getCurrentFragment();
                // The stored orientation is applied unless an image viewer is showing with
                // lockImageOrientation off. In that case the requested orientation is left as it
                // is.
                if (!(fragment instanceof ImageViewerFragment) ||
                        activity._appPrefs.getBoolean("lockImageOrientation", false))
                    activity.setRequestedOrientation(activity._appPrefs.getInt("orientation",
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            }
        }
        else if ("com.garmerex.android.sqzctrl.IMAGE_ORIENTATION_LOCK_CHANGE".equals(action))
        {
            if (activity._lHelper != null)
            {
                Fragment fragment = activity._lHelper.getCurrentFragment();
                if (fragment instanceof ImageViewerFragment)
                {
                    // With the lock off, the viewer gets SCREEN_ORIENTATION_UNSPECIFIED. With it
                    // on, it gets the stored orientation, which also defaults to unspecified.
                    if (!activity._appPrefs.getBoolean("lockImageOrientation", false))
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        activity.setRequestedOrientation(activity._appPrefs.getInt("orientation",
                                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
                }
            }
        }
    }
}
