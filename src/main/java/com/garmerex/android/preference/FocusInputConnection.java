/*
 * Wraps the input connection of a FocusChangeEditText so that key events from the keyboard can
 * move focus back to the previous field.
 */
package com.garmerex.android.preference;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

class FocusInputConnection extends InputConnectionWrapper {
	final FocusChangeEditText editText;
	
	public FocusInputConnection( FocusChangeEditText et, InputConnection target, boolean mutable ) {
		super( target, mutable );
		editText = et;
	}

	@Override
	public boolean sendKeyEvent( KeyEvent event ) {
		// Focus moves back only on release of delete while the field is empty, and only if a
		// previous field is linked. Every event is still forwarded to the wrapped connection.
		if ( event.getAction() == KeyEvent.ACTION_UP ) {
		    if ( event.getKeyCode() == KeyEvent.KEYCODE_DEL && editText.length() == 0 ) {
		    	if ( editText.prev != null )		    	
		    		editText.prev.requestFocus();
		    }
		}
		
		return super.sendKeyEvent( event );
	}
}
