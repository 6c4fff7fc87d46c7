/*
 * Unsubscribes several players from their alternate status channels in one comet batch. The client
 * is read under the owner's lock, and nothing is sent when there is none. An exception is logged
 * and then reported to the callback if one was given, otherwise to the owner's error function. The
 * callback's result is not checked.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

import android.util.Log;

class SqueezeCmd$15 implements Runnable {
   final SqueezeCmd owner;
   private final String[] playerIds;
   private final SqueezeCmd.RequestCallback callback;

   SqueezeCmd$15(SqueezeCmd cmd, SqueezeCmd.RequestCallback callback, String[] playerIds) {
      this.owner = cmd;
      this.callback = callback;
      this.playerIds = playerIds;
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

         client.batch(new SqueezeCmd$15$1(this, this.playerIds, client));
      } catch (Exception e) {
    	 Log.e("unsubscribePlayerStatus", "unsubscribe player error: ", e);
         if(this.callback != null) {
            this.callback.onFailure("unsubscribe player error: " + e.toString(), e);
         } else {
            this.owner.errorFunc("unsubscribe player error: " + e.toString());
         }
      }

   }
}
