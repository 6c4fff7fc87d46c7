/*
 * A list preference whose string entry values are stored as ints in shared preferences and turned
 * back into strings when read.
 */
package com.garmerex.android.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntListPreference extends ListPreference {	
	public IntListPreference( Context context ) {
		super( context );
	}
	
	public IntListPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	protected String getPersistedString( String def ) {
		// A missing key yields def, and a stored int reads back as its decimal string: "5" is
		// saved as 5 and shown as "5".
		return( getSharedPreferences().contains( getKey() ) 
				? String.valueOf( getPersistedInt( 0 ) ) : def );
	}
	
	@Override
	protected boolean persistString( String value ) {
		// A null value writes nothing and only reports whether persisting is on. Any other value
		// must parse as an int.
		return( value == null ? this.shouldPersist() :
			this.persistInt( Integer.valueOf( value ) ) );
	}
}
