/*
 * Shows a license error with an Exit button that sends a local EXIT_APP broadcast. The message is
 * chosen from the "errorCode" int in the fragment arguments, which the caller must set before
 * showing. Codes 1, 2, 3, 5 and 6 each get their own string. Any other code, including 4 or a
 * missing key that reads as 0, shows the unknown-error text.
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

public class LicenseErrorDialog extends DialogFragment {

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      String msg;

      int errCode = getArguments().getInt("errorCode");
      switch (errCode) {
         case 1:
            // The package name is formatted into the non_matching_uid string.
            msg = String.format(getString(R.string.non_matching_uid), getActivity().getPackageName());
            break;

         case 2:
            msg = getString(R.string.not_licensed);
            break;

         case 3:
            msg = getString(R.string.not_market_managed);
            break;

         case 5:
            msg = getString(R.string.check_in_progress);
            break;

         case 6:
            msg = getString(R.string.invalid_package_name);
            break;

         default:
            msg = getString(R.string.unknown_error);
            break;
      }

      // With no cancelable setting here, Back may close the dialog without sending EXIT_APP; only
      // the Exit button broadcasts it.
      return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.license_error_title)
            .setMessage(msg)
            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {
                  LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.EXIT_APP"));
               }
            })
            .create();
   }
}
