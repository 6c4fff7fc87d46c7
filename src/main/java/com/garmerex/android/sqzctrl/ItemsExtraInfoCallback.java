/*
 * Finishes one page of a list once its extra item data is known. Each reply item is formatted with
 * the fragment's display settings and stored in the fragment's list at its absolute position, and
 * icons for the page's first items are loaded ahead. Then a window title is picked from the reply,
 * the adapter refresh is posted to the handler, and the title is set when it changed.
 */
package com.garmerex.android.sqzctrl;

import android.util.Log;

import java.util.Map;

class ItemsExtraInfoCallback implements ContentHelper.GetItemExtraInfoCallback{
    /**
     * Total after clamping by ItemLoopCallback; zero skips the item loop.
     */
    private final int count;
    private final int itemsLen;
    private final Object [] items;
    /**
     * Offset of the page's first item in the fragment's list.
     */
    private final int from;
    private final Map responseMap;
    private final ItemLoopCallback callback;
    ItemsExtraInfoCallback(ItemLoopCallback itemLoopCallback, int count,
            int itemsLen, Object[] items, int from, Map responseMap) {
        this.callback = itemLoopCallback; 
        this.count = count;
        this.itemsLen = itemsLen;
        this.items = items;
        this.from = from;
        this.responseMap = responseMap;
    }
    @Override
    public void handleItemExtraInfo(ContentHelper.ExtraData result) {
        // Both values must be positive for any item to be written; the title and refresh steps
        // below run either way.
        if (count > 0 
                && itemsLen > 0) 
        {
            // One catch wraps the whole loop, so an exception on one item stops the remaining
            // items but not the title and refresh steps.
            try {
                String serverUrl = callback.fragment._sqzCmd.getUrl(); 
                // With the < check, a page size of 20 prefetches icons for indexes 0 through 19.
                int thumbLimit = callback.fragment._lookAheadConnector.getPageSize();

                for (int itemIdx = 0; itemIdx < itemsLen; itemIdx++) {
                    Map<String, Object> item = (Map<String, Object>) items[itemIdx];
                    // Example: from 40 and itemIdx 3 store the item at index 43.
                    int absPos = from + itemIdx;
                    ContentHelper.formatItem(callback.fragment.getActivity(),
                            item,
                            serverUrl, 
                            itemIdx, 
                            callback.fragment._hasArt, 
                            callback.fragment._baseActions,
                            callback.fragment._multiLine, 
                            callback.fragment._haveAdd, 
                            result,
                            callback.fragment._trackInfoItemsParams);
                    /*
                    * set by position, the responses may come back
                    * in a different order than they were sent out
                    */
                    callback.fragment._list.set(absPos, item);

                    // prefetch icons for up to one page of items
                    if (itemIdx < thumbLimit) {
                        Object iconObj = item.get("icon");
                        if (iconObj instanceof String) {
                            String iconURL = (String) iconObj;
                            SqueezeControl.imageLoader.loadImage(iconURL, 
                                    SqueezeControl.iconImageSize,
                                    SqueezeControl.artworkIconOptions,
                                    null);
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.e("ContentListFragment", "formatItem Error: " + e.toString());
            }
        }

        // Precedence runs from the fragment's title, to a title key in the reply, to the reply's
        // window text; for example, title A and window text B give B.
        String windowTitle   = callback.fragment._title;
        if (responseMap.containsKey("title")) {
            windowTitle = (String)responseMap.get("title");
        }
        Object windowObj = responseMap.get("window");
        if (windowObj instanceof Map) {
            Map windowMap = (Map)windowObj;
            Object windowText = windowMap.get("text");
            if (windowText instanceof String) {
                windowTitle = (String)windowText;
            }
        }

        ContentListFragment._mHandler.post(new Runnable() {
            @Override
            public void run() {
                /*
                * the list was modified directly above,
                * so let the adapter know on the UI thread
                */
                callback.fragment._adapter.notifyDataSetChanged();

            }
        });
        // The check compares references, so when neither reply key applied, setTitle is skipped.
        if (windowTitle != callback.fragment._title) {
            /*
            * either null or a new windowTitle was provided
            */
            callback.fragment.setTitle(windowTitle);
        }
    }
}
