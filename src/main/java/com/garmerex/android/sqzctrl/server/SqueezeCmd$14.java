/*
 * Subscribes several players to alternate status updates in one comet batch, using the offset and
 * length of the status window to request. It reads the owner's client under the lock and does
 * nothing when there is none. On failure it logs the error, then reports it either to the
 * callback, if one is given, or to the owner's error function, never both. The callback's return
 * value is ignored.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

import android.util.Log;

class SqueezeCmd$14 implements Runnable {
   final SqueezeCmd owner;
   private final String[] playerIds;
   private final SqueezeCmd.RequestCallback callback;
   private final int offset;
   private final int length;

   /**
    * iOffset and iLength are passed unchanged into every player's status request.
    */
   SqueezeCmd$14(SqueezeCmd cmd, SqueezeCmd.RequestCallback callback, String[] playerIds, int iOffset, int iLength) {
      this.owner = cmd;
      this.callback = callback;
      this.playerIds = playerIds;
      this.offset = iOffset;
      this.length = iLength;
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

         client.batch(new SqueezeCmd$14$1(this, this.playerIds, client, this.offset, this.length));
      } catch (Exception e) {
    	 Log.e("subscribePlayerStatus", "subscribe player error: ", e);
         if(this.callback != null) {
            this.callback.onFailure("subscribe player error: " + e.toString(), e);
         } else {
            this.owner.errorFunc("subscribe player error: " + e.toString());
         }
      }

   }
}
