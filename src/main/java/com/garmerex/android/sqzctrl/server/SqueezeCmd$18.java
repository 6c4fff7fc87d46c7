package com.garmerex.android.sqzctrl.server;

class SqueezeCmd$18 implements Runnable {
   final SqueezeCmd subscribeCmd;

   SqueezeCmd$18(SqueezeCmd cmd) {
      this.subscribeCmd = cmd;
   }

   /**
    * The response listener is added at most once, guarded by _subscribed under the owner lock. The
    * serverstatus subscription is sent on every run.
    */
   public void run() {
      synchronized(this.subscribeCmd) {
         if(!this.subscribeCmd._subscribed) {
            this.subscribeCmd._cometClient.getChannel("/" + this.subscribeCmd._clientId + "/**").addListener(this.subscribeCmd.responseListener);
         }

         this.subscribeCmd._subscribed = true;
      }

      this.subscribeCmd._cometClient.getChannel("/slim/subscribe").publish(this.subscribeCmd
         .buildCmdRequest("/slim/serverstatus", "", "serverstatus",
         Integer.valueOf(0), Integer.valueOf(50), "prefs:jivealbumsort",
         "subscribe:60"));
   }
}
