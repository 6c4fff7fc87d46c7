package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.support.v4.a.i;

import com.garmerex.android.sqzctrl.server.SqueezeCmd$RequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Adds the last two items of the reply to the panel list
class ContentHelper$ExtraItemsReturn extends SqueezeCmd$RequestCallback {
    private ArrayList _panelList;
    private i _lbm;

    public ContentHelper$ExtraItemsReturn(i lbm, ArrayList panelList) {
        _lbm = lbm;
        _panelList = panelList;
    }

    @Override
    public boolean onFailure(Object result, Object token) {
        // The error intent is handed to _lbm.a, and true is returned.
        Intent updateError = new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                .putExtra("message",
                        "Error fetching header menu items: " + result.toString());
        _lbm.a(updateError);
        return true;
    }

    @Override
    public void onSuccess(Object result, Object token) {
        Map resultMap = (Map) result;
        if (resultMap != null && resultMap.containsKey("item_loop")) {
            Object[] itemlist = (Object[]) resultMap.get("item_loop");
            // Only the last two reply items are appended, after whatever is already in the list. A
            // reply with fewer than two items adds nothing.
            if (itemlist != null && itemlist.length > 1) {
                List _newItems = Arrays.asList(itemlist).subList(
                        itemlist.length - 2, itemlist.length);
                for (int i = 0, n = _newItems.size(); i < n; i++) {
                    _panelList.add((HashMap) _newItems.get(i));
                }
            }
        }
    }
}
