/*
 * Shows a licensing message whose buttons each send a local broadcast. The positive button (Retry
 * or OK) sends the caller's action intent. The negative button sends CANCEL_DIALOG when the dialog
 * is cancelable and EXIT_APP otherwise. An optional neutral button sends TRY_INAPP. Cancelling
 * with back or an outside touch also sends CANCEL_DIALOG. onCreateDialog stores the action in a
 * field that onCancel and the listeners read afterwards.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garmerex.android.sqzctrl.R;

public class UnlicensedDialog extends DialogFragment {
	/**
	 * Filled from the arguments in onCreateDialog; it becomes the positive broadcast's action and
	 * the "actionIntent" extra of the cancel and exit broadcasts.
	 */
	String action;
	
	/**
	 * One flag, cancelable, both allows back and outside-touch cancelling and picks the negative
	 * button's label and intent. A non-null buttonText3 adds the neutral button.
	 */
	public static DialogFragment newInstance(int titleMsg, int contentMsg, 
			String successAction, boolean cancelable, 
			String buttonText3, boolean showRetry) {
		Bundle args = new Bundle();
		args.putInt("title", titleMsg);
		args.putInt("message", contentMsg);
		args.putBoolean("retry", showRetry);
		args.putString("haveTrial", buttonText3);
		args.putBoolean("cancelable", cancelable);
		args.putString("action", successAction);
		UnlicensedDialog retVal = new UnlicensedDialog();
		retVal.setArguments(args);
		retVal.setCancelable(cancelable);
		return retVal;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// The extra tells the receiver which action's flow was abandoned.
		LocalBroadcastManager.getInstance(this.getActivity())
    		.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.CANCEL_DIALOG")
    		.putExtra("actionIntent", this.action));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		// Defaults to true, so the positive button reads Retry unless "retry" was explicitly
		// false.
		boolean showRetry = args.getBoolean("retry", true);
		this.action = args.getString("action");
		final boolean showNegative = args.getBoolean("cancelable");
		final String trialCaption = args.getString("haveTrial");
		
		AlertDialog.Builder adb =  new AlertDialog.Builder(this.getActivity())
			.setTitle(args.getInt("title"))
			.setMessage(args.getInt("message"))
			.setPositiveButton((showRetry ? 
					R.string.retryButtonText : R.string.okButtonText), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LocalBroadcastManager.getInstance(UnlicensedDialog.this
											.getActivity())
			   			.sendBroadcast(new Intent(UnlicensedDialog.this.action));					
				}
			}).setNegativeButton((showNegative ? 
					R.string.cancelButtonText : R.string.quitButtonText), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LocalBroadcastManager.getInstance(UnlicensedDialog.this
						.getActivity())
						.sendBroadcast((showNegative ? 
								(new Intent("com.garmerex.android.sqzctrl.CANCEL_DIALOG")) :
								((new Intent("com.garmerex.android.sqzctrl.EXIT_APP"))))
						.putExtra("actionIntent", UnlicensedDialog.this.action));
				}
			});

		// The neutral button and its TRY_INAPP broadcast exist only when a caption was passed.
		if (trialCaption != null) {
			adb.setNeutralButton(trialCaption, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LocalBroadcastManager.getInstance(UnlicensedDialog.this
							.getActivity())
						.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TRY_INAPP"));
				}
			});
		}
		
		return adb.create();
	}
}
