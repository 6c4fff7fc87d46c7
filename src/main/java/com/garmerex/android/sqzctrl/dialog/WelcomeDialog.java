/*
 * Shows the splashscreen layout in an AlertDialog and broadcasts INIT_APP locally once the dialog
 * goes away, whether it was confirmed or cancelled. The initSent flag links onCancel and onDismiss
 * so that a cancel, which is followed by a dismiss, sends only one broadcast.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.garmerex.android.sqzctrl.R;

public class WelcomeDialog extends DialogFragment {
	
	/**
	 * True only between onCancel and the dismiss that follows it; onDismiss clears it so the next
	 * showing starts fresh.
	 */
	private boolean initSent;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View welcomeView = this.getActivity().getLayoutInflater()
							.inflate(R.layout.splashscreen, null);
    	return new AlertDialog.Builder(this.getActivity())
			.setTitle(R.string.wizardDlg_title)
			.setView(welcomeView)
			.setPositiveButton(R.string.submitButtonText, null)
			.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling also dismisses the dialog, so after a cancel INIT_APP is sent here and
		// onDismiss does not send it again.
		super.onCancel(dialog);
		LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(new Intent
				("com.garmerex.android.sqzctrl.INIT_APP"));
		initSent = true;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!initSent) {
			LocalBroadcastManager.getInstance(this.getActivity())
				.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.INIT_APP"));
		}
		initSent = false;
	}
}
