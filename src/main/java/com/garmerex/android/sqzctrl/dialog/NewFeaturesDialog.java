/*
 * Shows the new-features layout with an OK button and sends a local INIT_APP broadcast when the
 * dialog closes.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.garmerex.android.sqzctrl.R;

/**
 * INIT_APP is sent once, from onCancel or else from onDismiss, so initialisation follows whichever
 * way the dialog closes.
 */
public class NewFeaturesDialog extends DialogFragment {

   /**
    * onCancel sets the flag, and onDismiss clears it after checking it. For a DialogFragment,
    * onCancel runs before onDismiss, so a cancel sends INIT_APP once and not twice.
    */
   private boolean mInitAppSent;

   public static NewFeaturesDialog newInstance() {
      return new NewFeaturesDialog();
   }
   
   @Override
   public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      mInitAppSent = true;
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.INIT_APP"));
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Activity activity = getActivity();

      LayoutInflater inflater = activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.newfeatures_dialog, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                  .setTitle(R.string.new_features_title)
                  .setView(layout)
                  .setPositiveButton(android.R.string.ok, null);

      return builder.create();
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      if (!mInitAppSent) {
         LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.INIT_APP"));
      }
      // The reset lets a later close of the same instance send INIT_APP again.
      mInitAppSent = false;
   }

}
