/*
 * Builds the about box as an alert dialog. The about text comes from resources and is prefixed
 * with the installed package's version name when the package manager can report it. It goes into
 * an inflated layout whose three credit text views are given the movement method from
 * CustomMovementMethod.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.CustomMovementMethod;
import com.garmerex.android.sqzctrl.R;

public class AboutDialog extends DialogFragment {

	public static AboutDialog newInstance() {
		AboutDialog dialog = new AboutDialog();
		return dialog;
	}

	/**
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Add version to about message if available
		String about = getResources().getText(R.string.about_message).toString();
		Activity activity = getActivity();
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// With version name 2.1, for example, the text becomes "Version 2.1 - " followed by
			// the resource text; if the lookup throws NameNotFoundException the unprefixed text is
			// kept.
			about = "Version "+ pInfo.versionName + " - " + about;
		} catch (NameNotFoundException e) { /* Ignore */}

		LayoutInflater inflate = activity.getLayoutInflater();
		// Inflated with no parent because the builder attaches the view itself through setView.
		View layout = inflate.inflate(R.layout.about, null);
		((TextView) layout.findViewById(R.id.about_credit1)).setMovementMethod(CustomMovementMethod.getInstance(getActivity()));
		((TextView) layout.findViewById(R.id.about_credit2)).setMovementMethod(CustomMovementMethod.getInstance(getActivity()));
		((TextView) layout.findViewById(R.id.about_credit3)).setMovementMethod(CustomMovementMethod.getInstance(getActivity()));
		((TextView) layout.findViewById(R.id.about_message)).setText(about);

		// The continue button has no listener, so tapping it just dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.about)
			.setView(layout)
			.setPositiveButton(R.string._continue, null)
			.create();
	}

}
