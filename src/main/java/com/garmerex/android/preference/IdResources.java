/*
 * Fixed view id numbers for the time range and MAC address preference layouts.
 * MacAddressPreference uses the six section ids to find its fields.
 */
package com.garmerex.android.preference;

public final class IdResources {
	// time_range_preference
	public static final int time_range_preference_layout = 2131230973;
	public static final int start_time = 2131230974;
	public static final int end_time = 2131230975;
	public static final int rangebar_box = 2131230976;

	// mac_address_preference
	public static final int section1;
	public static final int section2;
	public static final int section3;
	public static final int section4;
	public static final int section5;
	public static final int section6;
	
	static {
		// Assigned in a static block rather than inline, so these are not compile-time constants
		// and are not copied into the classes that read them.
		section1 = 2131230837;
		section2 = 2131230838;
		section3 = 2131230839;
		section4 = 2131230840;
		section5 = 2131230841;
		section6 = 2131230842;
	}

}
