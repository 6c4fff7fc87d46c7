/*
 * Advances the estimated play position by one second per run and notifies listeners of the new
 * value. It acts only while both a player status and the position task exist.
 */
package com.garmerex.android.sqzctrl.server;

class SqueezeCmd$2 implements Runnable {
   final SqueezeCmd owner;

   SqueezeCmd$2(SqueezeCmd cmd) {
      this.owner = cmd;
   }

   public void run() {
      PlayerStatus status = this.owner.getCurrentPlayerStatus();
      if(status != null && this.owner._positionTask != null) {
         SqueezeCmd cmd = this.owner;
         cmd._approxPosition += 1000L;
         long duration = Math.round(status.duration * 1000.0D);
         // At or past the duration the ticker is cancelled. Past it, the position is clamped and
         // no notification is sent: a 200.4 s track gives 200400, so a tick to 201000 is clamped
         // to 200400.
         if(this.owner._approxPosition >= duration) {
            this.owner._positionTask.cancel(true);
            if(this.owner._approxPosition > duration) {
               this.owner._approxPosition = duration;
               return;
            }
         }

         this.owner.notifyListeners(SqueezeCmd.TYPE_POSITION, this.owner._currentPlayer, Long.valueOf(this.owner._approxPosition));
      }

   }
}
