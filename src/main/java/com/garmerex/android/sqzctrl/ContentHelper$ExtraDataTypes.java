package com.garmerex.android.sqzctrl;

/**
 * STRING and LONG select how formatItem reads dataKeys; NONE adds no extra text.
 */
public enum ContentHelper$ExtraDataTypes {
		NONE, STRING, LONG
	}
