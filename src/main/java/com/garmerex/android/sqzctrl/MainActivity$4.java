/*
 * Receives navigation and connection broadcasts for MainActivity and turns each action string into
 * a call on the activity or its helpers. onReceive tests the intent action against a fixed chain
 * of action names, runs the first match and skips the rest, so an unknown action does nothing.
 * Most branches pass intent extras on to activity._lHelper. The three JUMP actions post runnables
 * to activity._mHandler, so they run after this receiver returns. The server-selection branch
 * updates saved preferences before asking activity._mService to connect.
 */
package com.garmerex.android.sqzctrl;

import org.eclipse.jetty.util.ajax.JSON;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garmerex.android.sqzctrl.dialog.ImageViewerDialog;
import com.garmerex.android.sqzctrl.dialog.LoginDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class MainActivity$4 extends BroadcastReceiver
{
    /**
     * The activity whose fields and methods every branch reads or calls; it is set once in the
     * constructor.
     */
    final MainActivity activity;

    MainActivity$4(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.garmerex.android.sqzctrl.ENABLE_HEADER_MENU".equals(action))
        {
            activity._lHelper.enableHeaderMenu(intent);
        }
        else if ("com.garmerex.android.sqzctrl.HEADER_MENU_CLOSE".equals(action))
        {
            // A missing "type" extra is passed on as 0.
            activity._lHelper.closeHeaderMenu(intent.getIntExtra("type", 0));
        }
        else if ("com.garmerex.android.sqzctrl.TOGGLE_PLAYER_MENU".equals(action))
        {
            activity.togglePlayerMenu();
        }
        else if ("com.garmerex.android.sqzctrl.TITLE_CHANGE".equals(action))
        {
            activity._lHelper.setTitle(intent.getStringExtra("title"));
        }
        else if ("com.garmerex.android.sqzctrl.PUSH_MENU".equals(action))
        {
            // useBackStack defaults to true when the sender leaves it out.
            activity._lHelper.pushMenu(intent.getStringExtra("node"), intent.getBooleanExtra("useBackStack", true));
        }
        else if ("com.garmerex.android.sqzctrl.PUSH_SUBMENU".equals(action))
        {
            SubMenuFragment fragment = SubMenuFragment.newInstance(intent.getBundleExtra("fragmentArgs"));
            // The current milliseconds make each submenu tag distinct from earlier pushes, and the
            // same string is used for both tag arguments.
            String tag = "SUBMENU_" + System.currentTimeMillis();
            activity._lHelper.pushFragment(fragment, tag, tag, true);
        }
        else if ("com.garmerex.android.sqzctrl.PUSH_CONTENT".equals(action))
        {
            Bundle args = intent.getBundleExtra("fragmentArgs");
            ContentListFragment fragment = ContentListFragment.newInstance(args);
            // The content window's id doubles as its fragment tag. When the args carry no
            // windowId, or an empty one, a time-based tag such as CONTENT_ plus the current
            // milliseconds is used instead.
            String tag = args.getString("windowId");
            if (tag == null || tag.isEmpty())
                tag = "CONTENT_" + System.currentTimeMillis();
            activity._lHelper.pushFragment(fragment, tag, tag, true);
        }
        else if ("com.garmerex.android.sqzctrl.PUSH_IMAGEVIEWER".equals(action))
        {
            // The tracker may be absent, so the call is skipped when it is null.
            if (activity._tracker != null)
                activity._tracker.c("/ImageViewer");
            String title = intent.getStringExtra("title");
            ArrayList imageList = (ArrayList) intent.getSerializableExtra("imageList");
            String tag = "IMAGEVIEWER_" + System.currentTimeMillis();
            // With tabletMode saved as true, the images open in a dialog over the current screen;
            // otherwise they are pushed as a fragment like other content.
            if (activity._privData.getBoolean("tabletMode", false))
                ImageViewerDialog.newInstance(title, imageList).show(activity._fragMngr, tag);
            else
            {
                ImageViewerFragment fragment = ImageViewerFragment.newInstance(title, imageList);
                activity._lHelper.pushFragment(fragment, tag, tag, true);
            }
        }
        else if ("com.garmerex.android.sqzctrl.NODE_CHANGE".equals(action))
        {
            // The node change is dropped when _lHelper is null.
            if (activity._lHelper != null)
                activity._lHelper.handleNodeChange(
                        intent.getStringExtra("node"), intent.getStringExtra("name"));
        }
        else if ("com.garmerex.android.sqzctrl.SHOW_NEXT_WINDOW".equals(action))
        {
            // The "item" extra is cast to a map with string keys, so the sender must put a
            // serializable map of that shape under "item".
            activity.handleNextWindow(intent.getStringExtra("nextWindow"),
                    (Map<String, Object>) intent.getSerializableExtra("item"));
        }
        else if ("com.garmerex.android.sqzctrl.JUMP_NOWPLAYING".equals(action))
            activity._mHandler.post(activity._jumpNowPlaying);
        else if ("com.garmerex.android.sqzctrl.JUMP_BACK".equals(action))
            activity._mHandler.post(activity._jumpBack);
        else if ("com.garmerex.android.sqzctrl.JUMP_HOME".equals(action))
            activity._mHandler.post(activity._jumpHome);
        else if ("com.garmerex.android.sqzctrl.SWITCH_SOURCE".equals(action))
        {
            // Any open bg_selector dialog is closed before the reset. The spinner shown here is
            // hidden again by the RCVD_MENU branch of MainActivity$5.
            activity.dismissDialog("bg_selector");
            activity.reset();
            if (activity._lHelper != null)
                activity._lHelper.showSpinner(true);
        }
        else if ("com.garmerex.android.sqzctrl.TOGGLE_CONTROLS".equals(action))
        {
            ActionBar actionBar = activity.getActionBar();
            // The new visibility is the opposite of whether the action bar is showing now. An
            // explicit "visible" extra overrides that toggle: for example, visible=false keeps the
            // controls hidden even if they are already hidden.
            activity._isControlsVisible = !actionBar.isShowing();
            if (intent.hasExtra("visible"))
                activity._isControlsVisible = intent.getBooleanExtra("visible", true);
            activity._lHelper.animateControlsVisible(activity._isControlsVisible);
        }
        else if ("com.garmerex.android.sqzctrl.LOCAL_SEARCH_RETURN".equals(action))
            activity._searchBoxHelper.handleLocalSearchReturn(intent);
        else if ("com.garmerex.android.sqzctrl.RADIO_SEARCH_RETURN".equals(action))
            activity._searchBoxHelper.handleRadioSearchReturn(intent);
        else if ("com.garmerex.android.sqzctrl.SHOW_SPINNER".equals(action))
        {
            if (activity._lHelper != null)
                activity._lHelper.showSpinner(intent.getBooleanExtra("visible", false));
        }
        else if ("com.garmerex.android.sqzctrl.SHOW_LEFT_PANEL".equals(action))
            activity._lHelper.openAllSlidePanels();
        else if ("com.garmerex.android.sqzctrl.SWITCH_VIEW".equals(action))
            activity.switchView(intent);
        else if ("com.garmerex.android.sqzctrl.DOCK_MODE".equals(action))
        {
            // Without _lHelper the activity is recreated whatever the mode.
            if (activity._lHelper != null)
            {
                if (activity._privData.getBoolean("tabletMode", false))
                {
                    // On tablets the layout helper picks a view type, and a negative result means
                    // no switch.
                    int type = activity._lHelper.checkForDockMode();
                    if (type > -1)
                        activity.switchViewType(type);
                }
                else
                {
                    // bit 1: recreate when docked, bit 2: recreate when plugged in
                    int mode = activity._appPrefs.getInt("phoneDockedViewMode", 1);
                    // For example, mode 3 recreates the activity when either check passes, mode 1
                    // only when docked, and mode 0 never.
                    if (((mode & 1) > 0 && Utils.isDocked(context, activity._appPrefs)) ||
                            ((mode & 2) > 0 && Utils.isPluggedIn(context, activity._appPrefs)))
                        activity.recreate();
                }
            }
            else
                activity.recreate();
        }
        else if ("com.garmerex.android.sqzctrl.MYSB_REG".equals(action))
        {
            // The whole fragment back stack is popped at once, before the registration item is
            // loaded.
            activity._fragMngr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // The request is built as a map with cmd ["register"] and params {service: "SN"}. Its
            // result goes to the MainActivity_CALLBACK action, and the intent's title becomes the
            // text of the base action info.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("service", "SN");
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("cmd", new Object[]{"register"});
            data.put("params", params);
            Map<String, String> baseActionInfo = new HashMap<String, String>();
            baseActionInfo.put("text", intent.getStringExtra("title"));

            ContentListFragment.loadItem(activity, activity._mService.getCurrentConnection(),
                    "com.garmerex.android.sqzctrl.MainActivity_CALLBACK",
                    data, baseActionInfo, -1, null);
        }
        else if ("com.garmerex.android.sqzctrl.LOGIN_REQ".equals(action))
            LoginDialog.newInstance(ServerManager.getCurrentLocalServerName()).show(activity._fragMngr, "login");
        else if ("com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog.RETRY".equals(action))
            activity._mService.connect(null, null);
        else if ("com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog.SELECT_SERVER".equals(action))
        {
            // Nothing happens when serverJS is missing or parses to null; only a parsed server
            // leads to the reconnect.
            String serverJS = intent.getStringExtra("serverJS");
            if (serverJS != null)
            {
                // JSON.parse must yield a ServerInfo here; any other object type makes the cast
                // throw ClassCastException.
                ServerInfo server = (ServerInfo) JSON.parse(serverJS);
                if (server != null)
                {
                    // Choosing the MySB server only turns useLocal off and useMySB on; no server
                    // index is saved.
                    if (server.isMySB)
                    {
                        SharedPreferences.Editor editor = activity._appPrefs.edit();
                        editor.putBoolean("useLocal", false);
                        editor.putBoolean("useMySB", true);
                        editor.apply();
                    }
                    else
                    {
                        if (server.userDefined)
                        {
                            // User-defined servers are looked up by id in
                            // ServerManager.serverList, and the array index is saved as
                            // selectedServer: a match at position 2 stores 2. When no id matches,
                            // nothing is saved.
                            int idx = 0;
                            while (idx < ServerManager.serverList.length)
                            {
                                ServerInfo entry = ServerManager.serverList[idx];
                                if (entry.id == server.id) {
                                    SharedPreferences.Editor editor = activity._appPrefs.edit();
                                    editor.putInt("selectedServer", idx);
                                    editor.apply();
                                    // The list entry, not the object parsed from JSON, becomes the
                                    // current server; the id is the only link between them.
                                    ServerManager.setCurrentLocalServer(activity, entry);
                                    break;
                                }
                                ++idx;
                            }
                        }
                        else
                        {
                            // Discovered servers are searched in a copy of the found list, and a
                            // match is stored with selectedServer -1 rather than an index.
                            for (ServerInfo entry : ServerManager.copyFoundServers())
                            {
                                if (entry.id == server.id)
                                {
                                    SharedPreferences.Editor editor = activity._appPrefs.edit();
                                    editor.putInt("selectedServer", -1);
                                    editor.apply();
                                    ServerManager.setCurrentLocalServer(activity, entry);
                                    break;
                                }
                            }
                        }
                    }
                    // The reconnect runs after any preference change, even when no list entry
                    // matched the parsed server's id.
                    activity._mService.connect(null, null);
                }
            }
        }
    }
}
