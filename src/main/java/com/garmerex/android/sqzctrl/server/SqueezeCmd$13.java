/*
 * Sends a list of prepared commands to the server in one comet batch. The owner's client is read
 * under its lock, and nothing is sent when it is null. On error, the exception is logged and given
 * to the callback, and it reaches the error function only if the callback does not handle it.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

import android.util.Log;

import java.util.List;

class SqueezeCmd$13 implements Runnable {
final SqueezeCmd owner;
private final List cmds;
private final SqueezeCmd.RequestCallback callback;

SqueezeCmd$13(SqueezeCmd cmd, SqueezeCmd.RequestCallback cb, List cmds) {
   this.owner = cmd;
   this.callback = cb;
   this.cmds = cmds;
}

public void run() {
   try {
      BayeuxClient client;
      synchronized(this.owner) {
         if(this.owner._cometClient == null) {
            return;
         }

         client = this.owner._cometClient;
      }

      client.batch(new SqueezeCmd$13$1(this, this.cmds, client));
   } catch (Exception e) {
      Log.e("sendCmd", "Error sending request:", e);
      // The exception itself is passed as the callback's second argument.
      boolean handled = this.callback != null ? this.callback.onFailure(e.toString(), e) : false;
      if(!handled) {
         owner.errorFunc("Error sending request: " + e.toString());
      }
   }

}
}
