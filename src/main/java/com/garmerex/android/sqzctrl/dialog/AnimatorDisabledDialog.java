/*
 * Tells the user that animations are disabled and offers a settings button, the only way out
 * because the dialog is not cancelable. The button opens the developer settings screen and then
 * kills this app's own process.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garmerex.android.sqzctrl.R;

public class AnimatorDisabledDialog extends DialogFragment {

	public static void show(FragmentManager fm) {
		// Skips showing when a fragment with this tag is already attached, so repeated calls do
		// not stack dialogs.
		if (fm.findFragmentByTag("animdisabled") == null) {
			AnimatorDisabledDialog dialog = new AnimatorDisabledDialog();
			dialog.setCancelable(false);
			dialog.show(fm, "animdisabled");
		}
	}

	/**
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.animdisabled_title)
			.setMessage(R.string.animdisabled_text)
			.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					Activity activity = getActivity();
					activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			})
			.create();
	}

}
