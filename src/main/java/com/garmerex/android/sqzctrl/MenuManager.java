/*
 * Keeps the player's menu as pages of item maps keyed by node id, and keeps the home page in step
 * with a per-player or default id order saved in preferences. A player selection clears the pages
 * and runs InitMenu, which seeds the fixed pages and queries the top-level menu. That reply may
 * start sub-menu queries for the radios and My Apps items, and one callback files the items of
 * every reply into pages. Later menu-change pushes arrive through notify, and discovery broadcasts
 * rebuild the source page on a background task. The UI hears of each change only through local
 * broadcasts naming the page, then reads the page through getList.
 */
package com.garmerex.android.sqzctrl;

import org.eclipse.jetty.util.ajax.JSON;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * _menuHash, queryIds and subMenuCount are shared by the main thread, the AsyncTask workers and
 * the reply callbacks; queryIds also serves as the lock under which replies are filed and the
 * sub-menu count is changed. A "home" page exists after construction, clearHash and InitMenu, and
 * "orig_home" exists once InitMenu has run. orig_home holds every item the server puts at the top
 * level. home holds the entries laid out by the custom id list, or copies of orig_home's entries
 * when there is no such list.
 */
@SuppressWarnings("rawtypes")
public class MenuManager implements SqueezeCmd.MessageListener {

    protected static final String TAG = "MenuManager";
    /**
     * These actions are broadcast with category EVENT_MENU_MANAGER. RELOAD_MENU and UPDATE_MENU
     * also carry the page id as a second category, and RCVD_MENU carries the command as one when
     * the query type is neither fetch type.
     */
    public static final String CLEAR_MENU = "com.garmerex.android.sqzctrl.CLEAR_MENU";
    public static final String RELOAD_MENU = "com.garmerex.android.sqzctrl.RELOAD_MENU";
    public static final String UPDATE_MENU = "com.garmerex.android.sqzctrl.UPDATE_MENU";
    public static final String RCVD_MENU = "com.garmerex.android.sqzctrl.RCVD_MENU";
    public static final String EMPTY_SOURCE_LIST = "com.garmerex.android.sqzctrl.EMPTY_SOURCE_LIST";
    public static final String ERROR = "com.garmerex.android.sqzctrl.ERROR";
    /**
     * Used both as the preference key whose string value is compared with item ids and as the flag
     * key put on the matching home entries.
     */
    public static final String AUTO_LOAD = "autoLoad";
    public static final String AUTO_LOAD_IDX = "autoLoadIdx";
    public static final String EVENT_MENU_MANAGER = "com.garmerex.android.sqzctrl.EVENT_MENU_MANAGER";
    /**
     * The position in this list selects the drawable in addHomeIcons, so the order must match its
     * switch cases; the last two ids share the search icon.
     */
    private static final List<String> _homeIconNames =
            Arrays.asList("favorites", "myMusic", "playerpower", "radios",
                    "globalSearch", "homeSearchRecent");
    SharedPreferences _appPrefs;
    ServerManager _mService;
    HashMap<String, MenuPage> _menuHash;
    LocalBroadcastManager _lbm;
    /**
     * Carried in slot 2 of each request's data array and read back in the reply callbacks to tell
     * the top-level query from a sub-menu query.
     */
    private static final int FULL_MENU_FETCH = 0;
    private static final int SUB_MENU_FETCH = 1;
    /**
     * Number of sub-menu replies still outstanding for the current full load. It is set from the
     * number of sub-menu queries sent, counted down by subMenuDone and reset to 0 by clearHash and
     * InitMenu.
     */
    int subMenuCount = 0;
    final MenuItemComparator _menuSort = new MenuItemComparator();
    /**
     * Ids of queries still awaiting a reply. A reply whose id is no longer here, for example after
     * clearHash, is ignored.
     */
    final Vector queryIds = new Vector<Long>();
    /**
     * Connection on which _menuListener is registered; InitMenu compares the current connection
     * with it and moves the listener only when the connection has changed.
     */
    SqueezeCmd _oldServer = null;
    SqueezeCmd.NotifyQueue _menuListener = null;
    /**
     * Selects PLAYER_SELECTED for EventReceiver, which stays registered until cleanup.
     */
    private final IntentFilter _intentFilter;
    /**
     * Selects DISCOVERY_SUCCESS for _discoveryReceiver. That receiver is registered only at the
     * end of InitMenu and dropped by reset, cleanup and the start of the next InitMenu.
     */
    final IntentFilter _discoveryIntentFilter;
    /**
     * Most recent source-list task. It is cancelled under its own lock before being replaced, and
     * its onPostExecute checks isCancelled under the same lock, so a cancelled task does not apply
     * its list.
     */
    UpdateSourceList _updateSourceListTask;
    /**
     * Sub-menu replies (or failures) can arrive in any order; only the last one sorts all pages and
     * signals that the menu was received. Called with queryIds held.
     */
    private void subMenuDone() {
        if (--subMenuCount == 0) {
            // A full-menu reply skips its own sort when it starts sub-menu queries, so the
            // top-level pages get sorted here along with the sub-menu pages.
            for (MenuPage page : _menuHash.values()) {
                Collections.sort(page.list, _menuSort);
            }
            _lbm.sendBroadcast(new Intent(RCVD_MENU)
                    .addCategory(EVENT_MENU_MANAGER));
        }
    }

