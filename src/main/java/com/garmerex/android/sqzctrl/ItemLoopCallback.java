/*
 * Handles the reply to a request for one page of items in a list that is already shown. The
 * request arg is an Object[] of the page's start offset and its item loop. After clamping to the
 * list size, the page goes with the reply to getItemExtraInfo, and ItemsExtraInfoCallback writes
 * the items into the fragment's list.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.util.Log;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ItemLoopCallback extends SqueezeCmd.RequestCallback {
    final ContentListFragment fragment;

    ItemLoopCallback(ContentListFragment contentListFragment) {
        super();
        fragment = contentListFragment;
    }

    @Override
    public boolean onFailure(Object result, Object arg) {
        Log.e("ContentListFragment", "Error getting list: " + result.toString());
        fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                .putExtra("message", "Error getting list: " + result.toString()));

        return true;
    }

    @Override
    public void onSuccess(Object result, Object arg) {
        Object[] args = (Object[]) arg;

        @SuppressWarnings("unchecked")
        Map<String, Object> responseMap = (Map<String, Object>) result;
        // A reply carrying networkerror is only logged; the list is not changed and no message is
        // broadcast.
        if (responseMap.containsKey("networkerror")) {
            Log.e("ContentListFragment", responseMap.get("networkerror").toString());
        } else {
            /*
            * extract the start offset and the items
            */
            int from = ((Number) args[0]).intValue(); 
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> itemLoop = (ArrayList<HashMap<String, Object>>) args[1]; 
            int count = Utils.getInt(responseMap.get("count"), 0);

            // A reply without item_loop gives a length of zero, so no items are written later.
            Object[] items = (Object[])responseMap.get("item_loop");
            int itemsLen = 0;
            if (items != null) {
                itemsLen = items.length;
            }

            /*
            * Clamp "count" to the size of the destination list,
            * and the number of items to copy so that they stay within it.
            */
            if (count > fragment._list.size()) {
                count = fragment._list.size();
                if (items != null) {
                    if (count <= from + itemsLen) {
                        itemsLen = count - from;
                    }
                }
            }
            ContentHelper.getItemExtraInfo(fragment._sqzCmd,
                    fragment._listType, 
                    itemLoop, 
                    fragment._albumSortMethod, 
                    new ItemsExtraInfoCallback(
                            this,
                            count, 
                            itemsLen, 
                            items, 
                            from, 
                            responseMap)); 
        }
    }
}
