/*
 * A text preference that edits a colon-separated address in six two-character FocusChangeEditText
 * fields instead of one box. onCreateDialogView finds the fields, fills them from the stored text
 * and links them, so that typing and deleting move focus along. onDialogClosed pads or cuts each
 * field to two characters, joins them with colons and saves the result if the change listener
 * accepts it. The sections array is refilled each time the dialog view is created and is read when
 * the dialog closes.
 */
package com.garmerex.android.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class MacAddressPreference extends EditTextPreference {		
	private FocusChangeEditText[] sections;

	public MacAddressPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
		sections = new FocusChangeEditText[6];
		initLayout( context, attrs );
	}

	public MacAddressPreference( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		sections = new FocusChangeEditText[6]; 
		initLayout( context, attrs );
	}
	
	private void initLayout( Context context, AttributeSet attrs ) {
		// The layout must hold views with the six section ids, because onCreateDialogView casts
		// each one and calls methods on it.
		setDialogLayoutResource( LayoutResources.mac_address_preference_dialog );
	}
	
	@Override
	protected View onCreateDialogView() {
		View child = super.onCreateDialogView();
		
		sections[0] = (FocusChangeEditText) child.findViewById( IdResources.section1 );
		sections[1] = (FocusChangeEditText) child.findViewById( IdResources.section2 );
		sections[2] = (FocusChangeEditText) child.findViewById( IdResources.section3 );
		sections[3] = (FocusChangeEditText) child.findViewById( IdResources.section4 );
		sections[4] = (FocusChangeEditText) child.findViewById( IdResources.section5 );
		sections[5] = (FocusChangeEditText) child.findViewById( IdResources.section6 );
			
		String mac = super.getText();
		if ( mac != null && !mac.trim().isEmpty() ) {
			// The stored text is split on colons. Pieces past the sixth are ignored and each piece
			// is cut to two characters, so "1:abc:ff" fills "1", "ab" and "ff" and leaves three
			// fields empty.
			String[] macSplit = mac.split( ":" );
			for ( int i = 0; i < macSplit.length && i < 6; i++ ) {
				String addrPiece = macSplit[i];
				sections[i].setText( addrPiece.substring( 0, addrPiece.length() < 2 ? addrPiece.length() : 2 ) );
			}
			sections[0].selectAll();
		}

		// The chain is open at both ends: the first field has no prev and the last has no next, so
		// focus stops there.
		sections[0].setNext( sections[1] );
		sections[1].setNext( sections[2] );
		sections[1].setPrev( sections[0] );
		sections[2].setNext( sections[3] );
		sections[2].setPrev( sections[1] );
		sections[3].setNext( sections[4] );
		sections[3].setPrev( sections[2] );
		sections[4].setNext( sections[5] );
		sections[4].setPrev( sections[3] );
		sections[5].setPrev( sections[4] );
		
		return child;
	}

	/**
	 * The sections do the editing, but the preference's own EditText still goes into the dialog,
	 * hidden: showing the dialog focuses it and asks its window for the keyboard.
	 */
	@Override
	protected void onAddEditTextToDialogView( View dialogView, EditText editText ) {
		editText.setVisibility( View.GONE );
		( (ViewGroup) dialogView ).addView( editText );
	}

	@Override
	protected void onDialogClosed( boolean positiveResult ) {
		if ( positiveResult ) {
			StringBuilder sb = new StringBuilder();
			
			for ( int i = 0; i < 6; i++ ) {
				String addrPiece = sections[i].getText().toString().trim();
				// Each piece becomes exactly two characters. Empty gives "00", a single character
				// is padded as "0" plus it, and longer text is cut.
				switch ( addrPiece.length() ) {
					case 0:
						sb.append( "00" );
						break;
					case 1:
						sb.append( "0" ).append( addrPiece );
						break;
					case 2:
						sb.append( addrPiece );
						break;
					default:
						sb.append( addrPiece.substring( 0, 2 ) );
						break;
				}
				sb.append( ':' );
			}
			// Drops the colon after the sixth piece. Fields "a", "", "bc", "", "", "" give
			// "0a:00:bc:00:00:00", always 17 characters.
			sb.setLength( sb.length() -1 );
			
			if ( callChangeListener( sb.toString() ) )
				super.setText( sb.toString() );
		}
	}
	
}
