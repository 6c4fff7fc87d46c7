package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.garmerex.android.sqzctrl.server.DisplayStatus;
import com.garmerex.android.sqzctrl.server.PlayerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$12 implements SqueezeCmd.MessageListener {
    final /* synthetic */ ServerManager this$0;

    ServerManager$12(ServerManager serverManager) {
        this.this$0 = serverManager;
    }

    /**
     * type 1 carries a PlayerStatus; any other type carries a DisplayStatus.
     */
    public void notify(int type, String playerId, Object obj, SqueezeCmd sb) {
        boolean playStatus_changed = true;
        if (this.this$0._currentSB != null && playerId.equals(this.this$0._currentSB.getCurrentPlayerId())) {
            String playMode;
            boolean playerChanged;
            Intent bIntent;
            boolean newTrack;
            if (type == 1) {
                PlayerStatus ps = (PlayerStatus) obj;
                playMode = ps.mode;
                bIntent = new Intent("com.garmerex.android.sqzctrl.PLAYER_STATUS").putExtra("canSeek", ps.canSeek).putExtra("playlistRepeat", ps.playlistRepeat).putExtra("playlistShuffle", ps.playlistShuffle).putExtra("sleep", ps.sleep).putExtra("duration", ps.duration).putExtra("power", ps.power);
                // Track info and player-change detection run only when the player reports itself
                // connected.
                if (ps.playerConnected) {
                    newTrack = ServerManager.processTrackInfo(ps, this.this$0._currentSB.getCurrentTrack(), this.this$0._currentSB.getUrl());
                    // The first status for a new player id records it and broadcasts
                    // PLAYER_CHANGED.
                    if (this.this$0._currPlayerId != null && playerId.equals(this.this$0._currPlayerId)) {
                        playerChanged = false;
                    } else {
                        ServerManager serverManager = this.this$0;
                        serverManager._currPlayerId = playerId;
                        this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PLAYER_CHANGED").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("playerId", this.this$0._currPlayerId));
                        playerChanged = true;
                    }
                } else {
                    playerChanged = false;
                    newTrack = false;
                }
            } else {
                bIntent = new Intent("com.garmerex.android.sqzctrl.DISPLAY_STATUS");
                if (((DisplayStatus) obj).display != null) {
                    DisplayStatus ds = (DisplayStatus) obj;
                    playMode = ds.display.playMode;
                    // A "showbriefly" display is marked "none" and shown only while a client is
                    // bound.
                    if (ds.type != null && ds.type.equals("showbriefly")) {
                        ds.type = "none";
                        if (this.this$0._isBound) {
                            ServerManager.handleDisplayStatus(this.this$0.getApplicationContext(), ds, this.this$0._tabletMode, this.this$0._currentSB.getUrl());
                        }
                    }
                } else {
                    playMode = null;
                }
                playerChanged = false;
                newTrack = false;
            }
            // With no play mode, the play state is treated as unchanged.
            if (playMode != null) {
                boolean isPlaying = "play".equals(playMode);
                // a change of play state also forces the remote to refresh
                if (ServerManager._dashInfo.isPlaying != isPlaying) {
                    newTrack = true;
                } else {
                    playStatus_changed = false;
                }
                ServerManager._dashInfo.isPlaying = isPlaying;
                bIntent.putExtra("mode", playMode);
                TelephonyManager phone;
                // 32 is PhoneStateListener.LISTEN_CALL_STATE and 0 is LISTEN_NONE.
                if (ServerManager._appPrefs.getBoolean("pauseOnPhoneCall", false)) {
                    phone = (TelephonyManager) this.this$0.getSystemService("phone");
                    if (phone != null) {
                        // Keep listening while playing or in all-players mode. Stop only if no
                        // call pause is pending, so the resume on hang-up still fires.
                        if (isPlaying || ServerManager._appPrefs.getInt("phoneCallAffectType", 0) > 0) {
                            phone.listen(this.this$0.phoneStateListener, 32);
                        } else if (!this.this$0._wasPlaying) {
                            phone.listen(this.this$0.phoneStateListener, 0);
                        }
                    }
                } else {
                    // With the preference off, call listening is always removed.
                    phone = (TelephonyManager) this.this$0.getSystemService("phone");
                    if (phone != null) {
                        phone.listen(this.this$0.phoneStateListener, 0);
                    }
                }
            } else {
                playStatus_changed = false;
            }
            bIntent.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("playerId", playerId);
            ServerManager.PlayerInfo pi = this.this$0.getPlayerInfo(playerId);
            if (pi != null) {
                bIntent.putExtra("playerName", pi.name);
            } else {
                // Unknown players get an empty name rather than no extra.
                bIntent.putExtra("playerName", "");
            }
            this.this$0._bManager.sendBroadcast(bIntent);
            // A player change goes through the background refresh. Otherwise only a new track or
            // play-state change refreshes the remote, notification and widget.
            if (playerChanged) {
                this.this$0.setRemotePlayerBackground(this.this$0._currPlayerId, newTrack, playStatus_changed);
            } else if (newTrack) {
                this.this$0._remoteHelper.updateRemote(playStatus_changed);
                this.this$0._notificationProvider.notifyChanged();
                WidgetProvider.notifyChange(this.this$0, ServerManager._dashInfo);
            }
        }
    }
}
