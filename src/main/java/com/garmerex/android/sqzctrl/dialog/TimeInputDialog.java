/*
 * Wraps the platform TimePickerDialog, preset to a given hour and minute, and reports the chosen
 * time through InputDialog's sendPositiveResult. No negative result is ever sent. The timeSent
 * flag keeps each fragment instance from reporting more than once.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.HashMap;

public class TimeInputDialog extends InputDialog {
	public static final String POSITIVE_RETURN = 
			"com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN";
	public static final String NEGATIVE_RETURN = 
			"com.garmerex.android.sqzctrl.dialog.TimeInputDialog.NEGATIVE_RETURN";
	/**
	 * Set on the first onTimeSet and never reset, so later onTimeSet calls on the same instance
	 * are ignored.
	 */
	boolean timeSent = false;
	
	public static TimeInputDialog newInstance(String callbackId, String title, 
			int hour, int minute, HashMap item, 
			Bundle specialData) {
		TimeInputDialog tid = new TimeInputDialog();
		Bundle args = new Bundle();
		args.putString("callbackId", callbackId);
		args.putString("title", title);
		args.putInt("hour", hour);
		args.putInt("minute", minute);
		args.putSerializable("item", item);
		args.putBundle("retParams", specialData);
		tid.setArguments(args);
		return tid;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString("title");
		int hour = args.getInt("hour");
		int minute = args.getInt("minute");
		final String callbackId = args.getString("callbackId");
		final HashMap item = 
				(HashMap)args.getSerializable("item");
		final Bundle retParams = args.getBundle("retParams");
		
		this.registerDisconnectReceiver();
		
		// The final false argument selects the 12-hour picker, but onTimeSet still receives
		// hourOfDay from 0 to 23.
		TimePickerDialog retval = new TimePickerDialog(getActivity(), 
				new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, 
					int hourOfDay, int minute) {
				// the result is reported only once, as seconds since midnight
				if (!TimeInputDialog.this.timeSent) {
					TimeInputDialog.this.timeSent = true;
					// Example: 14:30 reports 14*3600 + 30*60 = 52200.
					TimeInputDialog.this.sendPositiveResult(POSITIVE_RETURN, 
														callbackId, 
														hourOfDay*3600 + 
														minute*60, 
														retParams, item);
				}
			}
		}, hour, minute, false);
		
		retval.setTitle(title);
		
		return retval;
	}

}
