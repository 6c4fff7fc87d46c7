/*
 * Tells the user that no server is available and offers Create or Cancel. Create builds a
 * ServerInfo from the "mySBPrefs" shared preferences, sets isMySB, converts it to JSON and sends a
 * local SELECT_SERVER broadcast under the callbackId category with the JSON in "serverJS". Cancel
 * only closes the dialog.
 */
package com.garmerex.android.sqzctrl.dialog;

import org.eclipse.jetty.util.ajax.JSON;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.ServerInfo;

public class NoServerDialog extends DialogFragment {

   public static NoServerDialog newInstance(String callbackId) {
      NoServerDialog result = new NoServerDialog();
      
      Bundle args = new Bundle();
      args.putString("callbackId", callbackId);
      result.setArguments(args);
      
      return result;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      // The callback id comes from the arguments, so a re-created fragment still routes its result
      // to the same receiver category.
      final String callbackId = getArguments().getString("callbackId");
      return new AlertDialog.Builder(getActivity())
                  .setTitle(R.string.noserver)
                  .setNegativeButton(android.R.string.cancel, null)
                  .setPositiveButton(R.string.btnCreate,
                           new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 SharedPreferences prefs = getActivity().getSharedPreferences("mySBPrefs", Context.MODE_PRIVATE);
                                 ServerInfo server = new ServerInfo(prefs);
                                 // The flag is set on the object before JSON.toString converts it,
                                 // so it is in place when the JSON is built.
                                 server.isMySB = true;

                                 String jsonServer = JSON.toString(server);
                                 // Receivers match on this action string and on the callbackId
                                 // category, and read the server from the "serverJS" extra.
                                 Intent intent = new Intent("com.garmerex.android.sqzctrl.dialog.ConnectErrorDialog.SELECT_SERVER")
                                 .addCategory(callbackId)
                                 .putExtra("serverJS", jsonServer);

                                 LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                              }
                           })
                  .create();
   }
}
