/*
 * Tells song downloads apart from art downloads in the service's ticket map.
 */
package com.garmerex.android.sqzctrl.download;

public enum DlContextType
{
	Song,
	Art;
}
