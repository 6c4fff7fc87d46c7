package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

class SqueezeCmd$16 implements Runnable {
   final SqueezeCmd owner;
   private final String playerId;

   SqueezeCmd$16(SqueezeCmd cmd, String playerId) {
      this.owner = cmd;
      this.playerId = playerId;
   }

   /**
    * There is no catch here, so an exception from batch propagates to whoever runs this task.
    */
   public void run() {
      BayeuxClient temp;
      synchronized(this.owner) {
         if(this.owner._cometClient == null) {
            return;
         }

         temp = this.owner._cometClient;
      }

      temp.batch(new SqueezeCmd$16$1(this, temp, this.playerId));
   }
}
