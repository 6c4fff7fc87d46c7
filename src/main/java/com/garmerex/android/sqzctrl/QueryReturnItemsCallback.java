/*
 * Turns a query reply with its extra item data into either a slider dialog or the arguments of a
 * new content fragment. processQueryReturn fills the result bundle from the reply, the action and
 * the base item. If it returns true, the item's text and its numeric initial, max and min values
 * feed a SliderDialog; otherwise the caller's context is added to the bundle and sent in a
 * PUSH_CONTENT broadcast. The constructor captures all inputs, and ContentQueryReturn supplies the
 * context, server URL, callback id and broadcast manager.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.os.Bundle;

import com.garmerex.android.sqzctrl.dialog.SliderDialog;

import java.io.EOFException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class QueryReturnItemsCallback implements ContentHelper.GetItemExtraInfoCallback {
    private final Map data;
    /**
     * Action that opened the query; passed to processQueryReturn.
     */
    private final HashMap action;
    private final HashMap item;
    private final HashMap prevActions;
    private final ContentFragment.ListTypes listType;
    private final String albumSortMethod;
    /**
     * The list ContentQueryReturn handed to getExtraItems, passed on as menuPanelExtraItems.
     */
    private final ArrayList menuPanelExtraItems;
    /**
     * Position from the original request, sent as baseIndex.
     */
    private final int baseIndex;
    private final ContentFragment.ParentType parentType;
    final ContentQueryReturn queryReturn;

    QueryReturnItemsCallback(
            ContentQueryReturn contentQueryReturn, 
            Map data, 
            HashMap action, 
            HashMap baseItem, 
            HashMap prevActions,
            ContentFragment.ListTypes listType,
            String albumSortMethod,
            ArrayList menuPanelExtraItems,
            int baseIndex,
            ContentFragment.ParentType parentType)
    {
        queryReturn = contentQueryReturn;
        this.data = data;
        this.action = action;
        this.item = baseItem;
        this.prevActions = prevActions;
        this.listType = listType;
        this.albumSortMethod = albumSortMethod;
        this.menuPanelExtraItems = menuPanelExtraItems;
        this.baseIndex = baseIndex;
        this.parentType = parentType;
    }

    @Override
    public void handleItemExtraInfo(ContentHelper.ExtraData result) {
        try {
            Bundle retBundle = new Bundle();
            if (ContentHelper.processQueryReturn(
                    retBundle,
                    queryReturn._atv, 
                    queryReturn._sqzCmd.getUrl(),
                    data,
                    action,
                    item,
                    result)) 
            {
                Bundle retParams = new Bundle();
                // The previous actions go to the dialog as baseActions, and may be null.
                retParams.putSerializable("baseActions", prevActions);
                HashMap<String,Object> itemColl = (HashMap<String,Object>) retBundle.getSerializable("item");
                retBundle.putString("callbackId", queryReturn._callbackId);
                retBundle.putString("title", (String) itemColl.get("text"));
                // Example: an initial value of "7" or 7 parses to 7.
                retBundle.putInt("value", Integer.parseInt(itemColl.get("initial").toString(), 10));
                retBundle.putInt("max", Integer.parseInt(itemColl.get("max").toString(), 10));
                retBundle.putInt("min", Integer.parseInt(itemColl.get("min").toString(), 10));
                retBundle.putBundle("retParams", retParams);
                SliderDialog.newInstance(retBundle).
                    show(queryReturn._atv.getFragmentManager(), 
                            "slider_dialog");
            }
            else {
                /*
                * pass the arguments for the new content fragment
                */
                if (prevActions != null) {
                    retBundle.putSerializable("prevActions", prevActions);
                }
                retBundle.putSerializable("listType", listType);
                retBundle.putString("albumSortMethod", albumSortMethod);
                retBundle.putSerializable("menuPanelExtraItems", menuPanelExtraItems);
                retBundle.putInt("baseIndex", baseIndex);
                retBundle.putString("parentCallbackId", queryReturn._callbackId);
                retBundle.putSerializable("parentType", parentType);
                // The whole bundle travels as the single fragmentArgs extra of PUSH_CONTENT.
                queryReturn._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PUSH_CONTENT")
                        .putExtra("fragmentArgs", retBundle)); 
            }
        } catch (EOFException e) {
            // A reply that ends early is reported as an error.
            queryReturn._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                    .putExtra("message", "Error getting list: " + e.toString()));
        } catch (UnknownHostException e) {
            // UnknownHostException and EOFException report an error; other exceptions end with
            // nothing shown.
            queryReturn._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                    .putExtra("message", e.getMessage()));
        } catch (Exception e) {
        }
    }
}
