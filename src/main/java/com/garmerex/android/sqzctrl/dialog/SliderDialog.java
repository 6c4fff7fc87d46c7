/*
 * Lets the user pick an integer from min to max with a SeekBar and reports it through
 * InputDialog's sendPositiveResult, or reports cancellation through sendNegativeResult. A SeekBar
 * always counts from 0, so the bar is shifted by min: its maximum is max - min, it starts at
 * initial - min, and min is added back on submit. Both newInstance forms end in the same argument
 * Bundle.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.SqueezeControl;

import java.util.HashMap;

public class SliderDialog extends InputDialog {
	/**
	 * Action strings that let receivers tell a submitted value from a cancellation.
	 */
	public static final String POSITIVE_RETURN = 
			"com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN";
	public static final String NEGATIVE_RETURN = 
			"com.garmerex.android.sqzctrl.dialog.SliderDialog.NEGATIVE_RETURN";
	
	/*
	 * Caller MUST set "value", "min", "max" and "callbackId" in args!
	 */
	public static SliderDialog newInstance(Bundle args) {
		// Keys the caller leaves out read back as null for strings and 0 for the ints, so missing
		// min and max give a bar with no range.
		SliderDialog sd = new SliderDialog();
		sd.setArguments(args);
		return sd;
	}
	
	public static SliderDialog newInstance(String callbackId, String title, 
			int initial, int min, int max, 
			HashMap item, Bundle specialData) {
		// Uses the same keys that the Bundle form requires, so both factories feed the one
		// onCreateDialog path.
		Bundle args = new Bundle();
		args.putString("callbackId", callbackId);
		args.putString("title", title);
		args.putInt("value", initial);
		args.putInt("max", max);
		args.putInt("min", min);
		args.putSerializable("item", item);
		args.putBundle("retParams", specialData);
		return newInstance(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString("title");
		int initial = args.getInt("value");
		int max = args.getInt("max");
		final int min = args.getInt("min");
		final HashMap item = 
				(HashMap)args.getSerializable("item");
		final Bundle retParams = args.getBundle("retParams");
		final String callbackId = args.getString("callbackId");

		final SeekBar sb = new SeekBar(this.getActivity());
		
		// Example: min 10, max 50 and initial 30 give a bar maximum of 40 and a starting progress
		// of 20; a progress of 25 at submit reports 35.
		sb.setMax(max - min);
		sb.setProgress(initial - min);
		
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT);
		// Converts dp to pixels, rounding to nearest. At density 1.5, left is (int)(7.5 + 0.5) = 8
		// and right is (int)(12 + 0.5) = 12.
		int left = (int)(5 * SqueezeControl.pixelDensity + 0.5f);
		int right = (int)(8 * SqueezeControl.pixelDensity + 0.5f);
		// setMargins takes left, top, right, bottom, so this yields 5dp horizontal and 8dp
		// vertical margins.
		llp.setMargins(left, right, left, right);
		ll.addView(sb, llp);
		
		this.registerDisconnectReceiver();
		
		AlertDialog.Builder dialogBuilder = 
				new AlertDialog.Builder(this.getActivity())
				.setView(ll).setTitle(title)
				.setPositiveButton(R.string.submitButtonText, 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress is read at click time and shifted back by min into the
						// caller's range.
						SliderDialog.this
							.sendPositiveResult(POSITIVE_RETURN, 
												callbackId, 
												sb.getProgress() + min, 
												retParams, item);
					}
				}).setNegativeButton(R.string.cancelButtonText, 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SliderDialog.this
							.sendNegativeResult(NEGATIVE_RETURN, 
												callbackId);
					}
				});
		
		return dialogBuilder.create();
	}

}
