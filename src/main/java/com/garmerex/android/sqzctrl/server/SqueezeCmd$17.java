/*
 * Subscribes one player to its menu, player and display status channels in one batch. The client
 * is read under the owner's lock and skipped when null. Errors go only to the owner's error
 * function and are not logged.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

class SqueezeCmd$17 implements Runnable {
final SqueezeCmd owner;
private final String playerId;

SqueezeCmd$17(SqueezeCmd cmd, String playerId) {
   this.owner = cmd;
   this.playerId = playerId;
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

      client.batch(new SqueezeCmd$17$1(this, client, this.playerId));
   } catch (Exception e) {
      this.owner.errorFunc("subscribe player error: " + e.toString());
   }

}
}
