/*
 * Serves as a base dialog fragment whose subclasses report input through local broadcasts, and
 * supplies static helpers for server menu items. Each result intent uses the given message as its
 * action and the callbackId as its category, so only receivers registered for that id match.
 * processInputResult fills an item's action parameters with the entered value. showResponseDialog
 * decides whether a slider or a confirmation dialog is needed. A subclass that calls
 * registerDisconnectReceiver is dismissed on SERVER_DISCONNECT, and onDismiss unregisters that
 * receiver.
 */
package com.garmerex.android.sqzctrl.dialog;

import org.eclipse.jetty.util.ajax.JSON;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 * Base class for dialogs that broadcast an input result
 */
public class InputDialog extends DialogFragment {

   /**
    * Only a Number or String value is attached under "value"; any other type is dropped.
    * argsBundle is copied last, so its own "value" or "callbackId" keys override the ones set
    * here.
    */
   private Intent buildResult(String message, String callbackId, Object value, Bundle argsBundle) {
      Intent result = new Intent(message)
            .addCategory(callbackId)
            .putExtra("callbackId", callbackId);

      if (value instanceof Number) {
         result.putExtra("value", (Number)value);
      } else if (value instanceof String) {
         result.putExtra("value", (String)value);
      }
      if (argsBundle != null) {
         result.putExtras(argsBundle);
      }

      return result;
   }

   private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         // Dismissing with state loss allowed lets a disconnect that arrives after the activity
         // saved its state still close the dialog.
         InputDialog.this.dismissAllowingStateLoss();
      }
   };

   /**
    * Returns true only when actions.go.cmd is a one-element array holding "jiveblankcommand". A
    * missing item, a missing actions map, a missing "go" or any other cmd shape gives false.
    */
   private static boolean checkForCancel(HashMap item) {
      if (item != null) {
         Map actions = (Map)item.get("actions");
         if (actions != null && actions.containsKey("go")) {
            Map go = (Map)actions.get("go");
            Object[] cmd = (Object[])go.get("cmd");

            if (cmd != null && cmd.length == 1 && "jiveblankcommand".equals(cmd[0])) {
               // a single blank command marks a cancel choice
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The bundle must hold the menu item under "item" and the entered value under "value". The "do"
    * action is used when it has params; otherwise "go" is used. If neither has params, the bundle
    * is left unchanged. Otherwise the rewritten action goes into "action" and the positional
    * arguments into "actionParams".
    */
   public static void processInputResult(Bundle bundle) {
      Map targetParams = null;
      HashMap targetAction = null;

      Object value = bundle.get("value");
      HashMap item = (HashMap)bundle.getSerializable("item");
      HashMap actions = (HashMap)item.get("actions");   // may be null for items without actions

      if (actions != null) {
         HashMap action = (HashMap)actions.get("do");
         if (action == null || !action.containsKey("params")) {
            action = (HashMap)actions.get("go");
         }

         if (action != null && action.containsKey("params")) {
            // The JSON round trip makes a separate copy, so removing or replacing params below
            // leaves the item stored in the bundle untouched.
            targetAction = (HashMap)JSON.parse(JSON.toString(action));
            targetParams = (Map)targetAction.get("params");
         }

         if (targetParams != null) {
            ArrayList targetSplits = new ArrayList();
            Set<String> keySet = (Set<String>)targetParams.keySet();

            // iterate over a copy, entries are removed below
            for (String key: new ArrayList<String>(keySet)) {
               if (key.equals("valtag")) {
                  // Example: with value 5, params {valtag:"vol", a:"__INPUT__",
                  // b:"__TAGGEDINPUT__", c:"x"} become {b:5, c:"x"}, and the splits hold "vol:5"
                  // and 5, in keySet iteration order.
                  targetSplits.add(targetParams.get(key).toString() + ':' + value.toString());
                  targetParams.remove(key);
               } else if (targetParams.get(key).equals("__TAGGEDINPUT__")) {
                  targetParams.put(key, value);
               } else if (targetParams.get(key).equals("__INPUT__")) {
                  targetParams.remove(key);
                  targetSplits.add(value);
               }
            }
            bundle.putSerializable("action", targetAction);
            bundle.putSerializable("actionParams", targetSplits);
         }
      }
   }

   /**
    * The first choice that has a "slider" key opens a SliderDialog and returns true at once. It
    * reads base-10 "initial", "min" and "max" and ignores every other choice. Otherwise the text
    * labels are collected. If any choice is a blank-command cancel, a "Please Confirm"
    * SelectionDialog is shown and the method returns true; if not, nothing is shown and it returns
    * false.
    */
   @SuppressLint("DefaultLocale")
   public static boolean showResponseDialog(
            FragmentManager fm,
            Object[] choices,
            HashMap params,
            Bundle bundle,
            String title
   ) {
      int iCancel = 0;
      ArrayList items = new ArrayList();
      for (int i = 0; i < choices.length; i++) {
         String choice = "";

         HashMap item = ((HashMap)choices[i]);
         if (!item.containsKey("slider")) {
            choice = (String)item.get("text");

            // Choices without text are left out of the labels, while the full choices list is
            // still passed to the SelectionDialog.
            if (choice != null) {
               if (checkForCancel(item)) {
                  iCancel = 1;
               }
               items.add(choice);
            }
         } else {
            int initialValue = Integer.parseInt(item.get("initial").toString(), 10);
            int maxValue = Integer.parseInt(item.get("max").toString(), 10);
            int minValue = Integer.parseInt(item.get("min").toString(), 10);
            SliderDialog
               .newInstance(
                  title,
                  (String)params.get("text"),
                  initialValue,
                  minValue,
                  maxValue,
                  item,
                  bundle
               )
               .show(fm, "slider_dialog");
            return true;
         }
      }

      if (iCancel == 1) {
         SelectionDialog
               .newInstance(
                  title,
                  "Please Confirm",
                  (String[])items.toArray(new String[items.size()]),
                  new ArrayList(Arrays.asList(choices)),
                  bundle
               )
               .show(fm, "selection_dialog");
      } else {
         iCancel = 0;
      }

      return iCancel != 0;
   }

   protected void sendPositiveResult(String message, String callbackId, Object value, Bundle bundle, ArrayList items) {
      Intent intent = buildResult(message, callbackId, value, bundle);
      // This overload attaches a list of items under "items". The overload below attaches a single
      // item under "item".
      intent.putExtra("items", items);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
   }
   
   protected void sendPositiveResult(String message, String callbackId, Object value, Bundle bundle, HashMap item) {
      Intent intent = buildResult(message, callbackId, value, bundle);
      intent.putExtra("item", item);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
   }

   protected void sendNegativeResult(String message, String callbackId) {
      // A negative result carries only the action and the callback category, with no value or
      // callbackId extra.
      Intent intent = new Intent(message).addCategory(callbackId);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
   }

   protected void registerDisconnectReceiver() {
      // The filter matches on the SERVER_DISCONNECT action. It lists EVENT_SERVER_MANAGER as its
      // category, so disconnect intents sent with that category are accepted.
      IntentFilter lbmFilter = new IntentFilter();
      lbmFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
      lbmFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, lbmFilter);
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
      super.onDismiss(dialog);
   }
}
