/*
 * Handles the reply to a list request made by a ContentListFragment. Both outcomes first broadcast
 * SHOW_SPINNER with visible set to false; a failure also logs and broadcasts the error text. A
 * non-empty success requests extra item data, and ListItemsCallback then builds the list from it.
 * The request arg must be an Object[] whose slot 0 is the reload stack and slot 1 the item loop.
 * Every other input (command, list type, action, base item, sort method) is read from the
 * fragment, so those fields must be set before the request is sent.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.util.Log;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/*
* Called when a list request of the fragment returns.
* With the list of items and the total count, the extra item data
* is retrieved before control goes back to the ContentListFragment
* through the stored fragment reference.
*/
class ContentListCallback extends SqueezeCmd.RequestCallback{
    /**
     * Fragment whose fields feed the follow-up requests and which ListItemsCallback later fills.
     */
    final ContentListFragment fragment;
    ContentListCallback(ContentListFragment frag) {
        super();
        fragment = frag;
    }
    @Override
    public boolean onFailure(Object result, Object arg) {
        fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER")
                .putExtra("visible", false));

        // A null result only hides the spinner; no error message is shown.
        if (result != null) {
            Log.e("ContentListFragment", "Error getting list: " + result.toString());
            fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                    .putExtra("message", "Error getting list: " + result.toString()));
        }

        return true;
    }

    @Override
    public void onSuccess(Object result, Object arg) {
        fragment._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER")
                .putExtra("visible", false));
        Object[] args = (Object[]) arg;
        @SuppressWarnings("unchecked")
        Map<String, Object> respMap = (Map<String, Object>) result;
        // A null or empty reply ends here after hiding the spinner, so the shown list is left as
        // it was.
        if (respMap != null && !respMap.isEmpty()) {
            /*
            * extract the reload stack and the items
            */
            @SuppressWarnings("unchecked")
            Stack<String> reloadStack = (Stack<String>) args[0];
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> itemLoop = (ArrayList<HashMap<String, Object>>) args[1];
            int count = Utils.getInt(respMap.get("count"), 0);

            // Only a total above 48 asks for the extra menu panel items, which go into the
            // fragment's _menuPanelExtraItems: a count of 49 triggers it, 48 does not.
            if (count > 48) {
                ContentHelper.getExtraItems(fragment._sqzCmd, 
                        fragment._listType,
                        count, 
                        fragment._action, 
                        fragment._baseItem, 
                        fragment._menuPanelExtraItems,
                        fragment._lbm);
            }

            // The reply map and reload stack travel with ListItemsCallback, which runs once the
            // extra item info for itemLoop is ready.
            ContentHelper.getItemExtraInfo(fragment._sqzCmd, 
                    fragment._listType,
                    itemLoop, 
                    fragment._albumSortMethod, 
                    new ListItemsCallback(this, 
                            respMap, 
                            reloadStack));
        }

    }
}
