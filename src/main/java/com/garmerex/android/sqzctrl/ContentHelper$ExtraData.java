package com.garmerex.android.sqzctrl;

// Extra data returned from server
public class ContentHelper$ExtraData {
	/**
	 * Entries are matched to list rows by index, then checked by comparing their "id" with the
	 * row's params value under idKey.
	 */
	public Object[] items = null;
	public String idKey = null;
	public String[] dataKeys = null;
	public ContentHelper$ExtraDataTypes dataType = ContentHelper$ExtraDataTypes.NONE;
	public ContentFragment$ListTypes listType;

	public ContentHelper$ExtraData(Object[] items, String idKey, String[] dataKeys,
			ContentHelper$ExtraDataTypes dataType, ContentFragment$ListTypes listType) {
		this.items = items;
		this.idKey = idKey;
		this.dataKeys = dataKeys;
		this.dataType = dataType;
		this.listType = listType;
	}
}
