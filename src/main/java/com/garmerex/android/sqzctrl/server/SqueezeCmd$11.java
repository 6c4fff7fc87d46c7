package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;
import org.eclipse.jetty.client.HttpClient;

import android.util.Log;

/**
 * Disconnects a comet client on its own thread, then clears its listeners and stops the http
 * client.
 */
class SqueezeCmd$11 extends Thread {
   final SqueezeCmd owner;
   private final BayeuxClient tempClient;
   private final HttpClient httpClient;

   SqueezeCmd$11(SqueezeCmd cmd, BayeuxClient client, HttpClient http) {
      this.owner = cmd;
      this.tempClient = client;
      this.httpClient = http;
   }

   public void run() {
      try {
         // fall back to an immediate disconnect if the timed one fails
         if(!this.tempClient.disconnect(1000L)) {
            this.tempClient.disconnect();
         }

         this.owner.clearCometListeners(this.tempClient);
         this.httpClient.stop();
      } catch (Exception e) {
         Log.e("Comet Disconnect", "disconnecting", e);
      }

      // A set _disconnectNotify suppresses the "disconnected" event once. It is always reset
      // afterwards.
      if(!this.owner._disconnectNotify) {
         this.owner.notifyListeners(SqueezeCmd.TYPE_CONNECT, "disconnected", "");
      }

      this.owner._disconnectNotify = false;
   }
}
