/*
 * Shows one node of the server's menu tree in a ListView and turns taps on its items into player
 * commands, input dialogs or navigation broadcasts. onStart binds to ServerManager through
 * mConnection, and onResume starts a ReloadListTask that blocks on the mConnection monitor until
 * onServiceConnected sets _mBound and calls notifyAll. The task then calls reloadList on the UI
 * thread, which builds an adapter from the service's list for _node. Local broadcasts from
 * elsewhere in the app trigger full reloads, in-place updates, clears or dialog results, and they
 * are filtered by action and by the categories callbackId, node and EVENT_MENU_MANAGER. onCreate
 * expects the "node" and "callbackId" arguments that newInstance sets.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.garmerex.android.sqzctrl.dialog.InputDialog;
import com.garmerex.android.sqzctrl.dialog.TextInputDialog;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "MenuFragment";


    /**
     * Service handle, set on connect and nulled in onStop; reloadList and updateList return early
     * while it is null.
     */
    ServerManager _mService;
    /**
     * Bound flag that the list tasks wait on, paired with notifyAll on the mConnection monitor.
     */
    boolean _mBound = false;
    /**
     * _callbackId is unique per instance and is used both as an intent category and as the reply
     * tag given to dialogs and content loads.
     */
    String _node, _callbackId;
    ListView _menuList;
    UpdateListTask _updateListTask;
    ReloadListTask _reloadListTask;
    private FragmentManager _fragmentManager;
    /**
     * Scroll position (first visible row and its top pixel offset), captured in onPause, saved
     * across recreation and reapplied by reloadList.
     */
    private int _firstIndex = 0, _firstOffset = 0;
    private IntentFilter _intentFilter;
    /**
     * Words that, when found in an item's go command, mean the server answers with a list that
     * must be shown in a response dialog.
     */
    private static final List _dialogCheck = Arrays.asList("lineinlevel", "jivetonesettings");
    /**
     * Set in onPause and cleared in onStart and onResume; it stops list rebuilds and new tasks
     * while the fragment is not in the foreground.
     */
    boolean _isPaused = false;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the flat argument array for a server command: the words from actionMap's "cmd", then
     * start and count if not negative, then each non-null param as "key:value", then addParams,
     * and always a trailing "useContextMenu:1". For cmd {"browselibrary","items"}, start 0, count
     * 200 and params {mode=albums, useContextMenu=1, x=null}, it returns
     * ["browselibrary","items",0,200,"mode:albums","useContextMenu:1"]. Params come out in the
     * map's iteration order. It returns null when "cmd" is not an Object[], which callers treat as
     * invalid.
     */
    public static Object[] buildCmdArray(Map actionMap, int start, int count, Object... addParams) {
        Object cmdObject = actionMap.get("cmd");
        if ((cmdObject instanceof Object[]) == false)
            return null;
        Object[] cmds = (Object[])cmdObject;
        // The array is copied into a growable list, so the caller's cmd array is never changed.
        List tempCmdList = new ArrayList<Object>(Arrays.asList(cmds));
        if (start >= 0) //add start index if supplied
            tempCmdList.add(Integer.valueOf(start));
        if (count >= 0) //add item count if supplied
            tempCmdList.add(Integer.valueOf(count));
        //Add in optional params
        if (actionMap.containsKey("params")) {
            Map params = (Map)actionMap.get("params");
            for (Object param : params.keySet()) {
                // Null values are dropped, and any supplied useContextMenu is skipped so that the
                // flag appears exactly once, at the end.
                if (params.get(param) == null || param.equals("useContextMenu"))
                    continue;
                tempCmdList.add((String)param + ":" + params.get(param).toString());
            }
        }
        if (addParams != null && addParams.length > 0) {
            tempCmdList.addAll(Arrays.asList(addParams));
        }
        tempCmdList.add("useContextMenu:1");

        return tempCmdList.toArray();
    }

    /**
     * Waits off the UI thread until the service is bound and then rebuilds the whole list on the
     * UI thread.
     */
    class ReloadListTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The check and the wait hold the same monitor that onServiceConnected uses to set the
            // flag and notify, so a connection made between the check and the wait cannot be
            // missed.
            synchronized (mConnection) {
                if (!_mBound) {
                    try {
                        mConnection.wait();
                    }
                    catch (InterruptedException e) {
                        // cancel(true) interrupts this wait; returning false keeps reloadList from
                        // running.
                        Log.w(TAG, "UpdateListTask Interrupted");
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // AsyncTask does not call this after a cancel, so a superseded or paused task never
            // touches the list.
            if (success != null && success == true) {
                reloadList();
            }
        }
    }

    /**
     * Same wait-for-binding as ReloadListTask, but it finishes with updateList, which refreshes
     * item contents without replacing the adapter.
     */
    class UpdateListTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            synchronized (mConnection) {
                if (!_mBound) {
                    try {
                        mConnection.wait();
                    }
                    catch (InterruptedException e) {
                        Log.w(TAG, "UpdateListTask Interrupted");
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success != null && success == true) {
                updateList();
            }
        }
    }

    //Defines callbacks for service binding, passed to bindService()
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        //called when connection is established
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            //get the instance of the local binder
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder)service;
            //get the service from the binder
            _mService = binder.getService();
            // Here this is the ServiceConnection itself, which is the object the tasks synchronize
            // on and wait on; _mService is assigned before the flag, so woken tasks see a service.
            synchronized (this) {
                _mBound = true;
                this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "onServiceDisconnected");
            // Only the flag is cleared and nothing is notified, so any task that starts waiting
            // now blocks until the service connects again.
            _mBound = false;
        }
    };

    /**
     * Used for go commands listed in _dialogCheck. callbackData is the {goMap, item, callbackId}
     * array built in menuClick.
     */
    private RequestCallback _dialogCallback = new RequestCallback() {
        //Callback for go commands that open up dialogs. The response items are shown in a dialog
        @Override
        public boolean onFailure(Object status, Object callbackData) {
            // Failures become an app-wide ERROR_MSG broadcast that carries the status text.
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").putExtra("message", "Error sending command: " + status.toString()));
            return true;
        }

        @Override
        public void onSuccess(Object status, Object callbackData) {
            if ((status instanceof Map) == false)
                return;
            Object[] callbackArray = (Object[])callbackData;
            Map response = (Map)status;
            //Parse the appropriate parameters and send them to the dialog creation method
            HashMap action = (HashMap)callbackArray[0];
            HashMap item = (HashMap)callbackArray[1];
            String callbackId = (String)callbackArray[2];
            // A dialog is shown only if the response's "count" is truthy and the fragment is still
            // attached to an activity; otherwise the reply is dropped.
            boolean hasItems = Utils.getBoolean(response.get("count"), false);
            Activity activity = getActivity();
            if (hasItems && activity != null) {
                // The go action goes into the dialog's event data under "action".
                Bundle eventData = new Bundle();
                eventData.putSerializable("action", action);
                InputDialog.showResponseDialog(activity.getFragmentManager(),
                            (Object[])response.get("item_loop"),
                            item,
                            eventData,
                            callbackId);
            }
        }
    };

    /**
     * callbackData is the nextWindow name that menuClick passes as the first argument of
     * sendCurrentPlayerCmd; success forwards it to whoever handles SHOW_NEXT_WINDOW.
     */
    private RequestCallback _nextWindowCallback = new RequestCallback() {
        //Callback for commands that open a new window. The window to show is passed as the callback data
        @Override
        public boolean onFailure(Object status, Object callbackData) {
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG").putExtra("message", "Error sending command: " + status.toString()));
            return true;
        }

        @Override
        public void onSuccess(Object status, Object callbackData) {
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_NEXT_WINDOW").putExtra("nextWindow", (String)callbackData));
        }
    };

    /**
     * Handles every action registered in onCreate. It runs on the main thread and is registered
     * only between onResume and onPause.
     */
    private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN")
              || intentAction.equals("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN")
              || intentAction.equals("com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN")) {
                // Positive returns from the slider, text and time dialogs. If the result carries
                // an action, a params "menu" other than "nowhere" opens the content list; any
                // other action is sent as a command with the dialog's actionParams appended.
                Bundle extras = intent.getExtras();

                InputDialog.processInputResult(extras);
                HashMap action = (HashMap)extras.get("action");
                if (action != null) {
                    HashMap item = (HashMap)extras.getSerializable("item");
                    Map params = (Map)action.get("params");
                    // _mService and its connection are assumed here; the receiver only exists
                    // while the fragment is resumed.
                    SqueezeCmd connection = _mService.getCurrentConnection();

                    if (params.containsKey("menu") && (!params.get("menu").equals("nowhere"))) {
                        //Menu command: load the content items
                        ContentListFragment.loadItem(getActivity(),
                                                     connection,
                                                     _callbackId,
                                                     action,
                                                     item,
                                                     -1,
                                                     null);
                    } else { //Otherwise send the command together with the input parameters
                        connection.sendCurrentPlayerCmd(null,
                                                        buildCmdArray(action,
                                                                      -1,
                                                                      -1,
                                                ((ArrayList)extras.getSerializable("actionParams")).toArray()));
                    }
                }
            } else if (intentAction.equals("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT")) {
                // "value" is the chosen row in "items"; -1 means nothing was picked. The item's go
                // command is sent, and then the current node is re-requested from the service with
                // rows 0 to 100 and "direct:1".
                int pos = intent.getIntExtra("value", -1);
                if (pos > -1) {
                    ArrayList itemList = (ArrayList)intent.getSerializableExtra("items");
                    Map selectedItem = (Map)itemList.get(pos);
                    Map action = (Map)selectedItem.get("actions");
                    _mService.getCurrentConnection().sendCurrentPlayerCmd(null, buildCmdArray((Map)action.get("go"), -1, -1));
                    _mService.refreshMenu(_node, "menu", 0, 100, "direct:1");
                }
            } else if (intentAction.equals("com.garmerex.android.sqzctrl.RCVD_MENU") || intentAction.equals("com.garmerex.android.sqzctrl.RELOAD_MENU")) {
                // A full rebuild. It rebinds if the binding was lost, and it replaces any pending
                // reload task so that only the newest one redraws.
                Activity context = getActivity();
                if (context != null) {
                    synchronized (this) {
                        if (_isPaused == false) {
                            if (!_mBound)
                                context.bindService(new Intent(context, ServerManager.class), mConnection, Context.BIND_AUTO_CREATE);
                            //Cancel and restart our async task so that we can get the server connection object; will redraw screen
                            if (_reloadListTask != null)
                                _reloadListTask.cancel(true);
                            _reloadListTask = new ReloadListTask();
                            // The serial executor runs these broadcast-driven tasks one at a time.
                            _reloadListTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    }
                }
            } else if (intentAction.equals("com.garmerex.android.sqzctrl.UPDATE_MENU")) {
                // An in-place refresh, handled the same way as a reload but through
                // UpdateListTask.
                Activity context = getActivity();
                if (context != null) {
                    synchronized (this) {
                        if (_isPaused == false) {
                            if (!_mBound)
                                context.bindService(new Intent(context, ServerManager.class), mConnection, Context.BIND_AUTO_CREATE);
                            if (_updateListTask != null)
                                _updateListTask.cancel(true);
                            _updateListTask = new UpdateListTask();
                            _updateListTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    }
                }
            } else if (intentAction.equals("com.garmerex.android.sqzctrl.CLEAR_MENU")) {
                // Detaches the adapter; the list stays empty until the next reload.
                _menuList.setAdapter(null);
            }
        }
    };

    /**
     * Returns the MenuListAdapter whether or not ListView has wrapped it, for example with header
     * or footer views, or null when no adapter is set.
     */
    private MenuListAdapter getListAdapter() {
        ListAdapter menuAdapter = _menuList.getAdapter();
        if (menuAdapter != null) {
            if ((menuAdapter instanceof WrapperListAdapter))
                return (MenuListAdapter)((WrapperListAdapter)menuAdapter).getWrappedAdapter();
            else
                return (MenuListAdapter)menuAdapter;
        }
        return null;
    }

    /**
     * The callbackId is built from the creation time in milliseconds, which lets broadcasts be
     * aimed at this instance through its intent category.
     */
    public static MenuFragment newInstance(String node) {
        MenuFragment f = new MenuFragment();

        Bundle args = new Bundle();
        args.putString("node", node);
        args.putString("callbackId", "com.garmerex.android.sqzctrl.MenuFragment." + System.currentTimeMillis());
        f.setArguments(args);

        return f;
    }

    /**
     * Synchronized on the fragment, the same monitor onPause uses to set _isPaused and cancel the
     * tasks. If the service no longer knows the node, the list is cleared and JUMP_HOME is
     * broadcast.
     */
    final synchronized void reloadList() {
        if (_mService == null || _isPaused)
            return;
        if (!_mService.menuNodeExists(_node)) { //node is gone, jump back home
            _menuList.setAdapter(null);
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.JUMP_HOME"));
            return;
        }
        ArrayList menuList = _mService.getMenuList(_node);
        Activity activity = getActivity();
        Map autoLoadMenuItem = null;
        if (menuList != null && activity != null) {
            // The adapter gets its own copy of the service's list, so changes to the service's
            // list later do not alter what the adapter holds.
            ArrayList<Map> menuListCopy = new ArrayList<Map>(menuList);
            MenuListAdapter adapter = new MenuListAdapter(activity, menuListCopy);
            adapter.setOnItemSelectedListener(this);
            // Converts 10 and 2 density-independent units to rounded pixels; at density 1.5 this
            // gives 15 and 3, because 2*1.5+0.5 is 3.5 and truncates to 3.
            adapter.setPadding((int)(10*SqueezeControl.pixelDensity+0.5F), (int)(2*SqueezeControl.pixelDensity+0.5F));
            _menuList.setAdapter(adapter);
            //restore scroll position
            _menuList.setSelectionFromTop(_firstIndex, _firstOffset);
            // Auto-load happens at most once: only on the home node while the state is SET. The
            // state is switched to USED before the search, and the first item with an "autoLoad"
            // key is the one picked.
            if (_node.equals("home") && ServerManager.autoLoadState == ServerManager.AutoLoadState.SET) {
                ServerManager.autoLoadState = ServerManager.AutoLoadState.USED;
                for (Map menuItem : menuListCopy)
                    if ((menuItem != null) && menuItem.containsKey("autoLoad")) {
                        autoLoadMenuItem = menuItem;
                        Log.i(TAG, "autoLoad " + menuItem.get("id"));
                        break;
                    }
            }
        } else
            _menuList.setAdapter(null);
        // The title stays empty for home when the service is not connected or the server type is
        // neither case; other nodes use the service's name for the node.
        String name = "";
        if (_node.equals("home")) {
            if (_mService.isConnected()) {
                switch (ServerManager.currentServerType) {
                    case ServerManager.LOCAL_SERVER: //local server
                        name = ServerManager.getCurrentLocalServerName();
                        break;
                    case ServerManager.MYSB_SERVER: //MySqueezebox.com
                        name = "MySqueezebox.com";
                        break;
                }
            }
        } else
            name = _mService.getMenuNodeName(_node);
        localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.NODE_CHANGE").putExtra("node", _node).putExtra("name", name));
        // The auto-load item is clicked only after the adapter and NODE_CHANGE are in place, as if
        // the user had tapped it.
        if (autoLoadMenuItem != null)
            menuClick(getActivity(), _callbackId, _node, autoLoadMenuItem);
    }

    /**
     * Replaces item contents in place only when the adapter and the service's list have the same
     * size; for example, 5 adapter rows against 6 new items leaves the list untouched until a full
     * reload.
     */
    final synchronized void updateList() {
        if (_mService == null || _isPaused)
            return;
        if (!_mService.menuNodeExists(_node)) { //node is gone, jump back home
            _menuList.setAdapter(null);
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.JUMP_HOME"));
            return;
        }
        ArrayList menuList = _mService.getMenuList(_node);
        MenuListAdapter adapter = getListAdapter();
        if (menuList != null && adapter != null && adapter.getCount() == menuList.size()) {
            int numItems = menuList.size();
            for (int i = 0; i < numItems; i++) {
                adapter.setItem(i, (Map)menuList.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }

    //public accessor for our node
    public String getNode() {
        return _node;
    }

    //Method to deal with clicks on items.
    public void menuClick(Activity context, String callbackId, String node, Object menuAction) {
        if (menuAction instanceof Object[]) {
            if (_mService != null) {
                SqueezeCmd connection = _mService.getCurrentConnection();
                if (connection != null)
                    connection.sendCurrentPlayerCmd(null, (Object[])menuAction);
            }
            return;
        }
        HashMap item = (HashMap)menuAction;
        if (item.containsKey("input")) {
            Object hasInput = item.get("input");
            if (hasInput instanceof Map) {
                Map inputMap = (Map)hasInput;
                Object initialTextObject = inputMap.get("initialText");
                // A missing or non-string initialText starts the dialog empty.
                String initialText = (initialTextObject instanceof String) ? (String)initialTextObject : "";
                TextInputDialog.newInstance(callbackId, (String) item.get("text"), null, initialText, item, null).show(_fragmentManager, "text_input_dialog");
            }
        } else if (Utils.getBoolean(item.get("isANode"), false) == true) {
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PUSH_MENU").putExtra("node", (String)item.get("id")).putExtra("useBackStack", true));
        } else if (_mService != null) {
            SqueezeCmd connection = _mService.getCurrentConnection();
            if (connection != null) {
                if ((item.containsKey("actions") == false))
                    return;
                HashMap actions = (HashMap)item.get("actions");
                if (actions != null) {
                    if (actions.containsKey("do")) {
                        Map doMap = (Map)actions.get("do");
                        Object[] cmdObjects = buildCmdArray(doMap, -1, -1);
                        if (cmdObjects == null) {
                            Log.e("MainActivity", "menuClick: Invalid command params");
                            return;
                        }
                        // On the home node a do command is sent directly. Elsewhere, the ids
                        // "localsource" and "mysbsource" switch the server source, and a
                        // nextWindow in the do map opens that window after the command succeeds.
                        if (node != null && node.equals("home")) { //home menu action, just send the command
                            connection.sendCurrentPlayerCmd(null, cmdObjects);
                        } else {
                            if (item.get("id").equals("localsource")) {
                                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SWITCH_SOURCE"));
                                _mService.switchSource("local", (ServerInfo)item.get("server"), cmdObjects);
                            } else if (item.get("id").equals("mysbsource")) {
                                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SWITCH_SOURCE"));
                                _mService.switchSource("mysb", null, cmdObjects);
                            } else if (doMap.containsKey("nextWindow")) { //switch to new subscreen on callback
                                connection.sendCurrentPlayerCmd((String)doMap.get("nextWindow"), _nextWindowCallback, cmdObjects);
                            } else
                                connection.sendCurrentPlayerCmd(null, cmdObjects);
                        }
                    } else {
                        // A go command that contains a _dialogCheck word asks for rows 0 to 200
                        // and shows them in a response dialog. An item with nextWindow opens that
                        // window after success. Everything else, including a go with no cmd, loads
                        // the item's content.
                        if (actions.containsKey("go")) {
                            HashMap goMap = (HashMap)actions.get("go");
                            Object[] goObjects = (Object[])goMap.get("cmd");
                            if (goObjects != null) { //Make sure we have a command in go
                                List goList = Arrays.asList(goObjects);
                                for (Object dialogCmd : _dialogCheck) {
                                    if (goList.contains((String)dialogCmd)) { //Does the go command open a dialog in response that we need to handle?
                                        Object[] finalCmdObjects = buildCmdArray(goMap, 0, 200);
                                        if (finalCmdObjects == null) {
                                            Log.e("MainActivity", "menuClick: Invalid command params");
                                            return;
                                        }
                                        connection.sendCurrentPlayerCmd(new Object[]{goMap, item, callbackId}, _dialogCallback, finalCmdObjects);
                                        return;
                                    }
                                }
                                if (item.containsKey("nextWindow")) { //switch to new subscreen on callback
                                    Object[] finalCmdObjects = buildCmdArray(goMap, 0, 200);
                                    connection.sendCurrentPlayerCmd((String)item.get("nextWindow"), _nextWindowCallback, finalCmdObjects);
                                    return;
                                }
                            }
                        }
                        //Otherwise load the item's content
                        ContentListFragment.loadItem(context, connection, callbackId, (HashMap)actions.get("go"), item, -1, null);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Requires the arguments from newInstance; the filter then accepts only broadcasts whose
        // categories are all among this callbackId, this node and EVENT_MENU_MANAGER, so intents
        // aimed at other menu fragments are ignored.
        Bundle args = getArguments();
        _callbackId = args.getString("callbackId");
        _node = args.getString("node");
        _fragmentManager = getFragmentManager();
        _intentFilter = new IntentFilter();
        _intentFilter.addCategory(_callbackId);
        _intentFilter.addCategory(_node);
        _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_MENU_MANAGER");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.RCVD_MENU");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.CLEAR_MENU");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_MENU");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.RELOAD_MENU");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT");
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Restores the scroll position saved by onSaveInstanceState; reloadList applies it.
        if (savedInstance != null) {
            _firstIndex = savedInstance.getInt("firstIndex");
            _firstOffset = savedInstance.getInt("firstOffset");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View menuView = inflater.inflate(R.layout.menu_list, container, false);
        _menuList = (ListView)menuView.findViewById(R.id.menuList);
        _menuList.setTextFilterEnabled(true);
        _menuList.setOnItemClickListener(this);
        return menuView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map clickedItem = (Map)parent.getItemAtPosition(position);
        if (clickedItem != null)
            menuClick(getActivity(), _callbackId, _node, clickedItem);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's tag map keeps "selectedIndex" one-based. With selectedIndex 3, choosing
        // position 2 is the current choice and is ignored; choosing position 0 stores 1 and clicks
        // items[0]. The default of -1 never equals position+1, so the first selection always acts.
        Map spinner = (Map)parent.getTag();
        //If the selection did not change, we are just a menu item with an attached dial
        //return. We only continue here if the dial is part of a submenu
        int selectedIndex = Utils.getInt(spinner.get("selectedIndex"), -1);
        if ((selectedIndex - 1) == position) return;
        spinner.put("selectedIndex", position + 1);
        menuClick(getActivity(), _callbackId, _node, ((Object[])spinner.get("items"))[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    public void onPause() {
        // Setting the flag and cancelling the tasks under the fragment's monitor keeps a
        // synchronized reloadList or updateList from running in the middle of it.
        synchronized (this) { //ensure no background tasks get created while synced
            _isPaused = true;
            if (_reloadListTask != null) {
                _reloadListTask.cancel(true);
            }
            if (_updateListTask != null) {
                _updateListTask.cancel(true);
            }
        }
        //store scroll position
        if (_menuList != null) {
            // Records the first visible row and how far its top is offset, so a reload can return
            // to the same place; an empty list records offset 0.
            _firstIndex = _menuList.getFirstVisiblePosition();
            View v = _menuList.getChildAt(0);
            _firstOffset = (v == null) ? 0 : v.getTop();
        }
        // Broadcasts stop here; the adapter is invalidated and detached, and onResume rebuilds it.
        localBroadcastManager.unregisterReceiver(EventReceiver);
        //clear adapter
        MenuListAdapter adapter = getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetInvalidated();
        _menuList.setAdapter(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        _isPaused = false;
        synchronized (this) {
            // A fresh reload runs on each resume. It uses the thread pool rather than the serial
            // executor, so it does not queue behind broadcast-driven tasks.
            _reloadListTask = new ReloadListTask();
            _reloadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The receiver is registered after the task starts; broadcasts sent while paused are not
        // replayed.
        localBroadcastManager.registerReceiver(EventReceiver, _intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the position captured in onPause, not a fresh reading of the list.
        outState.putInt("firstIndex", _firstIndex);
        outState.putInt("firstOffset", _firstOffset);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        _isPaused = false;
        // The lock is the same one the tasks wait on, so the bound check does not race with
        // onServiceConnected.
        synchronized (mConnection) {
            if (!_mBound) {
                Intent i = new Intent(getActivity(), ServerManager.class);
                getActivity().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is cleared before unbinding, so list tasks started afterwards wait for a new
        // connection.
        _mBound = false;
        synchronized (mConnection) {
            try {
                // Any exception is ignored, such as the IllegalArgumentException that
                // unbindService throws for a connection that is not registered.
                getActivity().unbindService(mConnection);
            } catch (Exception e) {
            }
            // With the service nulled, reloadList and updateList do nothing until
            // onServiceConnected runs again.
            _mService = null;
        }
    }
}
