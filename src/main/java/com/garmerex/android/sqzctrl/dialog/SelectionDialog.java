/*
 * Shows a tappable list of strings and reports the tapped position back through InputDialog's
 * sendPositiveResult under the ITEM_SELECT action. newInstance packs the display strings, an
 * object list, the callback id and an extra return bundle into the fragment arguments.
 * onCreateDialog reads them back, registers the disconnect receiver and wires the item listener.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public class SelectionDialog extends InputDialog {
	/**
	 * Action string passed with every selection result so a receiver can tell it apart from other
	 * dialogs' results.
	 */
	public static final String ITEM_SELECT = "com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT";
	
	public static SelectionDialog newInstance(String callbackId, String title, 
			String[] displayStringList, ArrayList objectList, 
			Bundle specialData) {
		SelectionDialog sd = new SelectionDialog();
		Bundle args = new Bundle();
		args.putString("callbackId", callbackId);
		args.putString("title", title);
		args.putStringArray("choices", displayStringList);
		// Stored as a Serializable, so the list's elements must be serializable for the arguments
		// to survive the fragment being saved.
		args.putSerializable("items", objectList);
		args.putBundle("retParams", specialData);
		sd.setArguments(args);
		return sd;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString("title");
		String[] choices = args.getStringArray("choices");
		final String callbackId = args.getString("callbackId");
		final ArrayList itemList = 
				(ArrayList)args.getSerializable("items");
		final Bundle retParams = args.getBundle("retParams");
		
		this.registerDisconnectReceiver();
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder
				(this.getActivity()).setTitle(title)
				.setItems(choices, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the zero-based position in choices; the whole itemList and retParams go
				// along so the receiver can look up the matching object itself.
				SelectionDialog.this
					.sendPositiveResult(ITEM_SELECT, 
									callbackId, 
									which, retParams, itemList);
			}
		});
		
		return dialogBuilder.create();
	}

}
