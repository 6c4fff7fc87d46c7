/*
 * An EditText that is one link in a chain of fields. Each constructor attaches a FocusTextWatcher,
 * which moves focus forward, and onCreateInputConnection wraps the keyboard connection so delete
 * can move focus back. Both read next and prev, which stay null until setNext or setPrev is
 * called.
 */
package com.garmerex.android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class FocusChangeEditText extends EditText {
	EditText next = null;
	EditText prev = null;
			
	public FocusChangeEditText( Context context ) {
		super( context, null ); 
		addTextChangedListener( new FocusTextWatcher( this ) );
	}
	
	public FocusChangeEditText( Context context, AttributeSet attrs ) {
		super( context, attrs );
		addTextChangedListener( new FocusTextWatcher( this ) );
	}

	public FocusChangeEditText( Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle);
		addTextChangedListener( new FocusTextWatcher( this ) );
	}

	@Override
	public InputConnection onCreateInputConnection( EditorInfo outAttrs ) {
	    // Passing true lets the wrapped target be replaced later.
	    InputConnection ic = new FocusInputConnection( this, super.onCreateInputConnection( outAttrs ), true );
	    return ic;
	}

	public void setNext( EditText n ) {
		next = n;
	}
	public void setPrev( EditText p ) {
		prev = p;
	}
}
