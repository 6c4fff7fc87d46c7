/*
 * Sends one command to the server on the comet request channel and is run as a task. It reads the
 * owner's comet client under the owner's lock and returns silently when none exists. An album sort
 * change is sent in a batch together with a server status request. Any exception is logged and
 * offered to the callback, and the owner's error function is used only when there is no callback
 * or the callback returns false.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

import android.util.Log;

class SqueezeCmd$12 implements Runnable {
   final SqueezeCmd owner;
   private final Object[] params;
   private final String playerId;
   private final SqueezeCmd.RequestCallback callback;
   private final Object returnParam;

   SqueezeCmd$12(SqueezeCmd cmd, Object[] params, String playerId, Object returnParam, SqueezeCmd.RequestCallback callback) {
      this.owner = cmd;
      this.params = params;
      this.playerId = playerId;
      this.returnParam = returnParam;
      this.callback = callback;
   }

   public void run() {
	   try {
           BayeuxClient client;
           // The lock guards only the read of the client; publishing happens outside it, on the
           // local copy.
           synchronized(this.owner) {
              if(this.owner._cometClient == null) {
                 return;
              }
              client = this.owner._cometClient;
           } 
           if (this.params != null && this.params.length > 0 && "jivesetalbumsort".equals(this.params[0])) {
        	   // changing the album sort also re-requests the server status in the same batch
        	   client.batch(new SqueezeCmd$12$1(this, client, this.playerId, this.returnParam, this.callback, this.params));
           } else {
           client.getChannel("/slim/request").publish(this.owner.prepareRequest(this.playerId, this.returnParam, this.callback, this.params));
           }
        } catch (Exception e) {
           Log.e("sendCmd", "Error sending request:", e);
           // Here the return param, not the exception, is passed as the callback's second
           // argument.
           boolean handled = this.callback != null ? this.callback.onFailure(e.toString(), this.returnParam) : false;
           if(!handled) {
              owner.errorFunc("Error sending request: " + e.toString());
           }
        }
   }
}
