package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Displays a confirmation dialog.
 *
 */
public class ConfirmDialog extends DialogFragment {
	
	public static final String POSITIVE_RETURN = "com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN";
	public static final String NEGATIVE_RETURN = "com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.NEGATIVE_RETURN";

	/**
	 * The filter admits only the server disconnect action, so any delivery dismisses the dialog.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Server disconnected; this may arrive after the activity saved its state.
			dismissAllowingStateLoss();
		}
	};

    /**
     * Prepare arguments for dialog creation.
     * 
     * @param title Dialog title string.
     * @param message Dialog message detailed text.
     * @param returnAction Intent action string for return intent.
     * @param type A type identifing the originator.
     * @param params Bundle of parameters to return on return intents.
     * @return {@code ConfirmDialog}
     */
    public static ConfirmDialog newInstance(int title, String message, String returnAction, int type, Bundle params) {
    	// Defaults to a Yes/No dialog.
    	return newInstance(title, message, returnAction, type, true, params);
    }
    
    /**
     * Prepare arguments for dialog creation.
     * 
     * @param title Dialog title string.
     * @param message Dialog message detailed text.
     * @param returnAction Intent action string for return intent.
     * @param type A type identifing the originator.
     * @param yes_no {@code true} for YES/NO buttons.
     * @param params Bundle of parameters to return on return intents.
     * @return {@code ConfirmDialog} 
     */
    public static ConfirmDialog newInstance(int title, String message, String returnAction, int type, boolean yes_no, Bundle params) {
    	ConfirmDialog frag = new ConfirmDialog();
    	Bundle args = new Bundle();
    	// The return action is sent back both as category and as the "callbackId" extra, so
    	// listeners can filter replies by category.
    	args.putString("callbackId", returnAction);
    	args.putInt("title", title);
    	args.putString("message", message);
    	args.putInt("returnType", type);
    	if (params != null) {
    		args.putBundle("params", params);
    	}
    	args.putBoolean("hasNegative", yes_no);
    	frag.setArguments(args);
    	
    	return frag;
    }

    // Create dialog with variable content.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	final Bundle args = getArguments();
    	
    	int title = args.getInt("title");
		String message = args.getString("message");
		final String returnAction = args.getString("callbackId");
		final int returnType = args.getInt("returnType");
		boolean hasNegative = args.getBoolean("hasNegative");
		final Bundle params = args.getBundle("params");
		
    	// Register for server disconnect event.
		IntentFilter f = new IntentFilter();
		f.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		f.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
		// Registered on every dialog creation and unregistered in onDismiss.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, f);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
		builder.setTitle(title);
		
		if (message != null) {
			builder.setMessage(message);
		}
		
		int positiveLabel;
		
		// Add cancel button if two buttons are needed.
		if (hasNegative) {
			// A Yes/No dialog cannot be cancelled, so it ends with an answer or a server
			// disconnect. A single-button dialog stays cancellable and then sends nothing.
			// Set on the fragment, whose flag overrides the dialog's own.
			setCancelable(false);
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
					Intent s = new Intent(NEGATIVE_RETURN)
						.addCategory(returnAction)
						.putExtra("callbackId", returnAction)
						.putExtra("type", returnType);
					if (params != null) {
						// Params are merged last, so a params key named "callbackId" or "type"
						// replaces the value set above.
						s.putExtras(params);
					}
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(s);
				}
			});
			positiveLabel = android.R.string.yes;
		}
		else {
			positiveLabel = android.R.string.ok;
		}

		builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				Intent s = new Intent(POSITIVE_RETURN)
					.addCategory(returnAction)
					.putExtra("callbackId", returnAction)
					.putExtra("type", returnType);
				if (params != null) {
					s.putExtras(params);
				}
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(s);
			}
		});

		return builder.create();
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Unregister for server connections messages.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);

		super.onDismiss(dialog);
	}

}
