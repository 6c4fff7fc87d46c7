package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.R;

/**
 * Displays a warning message regarding the missing license.
 *
 */
public class CheckLicenseDialog extends DialogFragment {

    /**
     * Create a notification dialog.
     * Returns a dialogue fragment to the caller.
     * 
     * @param msg The message to display
     */
    public static DialogFragment newInstance(String msg) {
        Bundle args = new Bundle();
        args.putString("message", msg);

    	DialogFragment frag = new CheckLicenseDialog();
        
        frag.setArguments(args);
        
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
    	Bundle args = getArguments();
        // Reuses the service_listview layout for its description text only. The dialog has no
        // buttons, so it closes only by cancelling.
        LayoutInflater l = getActivity().getLayoutInflater();
        View v = l.inflate(R.layout.service_listview, null);
        TextView tv = (TextView) v.findViewById(R.id.service_desc);
        tv.setText(args.getString("message"));
        return new AlertDialog.Builder(getActivity())
        	.setView(v)
            .create();

    }

}
