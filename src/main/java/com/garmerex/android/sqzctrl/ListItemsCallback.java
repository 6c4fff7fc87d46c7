/*
 * Builds the ContentListFragment's list once extra item data for a list reply is ready, or opens a
 * slider dialog when processQueryReturn reports a slider item. In the list case it copies display
 * flags, base actions, title and list from the result bundle into the fragment, resizes the paging
 * helper and creates a new adapter. If the fragment is visible, it then posts the selection and
 * empty text to the handler. Finally it passes the reload on by popping the next callback id from
 * the reload stack and broadcasting RELOAD_COMPLETE to it with the remaining stack.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.garmerex.android.sqzctrl.dialog.SliderDialog;

import java.io.EOFException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

class ListItemsCallback implements ContentHelper.GetItemExtraInfoCallback {
    /**
     * Gives access to the fragment whose fields are read and replaced.
     */
    final ContentListCallback callback;
    private final Map data;
    /**
     * Callback ids of fragments waiting for this reload; may be null.
     */
    private final Stack reloadCallbackIds; 

    ListItemsCallback(ContentListCallback contentListCallback,
            Map data, Stack reloadCallbackIds) {
        callback = contentListCallback;
        this.data = data;
        this.reloadCallbackIds = reloadCallbackIds;

    }

    @Override
    public void handleItemExtraInfo(ContentHelper.ExtraData result) {
        try {
            Bundle retBundle = new Bundle();
            // processQueryReturn fills retBundle, and its return value chooses the slider dialog
            // over the list.
            if (ContentHelper.processQueryReturn(
                    retBundle, 
                    callback.fragment.getActivity(),
                    callback.fragment._sqzCmd.getUrl(),
                    data, 
                    callback.fragment._action, 
                    callback.fragment._baseItem, 
                    result)) 
            {
                Bundle retParams = new Bundle();
                // The fragment's previous actions are handed to the dialog as baseActions.
                retParams.putSerializable("baseActions", callback.fragment._prevActions);
                HashMap<String, Object> item = (HashMap<String, Object>) retBundle.getSerializable("item");
                retBundle.putString("title", (String) item.get("text"));
                // The numbers are parsed in base 10 from their string form, so a value of 25 or
                // "25" both give 25.
                retBundle.putInt("value", Integer.parseInt(item.get("initial").toString(), 10));
                retBundle.putInt("max", Integer.parseInt(item.get("max").toString(), 10));
                retBundle.putInt("min", Integer.parseInt(item.get("min").toString(), 10));
                retBundle.putBundle("retParams", retParams);
                retBundle.putString("callbackId", callback.fragment._callbackId);
                SliderDialog.newInstance(retBundle).show(
                        callback.fragment.getFragmentManager(), 
                        "slider_dialog");
            }
            else {
                callback.fragment._hasArt = retBundle.getBoolean("hasArt");
                callback.fragment._haveAdd = retBundle.getBoolean("haveAdd");
                callback.fragment._multiLine = retBundle.getBoolean("multiLine");
                callback.fragment._baseActions = (HashMap<String, Object>) retBundle.getSerializable("baseActions");
                callback.fragment.setTitle(retBundle.getString("title"));
                // The list is replaced rather than merged, and its size together with reqIdx
                // resets the paging helper before makeAdapter runs.
                callback.fragment._list = (ArrayList) retBundle.getSerializable("list");
                callback.fragment._plHelper.setListSize(callback.fragment._list.size(), retBundle.getInt("reqIdx"));
                callback.fragment.makeAdapter();
                // When the fragment is not visible, neither the selection nor the empty text is
                // set.
                if (callback.fragment.isVisible()) {
                    ContentListFragment._mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            /*
                            * set the selection by item index that
                            * was provided in the parameter bundle,
                            * INVALID_POSITION means none was provided.
                            */
                            int selItemId = callback.fragment.getArguments().getInt("selItemId", 
                                            ListView.INVALID_POSITION);
                            if (selItemId != ListView.INVALID_POSITION) {
                                callback.fragment.getListView().setSelection(selItemId);
                            }
                            callback.fragment.setEmptyText(callback.fragment.getString(R.string.noresults));
                        }
                    });
                }
                /*
                * tell the next fragment on the reload stack
                * that this one has been reloaded
                */
                if (reloadCallbackIds != null
                        && reloadCallbackIds.size() > 0) {
                    // Popping changes the stack, so the receiver gets only the ids still below the
                    // popped one; a stack [A, B] with B on top sends to B and carries [A].
                    String callbackId = (String) reloadCallbackIds.pop();
                    Bundle outBundle = new Bundle();
                    // The fragment itself is stored in outBundle through the fragment manager so
                    // the receiver can get it back.
                    callback.fragment.getFragmentManager().putFragment(outBundle, "fragment", callback.fragment);
                    outBundle.putSerializable("reloadStack", reloadCallbackIds);
                    // A receiver's filter must list both categories, so the popped callbackId
                    // targets the fragment registered with that id.
                    callback.fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RELOAD_COMPLETE")
                        .addCategory("com.garmerex.android.sqzctrl.EVENT_CONTENT_FRAGMENT")
                        .addCategory(callbackId)
                        .putExtras(outBundle));
                }
            }
        } catch (EOFException e) {
            // A reply that ends early is reported as an error.
            callback.fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                    .putExtra("message", "Error getting list: " + e.toString()));
        } catch (UnknownHostException e) {
            // The exception message becomes the error text.
            callback.fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                    .putExtra("message", e.getMessage()));
        }
    }
}
