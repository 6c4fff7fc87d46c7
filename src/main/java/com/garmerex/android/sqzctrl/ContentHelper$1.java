/*
 * Receives the server reply to the list query sent by getItemExtraInfo and wraps the matching
 * result loop in an ExtraData for that request's callback. The list type given at construction
 * picks the loop key, the id key, the fields to read and how to read them. A failed request hands
 * the callback null, so the caller hears back either way.
 */
package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.Map;

// Builds the ExtraData for getItemExtraInfo from the server reply
class ContentHelper$1 extends SqueezeCmd.RequestCallback {
   private final ContentFragment.ListTypes listType;
   private final ContentHelper.GetItemExtraInfoCallback callback;

   ContentHelper$1(ContentFragment.ListTypes listType, ContentHelper.GetItemExtraInfoCallback callback) {
       this.listType = listType;
       this.callback = callback;
   }

   @Override
   public boolean onFailure(Object result, Object token) {
       callback.handleItemExtraInfo(null);
       return false;
   }

   @Override
   public void onSuccess(Object result, Object token) {
       Map resultMap = (Map) result;
       ContentHelper.ExtraData extraData;
       switch (listType) {
       case ALBUM:
           extraData = new ContentHelper.ExtraData((Object[]) resultMap.get("albums_loop"), "album_id", new String[] {"year"}, ContentHelper.ExtraDataTypes.LONG, listType);
           break;
           
       case PLAYLIST_TRACK:
           extraData = new ContentHelper.ExtraData((Object[]) resultMap.get("playlisttracks_loop"), "track_id", new String[] {"trackartist", "artist"}, ContentHelper.ExtraDataTypes.STRING, listType);
           break;
           
       // Any other type reads titles_loop, matching the titles query that getItemExtraInfo sends
       // for TRACK lists.
       default: //TRACK
           extraData = new ContentHelper.ExtraData((Object[]) resultMap.get("titles_loop"), "track_id", new String[] {"trackartist", "artist"}, ContentHelper.ExtraDataTypes.STRING, listType);
       }
       
       callback.handleItemExtraInfo(extraData);
   }

}
