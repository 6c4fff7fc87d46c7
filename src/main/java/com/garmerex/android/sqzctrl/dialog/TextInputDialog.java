/*
 * Prompts for one line of text and reports the typed string through InputDialog's
 * sendPositiveResult, or reports cancellation through sendNegativeResult. The EditText is
 * prefilled, focused, placed with its cursor at the end, and given a plain or an email keyboard
 * according to the type argument. The optional message appears above the field. The soft keyboard
 * is requested on the created dialog's window before it is returned.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.SqueezeControl;

import java.util.HashMap;

public class TextInputDialog extends InputDialog {
	/**
	 * Values for the "type" argument; only EMAIL is tested, so any other value behaves like
	 * NORMAL.
	 */
	public static final int NORMAL = 0;
	public static final int EMAIL = 1;
	/**
	 * Action strings that let receivers tell submitted text from a cancellation.
	 */
	public static final String POSITIVE_RETURN = 
			"com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN";
	public static final String NEGATIVE_RETURN = 
			"com.garmerex.android.sqzctrl.dialog.TextInputDialog.NEGATIVE_RETURN";
	
	public static TextInputDialog newInstance(String callbackId, 
			String title, String msg, String defaultText, 
			int type, HashMap item, Bundle specialData) {
		TextInputDialog tid = new TextInputDialog();
		Bundle args = new Bundle();
		args.putString("callbackId", callbackId);
		args.putString("title", title);
		args.putString("msg", msg);
		args.putString("text", defaultText);
		args.putInt("type", type);
		args.putSerializable("item", item);
		args.putBundle("retParams", specialData);
		tid.setArguments(args);
		return tid;
	}
	
	public static TextInputDialog newInstance(String callbackId, 
			String title, String msg, String defaultText, 
			HashMap item, Bundle specialData) {
		
		// The short form always asks for the plain keyboard.
		return TextInputDialog.newInstance(callbackId, title, msg,
				defaultText, NORMAL, item, specialData);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString("title");
		String msg = args.getString("msg");
		String text = args.getString("text");
		// A missing "type" reads as 0, which is NORMAL.
		int type = args.getInt("type");
		final HashMap item = 
				(HashMap)args.getSerializable("item");
		final Bundle retParams = args.getBundle("retParams");
		final String callbackId = args.getString("callbackId");
		
		final EditText et = new EditText(this.getActivity());
		et.setText(text, TextView.BufferType.EDITABLE);
		et.requestFocus();
		
		// Both branches turn suggestions off; the email variation also switches to an
		// email-address keyboard layout.
		if (type == EMAIL) {
			et.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | 
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			et.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		
		// Puts the cursor after the prefilled text, for example at 3 for "abc"; it is skipped when
		// no default text was given.
		if (text != null) {
			et.setSelection(text.length());
		}
		
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// 5dp on every side, for example (int)(5 * 2.0 + 0.5) = 10 pixels at density 2.0.
		int margin = (int)(5 * SqueezeControl.pixelDensity + 0.5f);
		llp.setMargins(margin, margin, margin, margin);
		ll.addView(et, llp);
		
		this.registerDisconnectReceiver();
		
		AlertDialog.Builder dialogBuilder = 
				new AlertDialog.Builder(this.getActivity())
				.setView(ll)
				.setTitle(title)
				.setPositiveButton(R.string.submitButtonText, 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read when the button is pressed, so it includes all edits.
						TextInputDialog.this
							.sendPositiveResult(POSITIVE_RETURN, 
												callbackId, 
												et.getText().toString(), 
												retParams, item);
					}
				}).setNegativeButton(R.string.cancelButtonText, 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TextInputDialog.this
							.sendNegativeResult(NEGATIVE_RETURN, 
												callbackId);
					}
				});
		
		// The message is set only when one was given, so a null msg leaves just the title and the
		// field.
		if (msg != null) {
			dialogBuilder.setMessage(msg);
		}
		
		AlertDialog retval = dialogBuilder.create();
		
		// This has to be done on the created dialog's window; SOFT_INPUT_STATE_VISIBLE asks for
		// the keyboard to show when the window gains focus.
		retval.getWindow()
			.setSoftInputMode(WindowManager.LayoutParams
										.SOFT_INPUT_STATE_VISIBLE);
		
		return retval;
	}

}
