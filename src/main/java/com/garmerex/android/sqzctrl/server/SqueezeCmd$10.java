/*
 * Handles the reply to a song info request. It flattens the songinfo_loop entries into one map of
 * extra fields. If that map's id matches the owner's current track, it copies the fields onto the
 * track and notifies listeners with the stored player status. Failures are treated as handled and
 * report nothing.
 */
package com.garmerex.android.sqzctrl.server;

import java.util.HashMap;
import java.util.Map;

class SqueezeCmd$10 extends SqueezeCmd.RequestCallback {
   final SqueezeCmd owner;

   SqueezeCmd$10(SqueezeCmd cmd) {
      this.owner = cmd;
   }

   /**
    * Returns true so nothing further is reported for a failed request.
    */
   public boolean onFailure(Object result, Object error) {
      return true;
   }

   public void onSuccess(Object result, Object returnParam) {
      HashMap response = (HashMap)result;
      if(response != null && response.containsKey("songinfo_loop")) {
         Object[] songInfo = (Object[])response.get("songinfo_loop");
         HashMap extraInfo = new HashMap();
         int index = 0;

         // Each entry is tested against the keys in a fixed order, and only the first key it holds
         // is copied. An entry with none of them is skipped, and a later entry with the same key
         // overwrites an earlier one.
         for(int count = songInfo.length; index < count; ++index) {
            HashMap entry = (HashMap)songInfo[index];
            if(entry.get("id") != null) {
               extraInfo.put("id", entry.get("id"));
            } else if(entry.get("samplesize") != null) {
               extraInfo.put("samplesize", entry.get("samplesize"));
            } else if(entry.get("artist_id") != null) {
               extraInfo.put("artist_id", entry.get("artist_id"));
            } else if(entry.get("album_id") != null) {
               extraInfo.put("album_id", entry.get("album_id"));
            } else if(entry.get("genre_id") != null) {
               extraInfo.put("genre_id", entry.get("genre_id"));
            } else if(entry.get("tracknum") != null) {
               extraInfo.put("tracknum", entry.get("tracknum"));
            } else if(entry.get("year") != null) {
               extraInfo.put("year", entry.get("year"));
            } else if(entry.get("bitrate") != null) {
               extraInfo.put("bitrate", entry.get("bitrate"));
            } else if(entry.get("samplerate") != null) {
               extraInfo.put("samplerate", entry.get("samplerate"));
            }
         }

         // The ids are compared as strings, so a numeric 42 matches the text "42". A reply for a
         // track that is no longer current is dropped.
         if(this.owner._currentTrack != null && ((Map)this.owner._currentTrack.get("params")).get("track_id").toString().equals(extraInfo.get("id").toString())) {
            SqueezeCmd.copyTrackExtraInfo(this.owner._currentTrack, extraInfo);
            // Listeners are notified only if a player status has already been stored.
            if(this.owner._statusHolder[SqueezeCmd.TYPE_PLAYER_STATUS] != null) {
               this.owner.notifyListeners(SqueezeCmd.TYPE_PLAYER_STATUS, this.owner._currentPlayer, this.owner._statusHolder[SqueezeCmd.TYPE_PLAYER_STATUS]);
               return;
            }
         }
      }

   }
}
