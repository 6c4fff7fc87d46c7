/*
 * Fixed layout numbers for the preference dialogs; the MAC address one is assigned in a static
 * block.
 */
package com.garmerex.android.preference;

public final class LayoutResources {
	// time_range_preference_dialog
	public static final int time_range_preference_dialog = 2130903123;

	// mac_address_preference_dialog
	public static final int mac_address_preference_dialog;
	
	static {
		mac_address_preference_dialog = 2130903085;
	}
}
