package com.garmerex.android.sqzctrl;

/**
 * getItemExtraInfo calls this directly with null for any list that is not an album or track list.
 */
public interface ContentHelper$GetItemExtraInfoCallback {
	// ExtraData will be returned when available, or null if none was requested or if 
	//   an error was encountered.
	public void handleItemExtraInfo(ContentHelper$ExtraData extraData);
}
