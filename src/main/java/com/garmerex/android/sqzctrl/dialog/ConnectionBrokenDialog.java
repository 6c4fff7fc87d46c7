/*
 * Shows a dialog that the user cannot cancel, saying the connection is broken. Its Cancel button
 * sends a local CONNECTION_BROKEN_DISMISS broadcast that carries the callback id given to
 * newInstance. The id is stored in the fragment arguments under "msg", so a fragment re-created by
 * the system still sends the same id.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.R;

public class ConnectionBrokenDialog extends DialogFragment {

   public static ConnectionBrokenDialog newInstance(String callbackId) {
      ConnectionBrokenDialog result = new ConnectionBrokenDialog();
      Bundle args = new Bundle();
      args.putString("msg", callbackId);
      result.setArguments(args);
      // With cancelable off, Back and outside taps do nothing, so the user can close the dialog
      // only through the Cancel button, and that button always sends the broadcast.
      result.setCancelable(false);
      return result;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The final local lets the anonymous click listener below capture the id.
      final String callbackId = getArguments().getString("msg");
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View layout = inflater.inflate(R.layout.image_and_text, null);
      TextView tv = (TextView)layout.findViewById(R.id.descr);
      tv.setText(R.string.connbroken);
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
               .setView(layout)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // The extra reuses the key "msg", so receivers read back exactly the string
                     // that was passed to newInstance.
                     Intent intent = new Intent("com.garmerex.android.sqzctrl.CONNECTION_BROKEN_DISMISS").putExtra("msg", callbackId);
                     LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                  }
               });
      return builder.create();
   }
}
