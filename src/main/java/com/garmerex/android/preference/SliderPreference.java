/*
 * A preference whose value is a float from 0 to 1, set through a dialog holding a 100-step
 * SeekBar. The constructor reads the summary array, onSetInitialValue loads the stored or default
 * value, onBindDialogView puts that value on the bar, and onDialogClosed writes the bar's position
 * back and persists it.
 */
package com.garmerex.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.garmerex.android.sqzctrl.R;

/**
 * A dialog with a seek bar that stores a float from 0 to 1. Its android:summary is an array: the
 * value picks the entry, the first for the lowest values and the last for 1.
 */
public class SliderPreference extends DialogPreference {
	private static final int SEEKBAR_RESOLUTION = 100;
	private float value;
	private CharSequence[] summaries;
	private SeekBar seekBar;

	public SliderPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SliderPreference );
		summaries = a.getTextArray( R.styleable.SliderPreference_android_summary );
		a.recycle();
		setDialogLayoutResource( R.layout.slider_preference_dialog );
	}

	@Override
	protected Object onGetDefaultValue( TypedArray a, int index ) {
		return a.getFloat( index, 0 );
	}

	@Override
	protected void onSetInitialValue( boolean restoreValue, Object defaultValue ) {
		// When restoring, the field is still 0 at this point, so a missing stored float falls back
		// to 0.
		value = restoreValue ? getPersistedFloat( value ) : (Float) defaultValue;
	}

	@Override
	public CharSequence getSummary() {
		if ( summaries == null )
			return super.getSummary();
		// The value is scaled to the array length and clamped to the last index, e.g. three
		// entries: 0.5 gives (int) 1.5 = 1, the second entry, and 1.0 gives 3, clamped to 2.
		return summaries[Math.min( (int) ( value * summaries.length ), summaries.length - 1 )];
	}

	@Override
	protected void onBindDialogView( View view ) {
		super.onBindDialogView( view );
		seekBar = (SeekBar) view.findViewById( R.id.slider_preference_seekbar );
		seekBar.setMax( SEEKBAR_RESOLUTION );
		// The cast truncates, so 0.375 shows as progress 37.
		seekBar.setProgress( (int) ( value * SEEKBAR_RESOLUTION ) );
	}

	@Override
	protected void onDialogClosed( boolean positiveResult ) {
		// Progress 37 of 100 becomes 0.37; the float cast avoids integer division, which would
		// give 0.
		float newValue = (float) seekBar.getProgress() / SEEKBAR_RESOLUTION;
		// A listener that returns false leaves the value and the stored float unchanged;
		// notifyChanged refreshes the shown summary.
		if ( positiveResult && callChangeListener( newValue ) ) {
			value = newValue;
			persistFloat( value );
			notifyChanged();
		}
	}
}
