/*
 * Unsubscribes one player from its menu, player and display status channels as a single batch,
 * when a comet client exists. There is no try block, so any exception from the batch leaves run.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

class SqueezeCmd$16 implements Runnable {
   final SqueezeCmd owner;
   private final String playerId;

   SqueezeCmd$16(SqueezeCmd cmd, String playerId) {
      this.owner = cmd;
      this.playerId = playerId;
   }

   public void run() {
      BayeuxClient client;
      synchronized(this.owner) {
         if(this.owner._cometClient == null) {
            return;
         }

         client = this.owner._cometClient;
      }

      client.batch(new SqueezeCmd$16$1(this, client, this.playerId));
   }
}
