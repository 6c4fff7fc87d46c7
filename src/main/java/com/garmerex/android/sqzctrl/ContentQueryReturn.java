/*
 * Handles the reply to a query that should open a new content list, turning it into the arguments
 * for a fresh fragment. On success it hides the spinner and clears the static pending query. It
 * then reads the caller's context from the request arg, optionally requests extra menu panel
 * items, and asks for extra item info. QueryReturnItemsCallback then builds the bundle and
 * broadcasts it. Once cancel() is called, later successes are dropped entirely, while failures are
 * still reported.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garmerex.android.sqzctrl.server.ServerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContentQueryReturn extends SqueezeCmd.RequestCallback {
    /**
     * Set by cancel(); checked only in onSuccess.
     */
    private boolean isCancelled = false;
    /**
     * Passed on as the new fragment's parentCallbackId and as the slider dialog's callbackId.
     */
    String _callbackId;
    /**
     * Used to obtain the broadcast manager, as the lock while arguments are built, and as context
     * and fragment manager source in QueryReturnItemsCallback.
     */
    Activity _atv;
    LocalBroadcastManager _lbm;
    SqueezeCmd _sqzCmd;

    public ContentQueryReturn(Activity atv, SqueezeCmd sqzCmd, String callbackId) {
        /*
        * Activity is used to get fragment manager
        */
        _atv = atv;
        _callbackId = callbackId;
        _lbm = LocalBroadcastManager.getInstance(_atv);
        _sqzCmd = sqzCmd;
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

    @Override
    public boolean onFailure(Object result, Object arg) {
        _lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER")
                        .putExtra("visible", false));
        if (result != null) {
            Log.e("ContentListFragment", "Error getting list: " + result.toString());
            _lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                    .putExtra("message", "Error fetching list: " + result.toString()));
        }
        return true;
    }

    @Override
    public void onSuccess(Object result, Object arg) {
        // A cancelled query leaves the spinner and ContentListFragment.currQuery untouched.
        if (!isCancelled) {
            _lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER")
                            .putExtra("visible", false));
            /*
            * our pending request is complete
            * it is a static field
            */
            ContentListFragment.currQuery = null;

            // The arg array must hold, in order: action, base item, position, list type, previous
            // actions, item loop and parent type; a different order fails on the casts below with
            // a ClassCastException.
            Object[] args = (Object[]) arg;

            @SuppressWarnings("unchecked")
            Map<String, Object> respMap = (Map<String, Object>) result;
            if (respMap != null && !respMap.isEmpty()) {

                // Falls back to "album" only when there is no server status; otherwise the
                // server's albumSort value is taken as it is.
                String albumSortMethod = "album";
                ServerStatus serverStatus = _sqzCmd.getServerStatus();
                if (serverStatus != null) {
                    albumSortMethod = serverStatus.albumSort; 
                }

                @SuppressWarnings("unchecked")
                HashMap<String, Object> action    = (HashMap<String, Object>) args[0];
                @SuppressWarnings("unchecked")
                HashMap<String, Object> baseItem  = (HashMap<String, Object>) args[1];
                // Any Number is accepted for the position, and it becomes the new fragment's
                // baseIndex.
                int pos                           = ((Number) args[2]).intValue();
                ContentFragment.ListTypes listType   = (ContentFragment.ListTypes)args[3];
                @SuppressWarnings("unchecked")
                HashMap<String, Object> prevActions  = (HashMap<String, Object>) args[4];
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, Object>> itemLoop = (ArrayList<HashMap<String, Object>>) args[5];
                ContentFragment.ParentType parentType = (ContentFragment.ParentType) args[6];
                int count = Utils.getInt(respMap.get("count"), 0);
                /*
                * lock on the activity while the arguments
                * for the next fragment are built
                */
                synchronized(_atv) {
                    // A new list is made for each reply. The same object goes to getExtraItems and
                    // to the callback, so whatever getExtraItems adds reaches the new fragment's
                    // menuPanelExtraItems argument.
                    ArrayList<HashMap<String, Object>> menuPanelExtraItems = new ArrayList<HashMap<String, Object>>();
                    // Only a total above 48 requests extra menu panel items; with 48 or fewer the
                    // list stays empty.
                    if (count > 48) {
                        ContentHelper.getExtraItems(_sqzCmd, 
                                listType, 
                                count, 
                                action, 
                                baseItem, 
                                menuPanelExtraItems,
                                _lbm);
                    }
                    ContentHelper.getItemExtraInfo(_sqzCmd, 
                            listType, 
                            itemLoop, 
                            albumSortMethod, 
                            new QueryReturnItemsCallback(this, 
                                    respMap,
                                    action,
                                    baseItem,
                                    prevActions,
                                    listType,
                                    albumSortMethod,
                                    menuPanelExtraItems,
                                    pos, parentType));
                }
            }
        }
    }
}
