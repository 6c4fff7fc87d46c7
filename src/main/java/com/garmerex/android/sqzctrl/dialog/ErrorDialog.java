/*
 * Shows an error message with an OK button. When the dialog is built with doRestart true, pressing
 * OK sends a local RESTART_APP broadcast; otherwise OK only closes the dialog. The message and the
 * flag live in the fragment arguments, so a re-created fragment rebuilds the same dialog.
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

public class ErrorDialog extends DialogFragment {

   public static ErrorDialog newInstance(String errorMsg, boolean doRestart) {
      ErrorDialog f =  new ErrorDialog();
      Bundle args = new Bundle();
      args.putString("msg", errorMsg);
      args.putBoolean("restart", doRestart);
      f.setArguments(args);
      return f;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Bundle args = getArguments();
      String errorMsg = args.getString("msg");
      boolean doRestart = args.getBoolean("restart");
      return new AlertDialog.Builder(getActivity())
               .setTitle(R.string.error)
               .setMessage(errorMsg)
               .setPositiveButton(R.string.btnOK, 
                        !doRestart ? null : new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                              Intent intent = new Intent("com.garmerex.android.sqzctrl.RESTART_APP");
                              LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                           }
                        }
            )
            .create();
   }
}
