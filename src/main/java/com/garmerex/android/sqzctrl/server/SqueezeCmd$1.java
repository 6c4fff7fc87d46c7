/*
 * Handles the reply to a player status request. It wraps the reply map in a PlayerStatus, stores
 * it in the owner's status holder, tracks the current track and the playlist flag, and starts or
 * stops the position ticker. When the track id changes, it asks the owner for extra track info and
 * holds back the listener notification. Otherwise it carries the earlier extra info forward and
 * notifies listeners at once.
 */
package com.garmerex.android.sqzctrl.server;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class SqueezeCmd$1 extends SqueezeCmd.RequestCallback {
   final SqueezeCmd owner;

   SqueezeCmd$1(SqueezeCmd cmd) {
      this.owner = cmd;
   }

   /**
    * Reports the failure through the owner's error function and returns true, so the failure
    * counts as handled.
    */
   public boolean onFailure(Object result, Object error) {
      this.owner.errorFunc("Error updating player status: " + result.toString());
      return true;
   }

   public void onSuccess(Object result, Object returnParam) {
      if(result != null) {
         boolean notify = true;
         Map statusMap = (Map)result;
         PlayerStatus status = new PlayerStatus(statusMap);
         this.owner._statusHolder[SqueezeCmd.TYPE_PLAYER_STATUS] = status;
         // A playlist counts only when the server reports tracks and the item loop holds at least
         // one entry. The first entry is taken as the current track.
         if(status.playlistTracks > 0L && status.itemLoop.length > 0) {
            this.owner._hasPlaylist = true;
            Map previousTrack = this.owner._currentTrack;
            this.owner._currentTrack = (Map)status.itemLoop[0];
            if(this.owner._currentTrack != null && this.owner._currentTrack.containsKey("params")) {
               Map previousParams;
               if(previousTrack != null) {
                  previousParams = (Map)previousTrack.get("params");
               } else {
                  previousParams = null;
               }

               // A new track is one with no earlier track, no earlier params or a different
               // track_id. The same id keeps the extra info that was fetched before.
               if(previousTrack == null || previousParams == null || !((Map)this.owner._currentTrack.get("params")).get("track_id").equals(previousParams.get("track_id"))) {
                  // new track: listeners are notified once the extra info arrives
                  this.owner.getCurrentTrackExtraInfo();
                  notify = false;
               } else {
                  SqueezeCmd.copyTrackExtraInfo(this.owner._currentTrack, previousTrack);
               }
            }

            if(status.duration >= 0.0D && status.mode.equals("play")) {
               // Seconds become rounded milliseconds, e.g. time 12.3456 gives 12346.
               this.owner._approxPosition = Math.round(status.time * 1000.0D);
               // Any earlier ticker is cancelled before the new one is scheduled, so only one
               // runs. The new one fires at once and then every 1000 ms.
               if(this.owner._positionTask != null) {
                  this.owner._positionTask.cancel(true);
               }

               this.owner._positionTask = this.owner._positionTimer.scheduleAtFixedRate(this.owner._notifyPositionChange, 0L, 1000L, TimeUnit.MILLISECONDS);
            }
         } else {
            // With no playlist, the ticker is stopped and the position, track and playlist flag
            // are reset.
            if(this.owner._positionTask != null) {
               this.owner._positionTask.cancel(true);
            }

            this.owner._positionTask = null;
            this.owner._hasPlaylist = false;
            this.owner._approxPosition = 0L;
            this.owner._currentTrack = null;
         }

         if(notify) {
            this.owner.notifyListeners(SqueezeCmd.TYPE_PLAYER_STATUS, this.owner._currentPlayer, status);
            return;
         }
      }

   }
}
