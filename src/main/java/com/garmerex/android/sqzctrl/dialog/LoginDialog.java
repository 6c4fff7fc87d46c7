/*
 * Asks for a username, a password and a save-login choice for a named server. On valid input it
 * sends a local LOGIN broadcast with the EVENT_SERVER_MANAGER category. onCreateDialog stores the
 * view references in fields, and the Login handler installed in onShow reads them. That handler
 * replaces the default button behaviour, so invalid input keeps the dialog open with error labels
 * visible, and the dialog closes only after a successful broadcast.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.R;

public class LoginDialog extends DialogFragment {

   EditText _username;
   EditText _password;
   CheckBox _saveLogin;
   TextView _userError;
   TextView _passError;
   LocalBroadcastManager _lbm;

   public static LoginDialog newInstance(String serverName) {
      LoginDialog dialog = new LoginDialog();
      
      Bundle args = new Bundle();
      args.putString("serverName", serverName);
      dialog.setArguments(args);
      
      return dialog;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Activity activity = getActivity();
      _lbm = LocalBroadcastManager.getInstance(activity);

      LayoutInflater inflater = activity.getLayoutInflater();
      View body = inflater.inflate(R.layout.login_dialog, null);

      _username = (EditText)body.findViewById(R.id.username);
      _password = (EditText)body.findViewById(R.id.password);
      _saveLogin = (CheckBox)body.findViewById(R.id.saveLogin);
      _userError = (TextView) body.findViewById(R.id.userError);
      _passError = (TextView) body.findViewById(R.id.passError);

      String serverName = getArguments().getString("serverName");
      String prompt = getResources().getText(R.string.server_login).toString();
      // The title is the server name, a space, then the server_login text.
      String title = serverName + " " + prompt;
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setView(body)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.btnLogin, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) { }
            }
         );
      
      final AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(final DialogInterface dialogInterface) {
             // getButton returns the button only once the dialog is shown, which is why the
             // handler is attached here and not in onCreateDialog.
             Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
             b.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    boolean hasError = false;

                    // Whitespace-only input counts as empty in both fields; the username is sent
                    // trimmed and the password exactly as typed.
                    String username = _username.getText().toString().trim();
                    String password = _password.getText().toString();
                    
                    // Both fields are checked before anything returns, so both error labels can
                    // show at once, and a field that was corrected hides its label again.
                    if (username.isEmpty()) {
                       _userError.setVisibility(View.VISIBLE);
                       hasError = true;
                    } else {
                       _userError.setVisibility(View.GONE);
                    }

                    if (password.trim().isEmpty()) {
                       _passError.setVisibility(View.VISIBLE);
                       hasError = true;
                    } else {
                       _passError.setVisibility(View.GONE);
                    }

                    if (!hasError) {
                       Intent intent = new Intent("com.garmerex.android.sqzctrl.LOGIN")
                       .addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
                       .putExtra("username", username)
                       .putExtra("password", password)
                       .putExtra("saveLogin", _saveLogin.isChecked());

                       _lbm.sendBroadcast(intent);
                       // The dialog closes only after the LOGIN broadcast has been sent.
                       dialogInterface.dismiss();
                    }
                 }
             });
         }
     });

      // Asks for the soft keyboard when the window appears, with focus already in the username
      // field.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      _username.requestFocus();

      return dialog;
   }
}