    /**
     * The spinner is hidden only once no query is pending, so a full load with sub-menu fetches
     * keeps it until the last reply. Called with queryIds held.
     */
    private void hideSpinnerWhenIdle() {
        if (queryIds.size() == 0) {
            _lbm.sendBroadcast(
                    new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER").putExtra("visible",
                            false));
        }
    }

    /**
     * Receives the replies to every refreshItems query. The data object is the array built there:
     * slot 0 the query id, slot 1 the command, slot 2 the fetch type.
     */
    private SqueezeCmd.RequestCallback _menuItemsReturn = new SqueezeCmd.RequestCallback() {
        @Override
        public boolean onFailure(Object request, Object data) {
            Object[] requestInfo = (Object[]) data;
            Long qid = (Long) requestInfo[0];
            synchronized (queryIds) {
                // Only a query that is still pending counts down the sub-menu total and may hide
                // the spinner. A failure of a query dropped by clearHash changes no state.
                if (queryIds.remove(qid)) {
                    if ((Integer) requestInfo[2] == SUB_MENU_FETCH)
                        subMenuDone();
                    hideSpinnerWhenIdle();
                }
            }
            // The error is broadcast for every failure, including queries that are no longer
            // pending.
            _lbm.sendBroadcast(new Intent(
                    ERROR).addCategory(EVENT_MENU_MANAGER).putExtra("message",
                    "Error retrieving main menu: " + request.toString()));
            return false;
        }

        @Override
        public void onSuccess(Object values, Object data) {
            Object[] valueList = (Object[]) data;
            Long qid = (Long) valueList[0];
            synchronized (queryIds) {
                // The id is removed on first use, so a late or repeated reply for the same query
                // falls into the else branch below and is dropped.
                if (queryIds.remove(qid)) {
                    @SuppressWarnings({"unchecked"})
                    Map<String, Object> valueMap = (Map<String, Object>) values;
                    String command = (String) valueList[1];
                    int queryType = (Integer) valueList[2];
                    HashMap<String, Object[]> cmdHash = new HashMap<String, Object[]>();
                    Map item;
                    // A count that is not positive skips the item loop. The completion steps below
                    // still run, so an empty reply still signals RCVD_MENU or counts down the
                    // sub-menu total.
                    int numItems = Utils.getInt(valueMap.get("count"), 0);
                    // Id of the item to flag with AUTO_LOAD when it is added to home; null when
                    // the preference is unset.
                    String autoLoad = _appPrefs.getString(AUTO_LOAD, null);
                    if (numItems > 0) {
                        try {
                            Object[] _itemLoop = (Object[]) valueMap.get("item_loop");
                            // Leaves the whole callback at once, skipping the sort, the broadcasts
                            // and the spinner step below.
                            if (_itemLoop == null)
                                return;
                            String wId = null, itemId;
                            boolean isApp;
                            final int itemLoopLen = _itemLoop.length;
                            String url = _mService.getCurrentConnection().getUrl();
                            final List<String> homeScreenList = getHomeMenuList();
                            // Home copies are added straight to this live list.
                            ArrayList home = _menuHash.get("home").list;
                            for (int i = 0; i < itemLoopLen; i++) {
                                item = (Map) _itemLoop[i];
                                isApp = Utils.getBoolean(item.get("isApp"), false);
                                itemId = (String) item.get("id");
                                // A blank id counts as no id. processMenuItem then only replaces a
                                // same-text entry and never appends the item.
                                if (itemId != null && itemId.trim().isEmpty())
                                    itemId = null;
                                //Sub-menu items belong to the node that was fetched
                                if (queryType == SUB_MENU_FETCH) {
                                    wId = command;
                                    // Writing node onto the item lets later readers of the map,
                                    // such as the icon lookup in addItemToHome, find the fetched
                                    // page. The command here is the cmdHash key of the parent
                                    // item, for example "radios".
                                    item.put("node", command);
                                }
                                else
                                    wId = (String) item.get("node");

                                // A top-level item without a node gets "". getMenuPage returns no
                                // page for it, so it is formatted but not filed, although a node
                                // item still gets its own page.
                                if (wId == null)
                                    wId = "";

                                formatItem(wId, item, url);

                                //If this is the initial request and this is the My Apps node, grab the command for each item here
                                //so that we can retrieve that item's sub-items next
                                if (queryType == FULL_MENU_FETCH && ("radios".equals(itemId)
                                        || "opmlmyapps".equals(itemId))) {
                                    // Only items not already marked as nodes get a sub-menu query.
                                    // The go action is preferred over play, and the chosen action
                                    // is turned into a command array by MenuFragment.buildCmdArray
                                    // with 0 and 200 passed as they stand.
                                    if (!Utils.getBoolean(item.get("isANode"), false)) {
                                        HashMap actionHash = (HashMap) item.get("actions");
                                        if (actionHash != null) {
                                            Map actionMap = null;
                                            if (actionHash.containsKey("go")) {
                                                actionMap = (Map) (actionHash.get("go"));
                                            }
                                            else if (actionHash.containsKey("play")) {
                                                actionMap = (Map) (actionHash.get("play"));
                                            }
                                            if (actionMap != null) {
                                                cmdHash.put(itemId, MenuFragment.buildCmdArray(
                                                        actionMap, 0,
                                                        200));
                                            }
                                        }
                                    }
                                    // Forced to be a node so getMenuPage gives it its own page,
                                    // which the sub-menu reply then fills.
                                    item.put("isANode", (Integer) 1);
                                }

                                // For a node item this also creates or renames the page named by
                                // its id. The page returned is the one the item belongs to.
                                MenuPage wPage = getMenuPage(item, itemId, wId);
                                if (wPage != null) {
                                    processMenuItem(item, itemId, wPage, wId, homeScreenList, home,
                                            null, null, autoLoad);
                                }

                                //Add a My Apps top level entry for any external apps
                                if (isApp && !"opmlmyapps".equals(wId)) {
                                    // Apps are also listed on the My Apps page, but only when that
                                    // page already exists; an app item met before the page is
                                    // created gets no copy there.
                                    MenuPage appPage = _menuHash.get("opmlmyapps");
                                    if (appPage != null) {
                                        // A shallow copy, so its node can differ from the original
                                        // while the nested maps stay shared.
                                        HashMap opmlItem = new HashMap(item);
                                        opmlItem.put("node", "opmlmyapps");
                                        // Only add to the custom home screen if the item's node isn't home
                                        processMenuItem(opmlItem, itemId, appPage, "opmlmyapps",
                                            !"home".equals(wId) ? homeScreenList : null, home, null,
                                                null,
                                                autoLoad);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure while filing items is only logged, and the completion
                            // steps below still run with whatever was filed before it.
                            Log.e("MenuFragment", "Menu items return", e);
                        }
                    }
                    // Only a full-menu reply fills cmdHash, so a sub-menu reply never starts more
                    // queries.
                    if (cmdHash.size() > 0) {
                        // Set before any sub-menu query is sent. Their replies are handled under
                        // the same lock, which this callback still holds, so none can count down
                        // before the total is in place. refreshItems also adds each id before
                        // hideSpinnerWhenIdle runs below, so the spinner stays up.
                        subMenuCount = cmdHash.size();
                        Object[] cmdArray;
                        for (String cmdKey : cmdHash.keySet()) {
                            cmdArray = cmdHash.get(cmdKey);
                            refreshItems(cmdKey, SUB_MENU_FETCH, cmdArray);
                        }
                    } else {
                        // A type other than the two fetch types gets the command added as an extra
                        // category on RCVD_MENU.
                        if (queryType != SUB_MENU_FETCH) {
                            for (MenuPage page : _menuHash.values()) {
                                Collections.sort(page.list, _menuSort);
                            }
                            //Signal menu config received
                            if (queryType == FULL_MENU_FETCH)
                                _lbm.sendBroadcast(new Intent(RCVD_MENU)
                                        .addCategory(EVENT_MENU_MANAGER));
                            else
                                _lbm.sendBroadcast(new Intent(RCVD_MENU)
                                        .addCategory(EVENT_MENU_MANAGER).addCategory(command));
                        } else {
                            // A sub-menu reply leaves the sort and RCVD_MENU to subMenuDone, which
                            // acts once the count reaches 0.
                            subMenuDone();
                        }
                    }
                    // turn off waiting spinner
                    hideSpinnerWhenIdle();
                }
                else {
                    // possible menuReturn from previous connection
                    return;
                }
            }
        }
    };

    /**
     * Only EventReceiver is registered here; the discovery receiver waits for InitMenu. The home
     * page is seeded at once, so home lookups in the callbacks find a page even before a player is
     * selected.
     */
    public MenuManager(Context context, ServerManager service) {
        _mService = service;
        _intentFilter = new IntentFilter();
        _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYER_SELECTED");
        _discoveryIntentFilter = new IntentFilter();
        _discoveryIntentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
        _discoveryIntentFilter.addAction("com.garmerex.android.sqzctrl.DISCOVERY_SUCCESS");
        _lbm = LocalBroadcastManager.getInstance(context);
        _lbm.registerReceiver(EventReceiver, _intentFilter);
        _appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        _menuHash = new HashMap<String, MenuPage>();
        _menuHash.put("home", new MenuPage("home", "Home", new ArrayList(), null));
    }

    /**
     * Overwrites any icon the server sent for these ids with a drawable resource. An id not in
     * _homeIconNames is left unchanged.
     */
    private static void addHomeIcons(Map<String, Object> wItem) {
        String itemId = (String) wItem.get("id");
        if (itemId != null) {
            switch (_homeIconNames.indexOf(itemId)) {
                case 0:
                    wItem.put("icon", R.drawable.ic_home_favorites);
                    break;
                case 1:
                    wItem.put("icon", R.drawable.ic_home_mymusic);
                    break;
                case 2:
                    wItem.put("icon", R.drawable.ic_home_playerpower);
                    break;
                case 3:
                    wItem.put("icon", R.drawable.ic_home_radios);
                    break;
                case 4:
                case 5:
                    wItem.put("icon", R.drawable.ic_home_search);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds a copy of item to hHome when its id is in the custom list, and reports whether it did.
     * The weight comes from the list position: index 2 gives (2 + 1) * 10 = 30, so
     * MenuItemComparator keeps the saved order. A missing icon falls back to the page's icon. The
     * id that matches autoLoad is flagged and moves autoLoadState from INIT to SET.
     */
    private static boolean addItemToCustomHomeList(List<String> homeScreenList,
                                                   Map<String, Object> item, String itemId,
                                                   List<Object> hHome, MenuPage wPage,
                                                   String autoLoad) {
        int weight;

        if ((weight = homeScreenList.indexOf(itemId)) != -1) {
            HashMap<String, Object> wHashMap = new HashMap<String, Object>(item);
            wHashMap.put("weight", (weight + 1) * 10);
            //Add icon if not already there
            if (wHashMap.get("icon") == null) {
                wHashMap.put("icon", wPage.icon);
            }
            if (itemId.equals(autoLoad)) {
                wHashMap.put(AUTO_LOAD, true);
                if (ServerManager.autoLoadState == ServerManager.AutoLoadState.INIT)
                    ServerManager.autoLoadState = ServerManager.AutoLoadState.SET;
            }
            hHome.add(wHashMap);
            return true;
        }
        return false;
    }

    /**
     * Gives an item of the My Music page a server image path when it has none. Returns true only
     * when it set one, which tells formatItem to resolve the path.
     */
    private static boolean addMyMusicIcons(Map<String, Object> wItem) {

        String itemId;
        String replaceIcon;

        if (wItem.get("icon") != null)
            return false;

        itemId = (String) wItem.get("id");
        if (itemId == null)
            return false;

        if (itemId.equals("randomplay")) {
            wItem.put("icon", "plugins/RandomPlay/html/images/icon.png");
        }
        else {
            // Drops the first seven characters of the id. For example "myMusicArtists" becomes
            // "artists" and gives "html/images/artists.png". An id shorter than seven characters
            // gets no icon here.
            if (itemId.length() < 7)
                return false;
            replaceIcon = itemId.substring(7).toLowerCase(Locale.ENGLISH).replaceAll(" ", "");
            wItem.put("icon", "html/images/" + replaceIcon + ".png");
        }
        return true;
    }

    /**
     * Appends the entry that switches to the MySqueezebox.com service. Its do action holds a
     * connect command with nextWindow set to home, and its weight of 100 equals that of the
     * local-server entries.
     */
    static void addMySBToSourceList(ArrayList<Object> source) {
        HashMap item = new HashMap();
        HashMap wHashMap = new HashMap();
        HashMap aMap = new HashMap();
        aMap.put("cmd", new String[]{"connect", "www.mysqueezebox.com"});
        aMap.put("nextWindow", "home");
        wHashMap.put("do", aMap);
        item.put("actions", wHashMap);
        item.put("id", "mysbsource");
        item.put("isANode", 0L);
        item.put("text", "Switch to MySqueezebox.com");
        item.put("weight", 100L);
        wHashMap = new HashMap();
        wHashMap.put("titleStyle", "mySqueezebox");
        item.put("window", wHashMap);
        source.add(item);
    }

    /**
     * Appends the home entry that opens the "source" page, built the same way as in InitMenu.
     * Callers check checkForSourceItem first, so home does not get two.
     */
    static void addSourceItem(ArrayList<Object> home) {
        HashMap wHashMap;
        HashMap aMap;
        aMap = new HashMap();
        wHashMap = new HashMap();
        aMap.put("id", "source");
        aMap.put("isANode", 1L);
        aMap.put("text", "Music Source");
        aMap.put("icon", R.drawable.ic_home_source);
        aMap.put("weight", 300L);
        wHashMap.put("titleStyle", "source");
        aMap.put("window", wHashMap);
        home.add(aMap);
    }

    /**
     * Builds one entry for each discovered server that can be switched to. Host names are resolved
     * here, and both callers, InitMenu and UpdateSourceList, run it from doInBackground. An
     * unresolvable current server address gives an empty list.
     */
    static ArrayList<Object> buildSourceList(SqueezeCmd conn) {
        ArrayList<Object> _sourceArrayList = new ArrayList<Object>();
        InetAddress currentServerAddress;
        try {
            currentServerAddress = InetAddress.getByName(ServerManager.getCurrentLocalServerAddress());
        } catch (Exception e) {
            Log.w(TAG, "buildSourceList error checking address", e);
            return _sourceArrayList;
        }
        //Build list of prefpane and localsources
        for (ServerInfo server : ServerManager.copyFoundServers()) {
            // If player is connected to sc, don't add sc to source list
            if (conn.getType() == ServerManager.LOCAL_SERVER && ServerManager.isEqualCurrentLocalServer(server))
                continue;
            // Only add ones that we can actually connect to
            if (isConnectable(currentServerAddress, server.address)) {
                HashMap item = new HashMap();
                HashMap wHashMap = new HashMap();
                HashMap aMap = new HashMap();
                // On a MySqueezebox connection the entry disconnects the current player from the
                // service instead of connecting to the server's address.
                if (conn.getType() == ServerManager.MYSB_SERVER) {
                    aMap.put("cmd", new String[]{"disconnect", conn.getCurrentPlayerId(),
                            "www.mysqueezebox.com"});
                }
                else {
                    aMap.put("cmd", new String[]{"connect", server.address});
                }
                aMap.put("nextWindow", "home");
                wHashMap.put("do", aMap);
                item.put("actions", wHashMap);
                // Every entry shares the id localsource; only the attached server object tells
                // them apart.
                item.put("id", "localsource");
                item.put("isANode", 0L);
                item.put("text", "Switch to " + server.name);
                item.put("weight", 100L);
                item.put("server", server);
                wHashMap = new HashMap();
                wHashMap.put("titleStyle", "localSource");
                item.put("window", wHashMap);
                _sourceArrayList.add(item);
            }
        }
        return _sourceArrayList;
    }

    /**
     * Index of the first entry with id "source", or -1 when there is none.
     */
    static int checkForSourceItem(ArrayList<Object> list) {
        int numItems = list.size();
        Map aMap;
        for (int i = 0; i < numItems; i++) {
            aMap = (Map) list.get(i);
            if ("source".equals(aMap.get("id")))
                return i;
        }
        return -1;
    }

    /**
     * Clearing queryIds first sends any reply already in flight into the stale branch of the
     * callbacks. CLEAR_MENU is broadcast, the pages are dropped and an empty home page is put
     * back, so a home page still exists afterwards.
     */
    final void clearHash() {
        synchronized (queryIds) {
            queryIds.clear();
        }
        if (_menuHash != null) {
            _lbm.sendBroadcast(new Intent(CLEAR_MENU)
                    .addCategory(EVENT_MENU_MANAGER));
            _menuHash.clear();
            _menuHash.put("home", new MenuPage("home", "Home", new ArrayList(), null));
        }
        subMenuCount = 0;
    }

    /**
     * Prepares a raw server item in place and also returns it.
     */
    static Map<String, Object> formatItem(String wId, Map<String, Object> item, String url) {
        Map actionHash;
        Map aMap = null;

        addHomeIcons(item);

        actionHash = (Map) item.get("actions");
        if (actionHash != null && actionHash.containsKey("do")) {
            aMap = (Map) actionHash.get("do");
        }
        // A do action offering choices is flattened. Each choice becomes an array of its cmd words
        // followed by a "key:value" string for each param; for example cmd [a, b] with params {k:
        // 1} gives [a, b, "k:1"]. The arrays go into "items" and the actions are removed.
        if (aMap != null && aMap.containsKey("choices")) {
            ArrayList<Object[]> itemList = new ArrayList<Object[]>();
            ArrayList<Object> itemArray;
            final Object[] _itemLoop = (Object[]) (aMap.get("choices"));
            for (Object anItem : _itemLoop) {
                aMap = (Map) anItem;
                itemArray = new ArrayList<Object>(Arrays.asList((Object[]) aMap.get("cmd")));
                if (aMap.containsKey("params")) {
                    aMap = (Map) aMap.get("params");
                    for (Object anAMap : aMap.keySet()) {
                        itemArray.add(String.valueOf(anAMap) + ":" + aMap.get(anAMap));
                    }
                }
                itemList.add(itemArray.toArray());
            }
            item.put("items", itemList.toArray());
            item.remove("actions");
        }
        else if ((item.containsKey("window") && ((Map) (item.get("window"))).containsKey(
                "icon-id"))
                || item.containsKey("icon") || item.containsKey("icon-id")) {
            // An item naming an icon, directly or through icon-id, gets it replaced by what
            // Utils.getIcon returns for the server url at the app's icon size. Choice items skip
            // this step.
            item.put("icon", Utils.getIcon(url, item, SqueezeControl.iconSize,
                    SqueezeControl.iconSize, null));
        }
        // special handling for certain top level items
        if ("myMusic".equals(wId)) {
            // Items on the My Music page that had no icon get one built from their id and resolved
            // the same way.
            if (addMyMusicIcons(item)) {
                item.put("icon", Utils.getIcon(url, item, SqueezeControl.iconSize,
                        SqueezeControl.iconSize, null));
            }
        }
        return item;
    }

    /**
     * Returns the page the item belongs to and creates pages on the way. Top-level items (node
     * home) go to orig_home, not to the visible home page. A node item with an id also gets its
     * own page, titled by its text; its icon is the item's icon, else the parent page's, else the
     * default drawable. Returns null for an empty node id, and for node home before orig_home
     * exists.
     */
    final MenuPage getMenuPage(Map<String, Object> item, String itemId, String wId) {
        Boolean isANode;
        MenuPage wPage = null;
        isANode = Utils.getBoolean(item.get("isANode"), false);
        //Add root node (preference or application) if it doesn't exist yet
        if ("home".equals(wId))
            wPage = _menuHash.get("orig_home");
        else
            wPage = _menuHash.get(wId);
        if (isANode && itemId != null) {
            Object icon = item.get("icon");
            if (icon == null) {
                if (wPage == null)
                    icon = R.drawable.ic_home_default;
                else
                    icon = wPage.icon;
            }
            // An existing page keeps its list, so items filed under it before its parent item
            // arrived stay there; only the node, name and icon are refreshed.
            if (!_menuHash.containsKey(itemId)) {
                _menuHash.put(itemId, new MenuPage(itemId, (String) item.get("text"), new ArrayList(),
                        icon));
            }
            else {
                _menuHash.get(itemId).node = itemId;
                _menuHash.get(itemId).name = (String) item.get("text");
                _menuHash.get(itemId).icon = icon;
            }
        }
        //Add item to appropriate node list
        if (!wId.isEmpty() && !_menuHash.containsKey(wId)) {
            wPage = new MenuPage(wId, wId, new ArrayList(), null);
            _menuHash.put(wId, wPage);
        }
        return wPage;
    }

    /**
     * True only when both the current server and the candidate resolve to site-local addresses.
     * The candidate's name is resolved here, and an unknown host counts as not connectable.
     */
    private static boolean isConnectable(InetAddress currentServerAddress, String chkServerAddress) {
        InetAddress newServerAddress;

        if (currentServerAddress.isSiteLocalAddress()) {
            try {
                newServerAddress = InetAddress.getByName(chkServerAddress);
                if (!newServerAddress.isSiteLocalAddress()) {
                    Log.w(TAG, "new sb not local");
                    return false;
                }
                return true;
            } catch (UnknownHostException e) {
                Log.w(TAG, "UnknownHostException " + e.toString());
                return false;
            }
        }
        else {
            Log.w(TAG, "current sb not local");
            return false;
        }
    }

    /**
     * Files one item into wPage. It replaces an entry with the same id, or failing that the same
     * text, and otherwise appends the item. hHome is the visible home list, and homeScreenList is
     * the custom id order, or null to mirror orig_home as it is. changedLists and updatedLists are
     * null on the first load. From notify they collect the pages to reload (items appended or
     * removed) and the pages to refresh (items replaced).
     */
    final void processMenuItem(Map<String, Object> item, String itemId, MenuPage wPage,
                                      String wId, List<String> homeScreenList, List<Object> hHome,
                                      Set changedLists, Set updatedLists, String autoLoad) {
        Map hashItem;
        String curItemId, curItemText;
        List<Object> wList = wPage.list;
        final int wListSize = wList.size();
        int j;

        // Check for existing id in list and replace anything found
        for (j = 0; j < wListSize; j++) {
            hashItem = (Map) (wList.get(j));
            curItemId = (String) hashItem.get("id");
            curItemText = (String) hashItem.get("text");
            //Match on the id, or else on the text
            if ((curItemId != null && curItemId.equals(itemId))
                    || (curItemText != null && curItemText.equals(item.get("text")))) {

                // The replacement keeps the old entry's id and weight. For example, an entry {id
                // a, text Radio} met by {id b, text Radio} is replaced by the new item, which now
                // carries id a and the old weight.
                item.put("id", curItemId);
                item.put("weight", hashItem.get("weight"));
                wList.set(j, item);
                //Check for existing id in 'home' and replace anything found
                if (homeScreenList != null) {
                    // With a custom list, only a home entry whose id is in that list is replaced.
                    updateItemInHomeList(homeScreenList, item, curItemId, hHome, wPage);
                }
                else if ("home".equals(wId)) {
                    // No custom home list, and the item belongs to home (its page is orig_home).
                    // The home entry with the same id (or text when there is no id) is replaced,
                    // and it carries over any AUTO_LOAD flag already set there.
                    for (int k = 0; k < hHome.size(); k++) {
                        Map hEntry = (Map) hHome.get(k);
                        if (curItemId != null ? curItemId.equals(hEntry.get("id"))
                                : curItemText != null && curItemText.equals(hEntry.get("text"))) {
                            HashMap<String, Object> wHome = new HashMap(item);
                            if (hEntry.containsKey(AUTO_LOAD))
                                wHome.put(AUTO_LOAD, true);
                            hHome.set(k, wHome);
                            break;
                        }
                    }
                }
                // Don't tell UI of updates if this is the first loading
                if (changedLists != null) {
                    // A page already marked as changed will be reloaded anyway, so it is not also
                    // marked as updated.
                    if (!changedLists.contains(wId))
                        updatedLists.add(wId);
                }
                break;
            }
        }
        // If not found above then append
        if (j == wList.size() && itemId != null) {
            wList.add(item);
            if (homeScreenList != null) {
                // With a custom list only ids in it reach home, and home is marked changed only
                // when a copy was actually added.
                if (addItemToCustomHomeList(homeScreenList, item, itemId, hHome, wPage, autoLoad)
                        && changedLists != null)
                    changedLists.add("home");
            }
            else if ("home".equals(wId)) {
                HashMap<String, Object> wHome = new HashMap(item);
                // The auto-load id is flagged here as well, moving autoLoadState from INIT to SET
                // as addItemToCustomHomeList does.
                if (itemId.equals(autoLoad)) {
                    wHome.put(AUTO_LOAD, true);
                    if (ServerManager.autoLoadState == ServerManager.AutoLoadState.INIT)
                        ServerManager.autoLoadState = ServerManager.AutoLoadState.SET;
                }
                hHome.add(wHome);
            }
            // An appended item marks the page as changed, which clears an earlier updated mark for
            // the same page in this batch.
            if (changedLists != null) {
                changedLists.add(wId);
                if (updatedLists.contains(wId))
                    updatedLists.remove(wId);
            }
        }
    }

    /**
     * Removes the first entry with itemId from every page and marks each such page as changed.
     * Removing from home also removes the id from orig_home. Removing from orig_home also removes
     * it from home and marks home. A null id removes nothing.
     */
    private void removeMenuItem(String itemId, Set changedLists) {
        for (MenuPage wPage : _menuHash.values()) {
            int wListSize = wPage.list.size();
            String hashItemId;
            Map hashItem;
            for (int j = 0; j < wListSize; j++) {
                hashItem = (Map) (wPage.list.get(j));
                hashItemId = (String) hashItem.get("id");
                if (itemId != null && itemId.equals(hashItemId)) {
                    List hList = null;
                    wPage.list.remove(j);
                    changedLists.add(wPage.node);
                    if ("home".equals(wPage.node))
                        hList = _menuHash.get("orig_home").list;
                    else if ("orig_home".equals(wPage.node)) {
                        changedLists.add("home");
                        hList = _menuHash.get("home").list;
                    }
                    if (hList != null) {
                        for (int i = 0; i < hList.size(); i++) {
                            hashItemId = (String) ((Map) hList.get(i)).get("id");
                            if (itemId.equals(hashItemId)) {
                                hList.remove(i);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Saved under "<player id>_menu", encoded with JSON. The same key is read by
     * getHomeMenuList and reorderHomeMenu.
     */
    private void saveHomeMenuList(ArrayList listOfMap) {
        ServerManager.PlayerInfo currentPlayer = _mService.getCurrentPlayerInfo();
        _appPrefs.edit().putString(currentPlayer.id + "_menu", JSON
                .toString(listOfMap.toArray())).apply();
    }

    /**
     * Replaces the home entry with the same id by a copy of the new item. The copy keeps the home
     * entry's weight and AUTO_LOAD flag, so a server update neither moves nor unflags it. Does
     * nothing when the id is not in the custom list or not on home.
     */
    private static void updateItemInHomeList(List<String> homeScreenList,
                                                    Map<String, Object> item, String itemId,
                                                    List<Object> hHome, MenuPage wPage) {
        int weight;
        String aItemId;
        Object wWeight;
        Boolean autoLoad = false;
        HashMap<String, Object> wHome;

        if ((weight = homeScreenList.indexOf(itemId)) != -1) {
            int hHomeSize = hHome.size();
            Map home;
            for (int i = 0; i < hHomeSize; i++) {
                home = (Map) hHome.get(i);
                aItemId = (String) home.get("id");
                if (itemId.equals(aItemId)) {
                    wWeight = home.get("weight");
                    autoLoad = home.containsKey(AUTO_LOAD);
                    wHome = new HashMap<String, Object>(item);
                    //Add icon if not already there
                    if (wHome.get("icon") == null) {
                        wHome.put("icon", wPage.icon);
                    }
                    if (autoLoad) {
                        wHome.put(AUTO_LOAD, true);
                    }
                    wHome.put("weight", wWeight);
                    hHome.set(i, wHome);
                    break;
                }
            }
        }
    }

    /**
     * Adds a copy of item to home and saves the resulting order as this player's custom list. A
     * copy without an icon takes the icon of its node's page, or the default drawable. After
     * sorting by weight then text, the ids are saved in list order and returned. When no service
     * is set, nothing is saved and the returned list is empty.
     */
    public ArrayList addItemToHome(Map<String, Object> item) {
        MenuPage wPage;
        final List hHome = _menuHash.get("home").list;
        Object itemId;
        MenuItemComparator hashItemComparator = new MenuItemComparator();
        ArrayList<String> hList = new ArrayList<String>();

        if (_mService != null && hHome != null && item != null) {
            HashMap<String, Object> wItem = new HashMap<String, Object>(item);
            if (wItem.get("icon") == null) {
                wPage = null;
                if ((itemId = wItem.get("node")) != null) {
                    wPage = _menuHash.get(itemId);
                }
                if (wPage != null) {
                    wItem.put("icon", wPage.icon);
                } else {
                    wItem.put("icon", R.drawable.ic_home_default);
                }
            }
            hHome.add(wItem);
            // Sorts with a fresh comparator of the same class as _menuSort.
            Collections.sort(hHome, hashItemComparator);
            for (Object aHHome : hHome) {
                hList.add((String) ((Map) aHHome).get("id"));
            }
            saveHomeMenuList(hList);
            _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                    .addCategory(EVENT_MENU_MANAGER).addCategory("home"));
        }
        return hList;
    }

    /**
     * Final teardown: it unregisters both receivers, cancels the source task, drops the menu
     * listener and nulls the pages, service, preferences and broadcast manager. Methods that use
     * those fields must not be called afterwards.
     */
    public void cleanup() {
        _lbm.unregisterReceiver(_discoveryReceiver);
        if (_updateSourceListTask != null) {
            synchronized (_updateSourceListTask) {
                _updateSourceListTask.cancel(true);
            }
        }
        if (_menuListener != null) {
            _menuListener.server.removeListener(_menuListener.type, _menuListener);
        }
        _oldServer = null;
        _menuListener = null;
        _lbm.unregisterReceiver(EventReceiver);
        synchronized (queryIds) {
            queryIds.clear();
        }
        _menuHash.clear();
        _menuHash = null;
        _appPrefs = null;
        _mService = null;
        _lbm = null;
    }

    /**
     * Removes the default custom order. When the current player has no order of its own, home
     * falls back to copies of every orig_home entry; a player with its own list keeps its home
     * unchanged. Needs orig_home, so InitMenu must have run.
     */
    public void deleteDefaultHomeMenuList() {
        _appPrefs.edit().remove("default_home_menu").apply();
        ServerManager.PlayerInfo currentPlayer = _mService.getCurrentPlayerInfo();
        if (!_appPrefs.contains(currentPlayer.id + "_menu")) {
            HashMap<String, Object> wItem;
            List<Object> hHome = _menuHash.get("home").list;
            hHome.clear();
            for (Object anOrigHHome : _menuHash.get("orig_home").list) {
                wItem = new HashMap<String, Object>((Map) anOrigHHome);
                hHome.add(wItem);
            }
            _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                    .addCategory(EVENT_MENU_MANAGER).addCategory("home"));
        }
    }

    /**
     * Removes the current player's custom order and rebuilds home from the default order, or from
     * copies of orig_home when there is no default.
     */
    public void deletePlayerHomeMenuList() {
        if (_mService != null) {
            Map key;
            Object[] menuIds;
            List hList, hHome;

            ServerManager.PlayerInfo currentPlayer = _mService.getCurrentPlayerInfo();
            _appPrefs.edit().remove(currentPlayer.id + "_menu")
                    .apply();
            hHome = _menuHash.get("home").list;
            hHome.clear();
            // The default order is read as a JSON array; when the preference is unset, "[]" gives
            // an empty array.
            menuIds = (Object[]) JSON.parse(_appPrefs.getString("default_home_menu", "[]"));
            if (menuIds.length > 0) {
                hList = Arrays.asList(Arrays.copyOf(menuIds, menuIds.length, String[].class));
                //Re-add all items from oldList that are still in new home menu list
                int sz, index;
                Object aListItem;
                // Every page except home is searched, so ids from orig_home, settings or any
                // sub-menu page can appear. Each match gets weight (position in the default list +
                // 1) * 10, and the sort below restores the saved order.
                for (String wKey : _menuHash.keySet()) {
                    if (!"home".equals(wKey)) {
                        MenuPage wPage = _menuHash.get(wKey);
                        sz = wPage.list.size();
                        for (int i = 0; i < sz; i++) {
                            key = (Map) wPage.list.get(i);
                            aListItem = key.get("id");
                            index = hList.indexOf(aListItem);
                            if (index > -1) {
                                HashMap wItem = new HashMap(key);
                                wItem.put("weight", (index + 1) * 10);
                                //Add icon if not already there
                                if (wItem.get("icon") == null) {
                                    wItem.put("icon", wPage.icon);
                                }
                                hHome.add(wItem);
                            }
                        }
                    }
                }
                Collections.sort(hHome, _menuSort);
            } else {
                for (Object aV : _menuHash.get("orig_home").list) {
                    key = new HashMap((Map) aV);
                    hHome.add(key);
                }
            }
            _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                    .addCategory(EVENT_MENU_MANAGER).addCategory("home"));
        }
    }

    /**
     * Returns the custom home order as ids: the current player's own list, else the default list,
     * else null. Also null when no player is selected, or when the service or preferences are
     * gone. Both lists are stored as JSON arrays of strings.
     */
    public List getHomeMenuList() {
        if (_mService != null && _appPrefs != null) {
            ArrayList<String> hList = null;
            ServerManager.PlayerInfo currentPlayer = _mService.getCurrentPlayerInfo();
            if (currentPlayer == null) {
                return null;
            }
            Object[] menuIds = (Object[]) JSON.parse(_appPrefs.getString(currentPlayer.id + "_menu",
                    "[]"));
            //If no individual list for this player check for default one
            if (menuIds.length == 0) {
                menuIds = (Object[]) JSON.parse(_appPrefs.getString("default_home_menu",
                        "[]"));
            }
            if (menuIds.length == 0) {
                return null;
            }
            hList = new ArrayList<String>(Arrays.asList(Arrays.copyOf(menuIds, menuIds.length,
                    String[].class)));
            return hList;
        }
        return null;
    }

    /**
     * Returns the page's live list, not a copy, so callers see later changes; null for an unknown
     * id.
     */
    public ArrayList getList(String id) {
        MenuPage wPage;
        wPage = _menuHash.get(id);
        return wPage != null ? wPage.list : null;
    }

    public String getNodeName(String id) {
        MenuPage value;
        return (value = _menuHash.get(id)) != null ? value.name : null;
    }

    public boolean nodeExists(String nodeName) {
        return _menuHash.containsKey(nodeName);
    }

    /**
     * Handles menu-change pushes from the connection listener that InitMenu registers. values is
     * an array whose slot 1 holds the items and slot 2 the action. Pushes for another player, or
     * pushes that arrive while the page map is empty, are ignored.
     */
    @Override
    public void notify(int request, String id, Object values, SqueezeCmd server) {
        if (!id.equals(_mService.getCurrentConnection().getCurrentPlayerId()) || _menuHash.isEmpty())
            return;
        final Object[] valueList = (Object[]) values;
        //Check for some items
        if (valueList.length > 2 && valueList[1] instanceof Object[]) {
            try {
                Object aKey;
                if ((aKey = valueList[2]) != null) {
                    final Object[] _itemLoop = (Object[]) valueList[1];
                    String wId;
                    // An action other than add or remove leaves every item untouched.
                    String action = valueList[2].toString();
                    String itemId, url;
                    boolean isApp;
                    Map item;
                    Set<String> changedLists = new HashSet<String>();
                    Set<String> updatedLists = new HashSet<String>();
                    url = _mService.getCurrentConnection().getUrl();
                    final List<String> homeScreenList = getHomeMenuList();
                    ArrayList home = _menuHash.get("home").list;
                    // Entries that are not maps are skipped.
                    for (Object anItem : _itemLoop) {
                        if (!(anItem instanceof Map)) {
                            continue;
                        }
                        item = (Map) anItem;
                        isApp = Utils.getBoolean(item.get("isApp"), false);
                        itemId = (String) item.get("id");
                        // Added items go through the same formatting and filing as a full load,
                        // but with the change sets, so the UI is told. No auto-load id is passed,
                        // so no AUTO_LOAD flag is set.
                        if (action.equals("add")) {
                            wId = item.get("node") instanceof String ? (String) item.get("node")
                                    : "";
                            formatItem(wId, item, url);
                            // radios and opmlmyapps are always made pages, as on the first load,
                            // but no sub-menu query is sent for them here.
                            if ("radios".equals(itemId) || "opmlmyapps".equals(itemId))
                                item.put("isANode", 1);
                            MenuPage wPage = getMenuPage(item, itemId, wId);
                            if (wPage != null)
                                processMenuItem(item, itemId, wPage, wId, homeScreenList, home,
                                        changedLists, updatedLists, null);
                            //Add a My Apps top level entry for any external apps
                            if (isApp && !"opmlmyapps".equals(wId)) {
                                MenuPage appPage = _menuHash.get("opmlmyapps");
                                if (appPage != null) {
                                    HashMap opmlItem = new HashMap(item);
                                    opmlItem.put("node", "opmlmyapps");
                                    // Only add to the custom home screen if the item's node isn't home
                                    processMenuItem(opmlItem, itemId, appPage, "opmlmyapps",
                                        !"home".equals(wId) ?
                                            homeScreenList : null, home, changedLists, updatedLists,
                                        null);
                                }
                            }
                        }
                        else if (action.equals("remove")) {
                            // Removal matches on the id only.
                            removeMenuItem(itemId, changedLists);
                        }
                    }
                    // Each changed page is sorted again and reloaded. A change to home also sorts
                    // orig_home again, since removeMenuItem may have changed it.
                    if (changedLists.size() > 0) {
                        for (String aList : changedLists) {
                            Collections.sort(_menuHash.get(aList).list, _menuSort);
                            // refresh the home dynamic lists on the master list
                            if ("home".equals(aList)) {
                                Collections.sort(_menuHash.get("orig_home").list, _menuSort);
                            }
                            _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                                    .addCategory(EVENT_MENU_MANAGER).addCategory(aList));
                        }
                    }
                    // Pages whose entries were only replaced get UPDATE_MENU instead of a reload.
                    if (updatedLists.size() > 0) {
                        for (String aList : updatedLists) {
                            _lbm.sendBroadcast(new Intent(UPDATE_MENU)
                                    .addCategory(EVENT_MENU_MANAGER).addCategory(aList));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "menustatus error: data invalid", e);
            }
        }
    }

    /**
     * Sends a query for the current player and tracks it by id. The id is the current time in
     * milliseconds. It is added before sending, so the reply matched in _menuItemsReturn is not
     * seen as stale. The array {id, command, type} comes back as the callback's data, and cmdArray
     * goes to sendCurrentPlayerCmd as well.
     */
    public void refreshItems(String command, int type, Object... cmdArray) {
        Long qId = System.currentTimeMillis();
        queryIds.add(qId);
        _mService.getCurrentConnection().sendCurrentPlayerCmd(new Object[]{
                qId, command, type}, _menuItemsReturn, cmdArray);
    }

    /**
     * Removes the home entry with item's id and saves a custom order without it. When the service
     * gives no custom list, the saved order is built from the ids of the other home entries in
     * their current order. Otherwise it is that list minus the id. The new list is returned and
     * home is reloaded.
     */
    public ArrayList removeItemFromHome(Map<String, Object> item) {
        final List<Object> hHome = _menuHash.get("home").list;
        boolean defaultList = true;
        ArrayList hList = new ArrayList<String>();

        if (_mService != null && item != null) {
            String itemId = (String) item.get("id");
            List homeMenuList = _mService.getHomeMenuList();
            if (homeMenuList == null) {
                defaultList = true;
            }
            else {
                hList.addAll(homeMenuList);
                hList.remove(itemId);
                defaultList = false;
            }
            for (Iterator<Object> iterator = hHome.iterator(); iterator.hasNext(); ) {
                Object aI = iterator.next();
                Map hashItem = (Map) aI;
                // Without a custom list every entry other than the removed one is collected. With
                // a custom list the loop can stop at the first match.
                if (!itemId.equals(hashItem.get("id"))) {
                    if (defaultList)
                        hList.add(hashItem.get("id"));
                    continue;
                }
                iterator.remove();
                if (!defaultList)
                    break;
            }
            saveHomeMenuList(hList);
            _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                    .addCategory(EVENT_MENU_MANAGER).addCategory("home"));
        }
        return hList;
    }

    /**
     * Moves a home entry from fromPos to toPos, moves its id the same way in the saved custom
     * order, rewrites every weight from that order and saves it. toPos must be a valid index and
     * differ from fromPos; fromPos is not checked here.
     */
    public void reorderHomeMenu(int fromPos, int toPos) {
        final List hHome = _menuHash.get("home").list;
        String menuItemID, hashItemId;
        ArrayList listOfItems;
        Object menuItem;

        if (_mService != null && hHome != null && toPos != fromPos && toPos > -1 && toPos < hHome
                .size()) {
            // The target entry's id is read before the removal shifts positions; it anchors the
            // same move in the saved list.
            menuItemID = (String) ((Map) hHome.get(toPos)).get("id");
            menuItem = hHome.remove(fromPos);
            hashItemId = (String) ((Map) menuItem).get("id");
            //Move the item to the target position
            List removed = hHome.subList(toPos, hHome.size());
            ArrayList remainder = new ArrayList(removed);
            removed.clear();
            hHome.add(menuItem);
            hHome.addAll(remainder);
            //fix weights of all items in hHome
            int sz;
            ServerManager.PlayerInfo currentPlayer = _mService.getCurrentPlayerInfo();
            Object[] menuIds = (Object[]) JSON.parse(_appPrefs.getString(currentPlayer.id +
                            "_menu",
                    "[]"));
            int i, itemID;
            String item;
            if (menuIds.length > 0) {
                listOfItems = new ArrayList(Arrays.asList(Arrays.copyOf(menuIds, menuIds.length,
                        String[].class)));
                //Move the item's id the same way in the saved list
                itemID = listOfItems.indexOf(menuItemID);
                // The same example on the saved ids A,B,C,D: C was at 2, A is removed, the tail
                // from 2 is D, so the list becomes B,C,A,D and matches home.
                item = (String) listOfItems.remove(listOfItems.indexOf(hashItemId));
                removed = listOfItems.subList(itemID, listOfItems.size());
                remainder = new ArrayList(removed);
                removed.clear();
                listOfItems.add(item);
                listOfItems.addAll(remainder);
                //take the weights from the saved order
                sz = hHome.size();
                // The weight is (saved index + 1) * 10. An id missing from the saved list gets 0.
                for (i = 0; i < sz; i++) {
                    itemID = listOfItems.indexOf(((Map) hHome.get(i)).get("id"));
                    ((Map) hHome.get(i)).put("weight", (itemID + 1) * 10);
                }
            }
            else {
                listOfItems = new ArrayList();
                sz = hHome.size();
                // Without a saved list, the current home order becomes the saved list. The weight
                // is (index + 1) * 10.
                for (i = 0; i < sz; i++) {
                    listOfItems.add(((Map) hHome.get(i)).get("id"));
                    ((Map) hHome.get(i)).put("weight", (i + 1) * 10);
                }
            }
            // Saved under the same per-player key that saveHomeMenuList uses.
            _appPrefs.edit().putString(currentPlayer.id + "_menu", JSON
                    .toString(listOfItems.toArray()))
                    .apply();
            _lbm.sendBroadcast(new Intent(UPDATE_MENU)
                    .addCategory(EVENT_MENU_MANAGER).addCategory("home"));
        }
    }

    /**
     * Like cleanup, but the object stays usable: EventReceiver stays registered and the fields
     * stay set, and clearHash brings the pages back to an empty home.
     */
    public void reset() {
        _lbm.unregisterReceiver(_discoveryReceiver);
        if (_updateSourceListTask != null) {
            synchronized (_updateSourceListTask) {
                _updateSourceListTask.cancel(true);
            }
        }
        if (_menuListener != null) {
            _menuListener.server.removeListener(_menuListener.type, _menuListener);
        }
        _oldServer = null;
        _menuListener = null;
        clearHash();
    }

    /**
     * Runs on DISCOVERY_SUCCESS. When servers were found, a new UpdateSourceList task rebuilds the
     * source page off the main thread. Otherwise the outcome depends on the useMySB preference.
     */
    BroadcastReceiver _discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_mService != null) {
                SqueezeCmd currServer = _mService.getCurrentConnection();
                //Only rebuild sources for a local server connection
                if (currServer == null || currServer.getType() != ServerManager.LOCAL_SERVER)
                    return;
                boolean useMySB = _appPrefs.getBoolean("useMySB", false);
                final ArrayList<Object> hHome;
                MenuPage sourcePage = _menuHash.get("source");
                // Any earlier task is cancelled first, so only the newest list is applied.
                if (ServerManager.foundServerList.size() > 0) {
                    if (_updateSourceListTask != null) {
                        synchronized (_updateSourceListTask) {
                            _updateSourceListTask.cancel(true);
                        }
                    }
                    _updateSourceListTask = new UpdateSourceList(MenuManager.this);
                    _updateSourceListTask.execute();
                }
                else if (useMySB) {
                    // Without found servers the source page is reduced to the MySqueezebox entry,
                    // and home gains a source item if it lacks one.
                    ArrayList<Object> source = sourcePage.list;
                    source.clear();
                    addMySBToSourceList(source);
                    _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                            .addCategory(EVENT_MENU_MANAGER).addCategory("source"));
                    hHome = _menuHash.get("home").list;
                    if (checkForSourceItem(hHome) == -1) {
                        addSourceItem(hHome);
                        _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                                .addCategory(EVENT_MENU_MANAGER).addCategory("home"));
                    }
                }
                else {
                    // With neither, home loses its source item and EMPTY_SOURCE_LIST is broadcast;
                    // the source page itself is left as it is.
                    hHome = _menuHash.get("home").list;
                    int n = checkForSourceItem(hHome);
                    if (n != -1) {
                        hHome.remove(n);
                        _lbm.sendBroadcast(new Intent(RELOAD_MENU)
                                .addCategory(EVENT_MENU_MANAGER).addCategory("home"));
                        _lbm.sendBroadcast(new Intent(EMPTY_SOURCE_LIST)
                                .addCategory(EVENT_MENU_MANAGER));
                    }
                }
            }
        }
    };

    /**
     * On PLAYER_SELECTED the pages are cleared at once and rebuilt by InitMenu in the background.
     * The flag passed tells whether the player's model is "http".
     */
    private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Set<String> categories = intent.getCategories();
                // A broadcast sent before cleanup() still arrives after it.
                if (action != null && categories != null && _mService != null
                        && categories.contains("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
                        && action.equals("com.garmerex.android.sqzctrl.PLAYER_SELECTED")) {
                    clearHash();
                    // The player is looked up by the id carried in the broadcast. An unknown id
                    // leaves the pages cleared with no rebuild.
                    ServerManager.PlayerInfo player = _mService.getPlayerInfo(intent.getStringExtra("playerId"));
                    if (player != null) {
                        new InitMenu(MenuManager.this).execute(player.model.equals("http"));
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the fixed pages and starts the top-level menu query for the newly selected player.
     * It runs in the background because building the source list resolves host names. The flag
     * tells it to skip the source list, and it changes the manager's pages from the worker thread.
     */
    static class InitMenu extends AsyncTask<Boolean, Void, Void> {

        final MenuManager manager;

        InitMenu(MenuManager manager) {
            this.manager = manager;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            ArrayList hListObjs;
            MenuPage wPage;
            Map<String, Object> item, wHashMap;
            boolean isFavPlayer;

            // The discovery receiver is taken off and any source task cancelled, so neither
            // changes the source page while it is rebuilt; any exception here is ignored.
            try {
                manager._lbm.unregisterReceiver(manager._discoveryReceiver);
                if (manager._updateSourceListTask != null) {
                    synchronized (manager._updateSourceListTask) {
                        manager._updateSourceListTask.cancel(true);
                    }
                }
            } catch (Exception e) {
                //Ignore
            }
            isFavPlayer = params[0];
            if (manager._mService != null) {
                manager.subMenuCount = 0;
                SqueezeCmd currServer = manager._mService.getCurrentConnection();
                // listen for menu changes on a new connection
                if (currServer != manager._oldServer) {
                    if (manager._menuListener != null) {
                        manager._menuListener.server.
                                removeListener(manager._menuListener.type, manager._menuListener);
                    }
                    manager._oldServer = currServer;
                    // The manager itself is registered, so the connection's pushes reach its
                    // notify method.
                    manager._menuListener = currServer.addListener(2,
                            manager, MenuManager.TAG);
                }
                // Existing pages are cleared in place rather than replaced, since list is final
                // and getList hands out the live list.
                if (!manager._menuHash.containsKey("orig_home")) {
                    hListObjs = new ArrayList<Object>();
                    manager._menuHash.put("orig_home",
                            new MenuPage("orig_home",
                                    "Home",
                                    hListObjs,
                                    R.drawable.ic_home_default));
                }
                else {
                    wPage = manager._menuHash.get("orig_home");
                    hListObjs = wPage.list;
                    hListObjs.clear();
                }
                if (!manager._menuHash.containsKey("home")) {
                    hListObjs = new ArrayList<Object>();
                    manager._menuHash.put("home",
                            new MenuPage("home",
                                    "Home",
                                    hListObjs,
                                    R.drawable.ic_home_default));
                }
                else {
                    wPage = manager._menuHash.get("home");
                    hListObjs = wPage.list;
                    hListObjs.clear();
                }
                if (!manager._menuHash.containsKey("settings")) {
                    hListObjs = new ArrayList<Object>();
                    manager._menuHash.put("settings",
                            new MenuPage("settings", "Settings", hListObjs, R.drawable.ic_home_settings));
                }
                else {
                    wPage = manager._menuHash.get("settings");
                    hListObjs = wPage.list;
                    hListObjs.clear();
                }
                ArrayList<Object> _sourceArrayList;
                if (!manager._menuHash.containsKey("source")) {
                    _sourceArrayList = new ArrayList<Object>();
                    manager._menuHash.put("source",
                            new MenuPage("source",
                                    "Music Source",
                                    _sourceArrayList,
                                    R.drawable.ic_home_source));
                }
                else {
                    wPage = manager._menuHash.get("source");
                    _sourceArrayList = wPage.list;
                    _sourceArrayList.clear();
                }
                // extras and advancedSettings are only created here, never cleared.
                if (!manager._menuHash.containsKey("extras")) {
                    manager._menuHash.put("extras",
                            new MenuPage("extras", "Extras", new ArrayList<Object>(), R.drawable.ic_home_extras));
                }
                if (!manager._menuHash.containsKey("advancedSettings")) {
                    manager._menuHash.put("advancedSettings",
                            new MenuPage("advancedSettings",
                                    "Advanced",
                                    new ArrayList<Object>(),
                                    R.drawable.ic_home_settings));
                }

                // create/load custom home screen
                List<String> hHomeList = manager.getHomeMenuList();

                //init hashmap of items with static icon
                //Add Settings node to Home Screen
                item = new HashMap<String, Object>();
                // orig_home always gets the Settings entry with weight 105. Home gets a copy only
                // when the custom list includes settings, weighted by its position, or a plain
                // copy when there is no custom list.
                item.put("id", "settings");
                item.put("isANode", 1L);
                item.put("text", "Settings");
                item.put("icon", R.drawable.ic_home_settings);
                item.put("weight", 105L);
                wHashMap = new HashMap<String, Object>();
                wHashMap.put("titleStyle", "settings");
                item.put("window", wHashMap);
                hListObjs = manager._menuHash.get("orig_home").list;
                hListObjs.add(item);
                if (hHomeList != null) {
                    int weight = hHomeList.indexOf("settings");
                    if (weight != -1) {
                        HashMap<String, Object> wItem =
                                new HashMap<String, Object>(item);
                        // The position in the custom list gives weight (index + 1) * 10, so an
                        // entry first in the list gets 10.
                        wItem.put("weight", (weight + 1) * 10);
                        manager._menuHash.get("home").list.add(wItem);
                    }
                }
                else
                    manager._menuHash.get("home").list.add(new HashMap<String, Object>(item));
                //Add Extras node to Home Screen
                item = new HashMap<String, Object>();
                // Extras follows the same rule, with weight 95 on orig_home.
                item.put("id", "extras");
                item.put("isANode", 1L);
                item.put("text", "Extras");
                item.put("icon", R.drawable.ic_home_extras);
                item.put("weight", 95L);
                wHashMap = new HashMap<String, Object>();
                wHashMap.put("titleStyle", "extras");
                item.put("window", wHashMap);
                hListObjs = manager._menuHash.get("orig_home").list;
                hListObjs.add(item);
                if (hHomeList != null) {
                    int weight = hHomeList.indexOf("extras");
                    if (weight != -1) {
                        HashMap<String, Object> wItem =
                                new HashMap<String, Object>(item);
                        wItem.put("weight", (weight + 1) * 10);
                        manager._menuHash.get("home").list.add(wItem);
                    }
                }
                else
                    manager._menuHash.get("home").list.add(new HashMap<String, Object>(item));
                // A player whose model is http gets no source entries and no source item on home.
                if (!isFavPlayer) {
                    // useLocal defaults to true and useMySB to false; MySqueezebox is offered only
                    // while connected to a local server.
                    if (manager._appPrefs.getBoolean("useLocal", true)) {
                        if (ServerManager.foundServerList.size() > 0)
                            _sourceArrayList.addAll(MenuManager.buildSourceList(currServer));
                    }
                    //Add mySB item if pref set and we're connected to another SB
                    if (manager._appPrefs.getBoolean("useMySB", false)
                            && currServer.getType() == ServerManager.LOCAL_SERVER) {
                        MenuManager.addMySBToSourceList(_sourceArrayList);
                    }
                    // The home source item is added whenever there is at least one source, whether
                    // or not a custom list exists.
                    if (_sourceArrayList.size() > 0) {
                        HashMap<String, Object> aItem = new HashMap<String, Object>();
                        HashMap<String, Object> wHashMap1 = new HashMap<String, Object>();
                        aItem.put("id", "source");
                        aItem.put("isANode", 1L);
                        aItem.put("text", "Music Source");
                        aItem.put("icon", R.drawable.ic_home_source);
                        aItem.put("weight", 300L);
                        wHashMap1.put("titleStyle", "source");
                        aItem.put("window", wHashMap1);
                        ArrayList home = manager._menuHash.get("home").list;
                        home.add(aItem);
                    }
                }
                //Add settings node for advanced prefs
                item = new HashMap<String, Object>();
                item.put("id", "advancedSettings");
                item.put("isANode", 1L);
                item.put("text", "Advanced");
                item.put("weight", 200L);
                wHashMap = new HashMap<String, Object>();
                wHashMap.put("titleStyle", "advancedSettings");
                item.put("window", wHashMap);
                // advancedSettings is reached from the Settings page, not from home.
                wPage = manager._menuHash.get("settings");
                wPage.list.add(item);
                // The spinner shown here is hidden by hideSpinnerWhenIdle once no query is
                // pending.
                manager._lbm.sendBroadcast(
                        new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER").putExtra("visible",
                                true));
                // The top-level query is filed as FULL_MENU_FETCH under command home; the
                // remaining arguments go to the connection as they stand.
                manager.refreshItems("home", MenuManager.FULL_MENU_FETCH, "menu", 0,
                        100, "direct:1");
                // Discovery handling resumes only after the pages and the source list exist.
                manager._lbm.registerReceiver(manager._discoveryReceiver,
                        manager._discoveryIntentFilter);
            }
            return null;
        }
    }

    /**
     * Rebuilds the source list in the background and applies it on the main thread, unless the
     * task was cancelled in between.
     */
    static class UpdateSourceList extends AsyncTask<Void, Void, ArrayList> {

        final MenuManager manager;

        UpdateSourceList(MenuManager manager) {
            this.manager = manager;
        }

        @Override
        protected ArrayList doInBackground(Void... params) {
            SqueezeCmd conn;
            if ((conn = manager._mService.getCurrentConnection()) == null) {
                // Without a connection null is returned, and onPostExecute then changes nothing.
                return null;
            }
            return MenuManager.buildSourceList(conn);
        }

        @Override
        protected void onPostExecute(ArrayList sources) {
            // Synchronizes on this task, the same lock the cancelling code holds. A cancel
            // therefore either comes before the check and stops the update, or waits until the
            // update is done.
            synchronized (this) {
                if (sources != null && !isCancelled()) {
                    MenuPage _source = manager._menuHash.get("source");
                    _source.list.clear();
                    _source.list.addAll(sources);
                    // useMySB is read again here, so the MySqueezebox entry follows the current
                    // preference.
                    if (manager._appPrefs.getBoolean("useMySB", false))
                        MenuManager.addMySBToSourceList(_source.list);
                    manager._lbm.sendBroadcast(new Intent(MenuManager.RELOAD_MENU)
                            .addCategory(MenuManager.EVENT_MENU_MANAGER).addCategory("source"));
                    MenuPage wPage = manager._menuHash.get("home");
                    int n = MenuManager.checkForSourceItem(wPage.list);
                    // Home gains the source item when the page has entries. It loses the item,
                    // with EMPTY_SOURCE_LIST, when the page is empty.
                    if (_source.list.size() > 0) {
                        if (n == -1) {
                            MenuManager.addSourceItem(wPage.list);
                            manager._lbm.sendBroadcast(
                                    new Intent(MenuManager.RELOAD_MENU)
                                            .addCategory(MenuManager.EVENT_MENU_MANAGER).addCategory("home"));
                        }
                    }
                    else if (n != -1) {
                        wPage.list.remove(n);
                        manager._lbm.sendBroadcast(new Intent(MenuManager.RELOAD_MENU)
                                .addCategory(MenuManager.EVENT_MENU_MANAGER).addCategory("home"));
                        manager._lbm.sendBroadcast(
                                new Intent(MenuManager.EMPTY_SOURCE_LIST)
                                        .addCategory(MenuManager.EVENT_MENU_MANAGER));
                    }
                }
            }
        }
    }

    /**
     * Orders entries by weight, falling back to text when either weight is 0 or missing, or when
     * both are equal. Weights 10 and 20 give -1, and weights 10 and 0 compare the texts. If a
     * needed text is null the weights decide, and equal weights then give 0.
     */
    static class MenuItemComparator implements Comparator<Map> {
        @Override
        public int compare(Map map1, Map map2) {
            long weight1 = Utils.getLong(map1.get("weight"), 0L);
            long weight2 = Utils.getLong(map2.get("weight"), 0L);
            //if either item doesn't have a weight assigned or they both have the same one
            // then sort by name
            if (weight1 == 0 || weight2 == 0 || weight1 == weight2) {
                String text1 = (String) map1.get("text");
                String text2 = (String) map2.get("text");
                if (text1 != null && text2 != null)
                    return text1.compareTo(text2);
            }
            //otherwise sort by weight
            return weight1 < weight2 ? -1 : weight1 > weight2 ? 1 : 0;
        }
    }

    /**
     * One menu page: node is its id, name its title, list the item maps on it, and icon a drawable
     * id or a value from Utils.getIcon that child pages and home copies inherit.
     */
    static class MenuPage {
        public String node;
        public String name;
        public final ArrayList list;
        public Object icon;

        public MenuPage(String node, String name, ArrayList list, Object icon) {
            this.node = node;
            this.name = name;
            this.list = list;
            this.icon = icon;
        }
    }

}
