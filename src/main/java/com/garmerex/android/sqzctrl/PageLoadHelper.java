/*
 * Records for each list position whether its data has already been requested. loadPage turns a
 * visible range into at most one onRequestData call for up to _requestSize items. Positions are
 * added with add, growList or setListSize. loadPage reports already requested positions through
 * onPreload and marks a new block as requested before asking the listener for it.
 */
package com.garmerex.android.sqzctrl;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

public class PageLoadHelper {
    private ArrayList  reqStatus = new ArrayList();
    private Listener   _listener;
    private int        _requestSize;

    public interface Listener {
    	void onPreload(int i);
    	void onRequestData(int start, int limit);
    }

    PageLoadHelper(Listener listener, int requestSize) {
    	super();
        _listener = listener;
        _requestSize = requestSize;
    }

	void add(boolean loaded) {
       	reqStatus.add(loaded);
	}

	void clear() {
        reqStatus.clear();
	}

	/**
	 * Appends newSize entries, the first knownSize of them marked as requested; knownSize must not
	 * exceed newSize, or Arrays.fill throws.
	 */
	void growList(int newSize, int knownSize) {
    	Boolean[] isLoaded = new Boolean[newSize];
		// and fill it with known/preloaded items
        if (knownSize < 0) knownSize = 0;
        if (knownSize > 0) Arrays.fill(isLoaded, 0, knownSize, true);
        // The rest of the list is not loaded yet.
        Arrays.fill(isLoaded, knownSize, isLoaded.length, false);
        reqStatus.addAll(Arrays.asList(isLoaded));
	}
	
    // Requests the first block of not yet requested items in the visible range,
    // reporting already requested items before it as preloaded.
    synchronized void loadPage(int visibleMinIndex, int visibleMaxIndex, boolean scrollingBack) {
        int maxLimit = 0;
        // Scans from the bottom of the range upward and fills the block downward, stopping at
        // index 0, at a requested entry or at _requestSize. E.g. visible 50..60 with nothing
        // requested and _requestSize 20: j is 59, entries 59 down to 40 are marked, then
        // onRequestData(40, 20).
        if (scrollingBack) {
        	for (int j = visibleMaxIndex - 1; j >= visibleMinIndex; j--) {
                if (!(Boolean) reqStatus.get(j)) {
                	while (j - maxLimit >= 0 &&
                			!(Boolean) reqStatus.get(j - maxLimit) && 
                			maxLimit < _requestSize) {
                		reqStatus.set(j - maxLimit++, true);
                	}
                	_listener.onRequestData(j - maxLimit + 1, maxLimit);
                	return;
                }
               	_listener.onPreload(j);
        	}
        	return;
        }
        // The forward scan fills upward and is also stopped by the end of the list;
        // visibleMaxIndex is exclusive.
        for (int j = visibleMinIndex; j < visibleMaxIndex; j++) {
            if (!(Boolean) reqStatus.get(j)) {
            	while (j + maxLimit < reqStatus.size() &&
            			!(Boolean) reqStatus.get(j + maxLimit) &&
            			maxLimit < _requestSize) {
            		reqStatus.set(j + maxLimit++, true);
            	}
            	_listener.onRequestData(j, maxLimit);
            	return;                    	
            }
            _listener.onPreload(j);
        }
    }

    void onRestoreInstanceState(Bundle savedInstanceState) {
        reqStatus = (ArrayList) savedInstanceState.getSerializable("reqStatus");
    }
    
    void onSaveInstanceState(Bundle outState) {
        // Store reqStatus
        outState.putSerializable("reqStatus", reqStatus);		
    }

    void remove(int index) {
    	reqStatus.remove(index);
    }

	void setListSize(int newSize, int knownItems) {
        reqStatus.clear();
        growList(newSize, knownItems);
	}
	
}
