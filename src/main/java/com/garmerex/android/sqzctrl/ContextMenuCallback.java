/*
 * Turns the server's context menu reply for one list item into the options shown in an open
 * ContextMenu. The request arg is an Object[] of the shared contextItems list, the clicked item,
 * the retParams map, the ContextMenu and the item position. onSuccess appends the reply's items to
 * contextItems and may add a Save to Favorites entry for MYSB_SERVER servers. It then stores the
 * list in retParams under contextItems and posts a Runnable that rebuilds the menu through the
 * handler. On failure the menu is closed and an error is broadcast.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.view.ContextMenu;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ContextMenuCallback extends SqueezeCmd.RequestCallback {
    /**
     * Supplies the broadcast manager, server command, current action and context menu group.
     */
    final ContentListFragment fragment;
    ContextMenuCallback(ContentListFragment frag) {
        super();
        fragment = frag;

    }
    @Override
    public boolean onFailure(Object result, Object arg) {
        // Only slot 3 of the arg array is used here, to close the menu the user opened.
        if (arg != null) {
            Object[] args = (Object[]) arg;
            ContextMenu contextMenu = (ContextMenu) args[3]; 
            if (contextMenu != null) {
                contextMenu.close();
            }
        }
        fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                    .putExtra("message", "Error fetching context menu: " + result.toString()));

        return true;
    }

    @Override
    public void onSuccess(Object result, Object arg) {
        Object[] args = (Object[]) arg;

        @SuppressWarnings("unchecked")
        final ArrayList<Object> contextItems = (ArrayList<Object>) args[0]; 
        @SuppressWarnings("unchecked")
        Map<String,Object> clickedItem = (Map<String, Object>) args[1];
        @SuppressWarnings("unchecked")
        Map<String,Object> retParams = (Map<String, Object>) args[2];

        final ContextMenu contextMenu = (ContextMenu) args[3]; 
        final int position = ((Number) args[4]).intValue();


        ArrayList<Map<String,Object>> newContextItems = new ArrayList<Map<String,Object>>();

        @SuppressWarnings("unchecked")
        Map<String, Object> respMap = (Map<String, Object>) result;

        /*
        * look for actions and add the "contextActions" to retParams
        */
        Object baseObj = respMap.get("base");
        // When the reply has no base, or the base has no actions, any contextActions already in
        // retParams is left as it was.
        if (baseObj != null) {
            Map baseMap = (Map)baseObj;
            Object actionsObj = baseMap.get("actions");
            if(actionsObj != null) {
                retParams.put("contextActions", actionsObj);
            }
        }
        Object itemLoopObj = respMap.get("item_loop");
        if (itemLoopObj != null) {
            // item_loop must be an Object[]. Its maps are added by reference, so the edits below
            // change the reply's own maps.
            List <Object> itemLoop = Arrays.asList((Object[])itemLoopObj);
            newContextItems.addAll((List)itemLoop);
        }

        /*
        * mark the items as context menu items and note
        * whether the server already offers "Save to Favorites"
        */
        boolean hasSaveToFavorites = false;
        for (int ii = 0; ii < newContextItems.size(); ii++) {
            Map<String, Object> contextItem = newContextItems.get(ii);
            contextItem.put("isContextMenu", 1);
            // The match is exact and case-sensitive on the text value.
            if (contextItem.containsKey("text")
                    && contextItem.get("text").equals("Save to Favorites")) 
            {
                hasSaveToFavorites = true;
            }
            // The node key is dropped from every entry copied from the reply.
            contextItem.remove("node");
            contextItems.add(contextItem);
        }
        // The extra favorites entry is only considered for servers of type MYSB_SERVER.
        if (fragment._sqzCmd.getType() == ServerManager.MYSB_SERVER) {
            boolean addFavorites = false;
            String name = null;
            String url = null;
            String icon = null;

            /*
            * don't do it for favorites
            */
            if (!((Object[])fragment._action.get("cmd"))[0]
                    .equals("favorites")) {
                addFavorites = true;
            }
            /*
            * don't do it if the server already provides it
            */
            if (hasSaveToFavorites) {
                addFavorites = false;
            }
            if (addFavorites) {
                try {
                    // Values from the clicked item take precedence. When it has no favorites_title
                    // and retParams has no presetParams, name, url and icon all stay null and the
                    // entry is still added.
                    if (clickedItem.get("favorites_title") == null) {
                        /*
                        * without favorites_title, fall back to the preset parameters
                        */
                        if (retParams.containsKey("presetParams")) {
                            Map<String, Object> prefs = (Map<String, Object>) retParams.get("presetParams");
                            name = (String) prefs.get("favorites_title");
                            url  = (String) prefs.get("favorites_url");
                            icon = (String) prefs.get("icon");
                        }
                    } else {
                        name = (String) clickedItem.get("favorites_title");
                        url  = (String) clickedItem.get("favorites_url");
                        icon = (String) clickedItem.get("icon");
                    }

                    // build the menu item in the server's json structure
                    Map<String, Object> favMenuParams = new HashMap<String, Object>();
                    favMenuParams.put("title", name);
                    favMenuParams.put("url", url);
                    favMenuParams.put("icon", icon);
                    favMenuParams.put("type", "link");
                    favMenuParams.put("isContextMenu", 1);

                    Map<String, Object> favMenuCmd = new HashMap<String, Object>();
                    // The resulting entry has the form {text: Save to Favorites, actions: {go:
                    // {cmd: [jivefavorites, add], params: {title, url, icon, type,
                    // isContextMenu}}}}.
                    Object[] jiveFavCmd = {"jivefavorites", "add"};
                    favMenuCmd.put("cmd", jiveFavCmd) ;
                    favMenuCmd.put("params", favMenuParams);

                    Map<String, Object> favMenuGo = new HashMap<String, Object>();
                    favMenuGo.put("go", favMenuCmd);

                    Map<String, Object> favMenuActions = new HashMap<String, Object>();
                    favMenuActions.put("actions", favMenuGo);
                    favMenuActions.put("text", "Save to Favorites");

                    contextItems.add(favMenuActions);
                } catch (Exception e) {
                    // the favorites item is left out
                }
            }
        }

        /*
        * add a placeholder item when there are no options
        */
        if (contextItems.size() == 0) {
            // With actions set to none and a fixed text, contextItems is never empty past this
            // point.
            Map<String,Object> emptyMenuItem = new HashMap<String,Object>();
            emptyMenuItem.put("actions", "none");
            emptyMenuItem.put("text", "There are no options for this item");

            contextItems.add(emptyMenuItem);
        }

        // retParams now holds the full list, including any added favorites or placeholder entry.
        retParams.put("contextItems", contextItems);

        // The menu is rebuilt only while it still shows items; contextItems and contextMenu are
        // final so the posted Runnable can read them.
        if (contextMenu.hasVisibleItems()) {
            ContentListFragment._mHandler.post(new Runnable() {
                @Override
                public void run() {
                    contextMenu.clear();
                    for (int ii = 0, size = contextItems.size(); ii < size; ii++) {
                        Map<String, Object> newItem = (Map<String, Object>) contextItems.get(ii);
                        // Each entry uses the clicked position as item id and its index as order,
                        // so the ii-th menu entry matches index ii in contextItems.
                        contextMenu.add(fragment._contextGroup, position, ii, (String)newItem.get("text"));
                    }
                }
            });
        }
    }
}
