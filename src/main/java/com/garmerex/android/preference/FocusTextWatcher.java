/*
 * Caps a FocusChangeEditText at two characters and moves focus to its next field once it holds
 * exactly two.
 */
package com.garmerex.android.preference;

import android.text.Editable;
import android.text.TextWatcher;

class FocusTextWatcher implements TextWatcher {			
	final FocusChangeEditText editText;
	
	FocusTextWatcher( FocusChangeEditText et ) {
		editText = et;			
	}
	
	public void	afterTextChanged( Editable s ) { 	
		if ( s.length() > 2 )  {
			// The delete fires afterTextChanged again with length 2, which takes the advance
			// branch. Pasting "abc" keeps "ab" and moves on.
			s.delete( 2, s.length() );
		}
		else if ( s.length() == 2 && editText.next != null ) {
			editText.next.requestFocus();
			editText.next.selectAll();
		}
	}
	
	public void	beforeTextChanged( CharSequence s, int start, int count, int after ) { }
	public void	onTextChanged( CharSequence s, int start, int before, int count ) { }
}
