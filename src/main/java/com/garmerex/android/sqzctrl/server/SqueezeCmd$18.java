/*
 * Sets up server status delivery. Under the owner's lock it adds the response listener to the
 * client-id wildcard channel, then it subscribes to server status with subscribe:60.
 */
package com.garmerex.android.sqzctrl.server;

class SqueezeCmd$18 implements Runnable {
   final SqueezeCmd owner;

   SqueezeCmd$18(SqueezeCmd cmd) {
      this.owner = cmd;
   }

   public void run() {
      synchronized(this.owner) {
         if(!this.owner._subscribed) {
            // The subscribed flag keeps a second listener from being added if this runs again.
            this.owner._cometClient.getChannel("/" + this.owner._clientId + "/**").addListener(this.owner.responseListener);
         }

         this.owner._subscribed = true;
      }

      // The subscription is sent on every run, even when the listener was already added.
      this.owner._cometClient.getChannel("/slim/subscribe").publish(this.owner
         .buildCmdRequest("/slim/serverstatus", "", "serverstatus",
         Integer.valueOf(0), Integer.valueOf(50), "prefs:jivealbumsort",
         "subscribe:60"));
   }
}
