/*
 * Handles status events for the current connection's player and fans them out as local broadcasts
 * and as remote-control, notification and widget refreshes. Type 1 carries a PlayerStatus whose
 * track info may mark a new track or a player change. Other types carry a DisplayStatus, whose
 * brief messages are shown when a client is bound. The play mode from either kind updates the
 * shared playing flag and decides whether the phone call listener is registered. Events for any
 * other player are ignored.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garmerex.android.sqzctrl.server.DisplayStatus;
import com.garmerex.android.sqzctrl.server.PlayerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$12 implements SqueezeCmd.MessageListener {
    final ServerManager serverManager;

    ServerManager$12(ServerManager manager) {
        this.serverManager = manager;
    }

    public void notify(int type, String playerId, Object data, SqueezeCmd sb) {
        // Stays true only when the reported play mode flips the stored playing flag.
        boolean playStatus_changed = true;
        if (serverManager._currentSB != null && playerId.equals(serverManager._currentSB.getCurrentPlayerId())) {
            String playMode;
            boolean playerChanged;
            Intent bIntent;
            boolean newTrack;
            if (type == 1) {
                PlayerStatus ps = (PlayerStatus) data;
                playMode = ps.mode;
                bIntent = new Intent("com.garmerex.android.sqzctrl.PLAYER_STATUS").putExtra("canSeek", ps.canSeek).putExtra("playlistRepeat", ps.playlistRepeat).putExtra("playlistShuffle", ps.playlistShuffle).putExtra("sleep", ps.sleep).putExtra("duration", ps.duration).putExtra("power", ps.power);
                // When the player is not connected, no track or player change is reported, though
                // the status extras are still broadcast.
                if (ps.playerConnected) {
                    newTrack = ServerManager.processTrackInfo(ps, serverManager._currentSB.getCurrentTrack(), serverManager._currentSB.getUrl());
                    // A player id that differs from the stored one, or the first one seen, becomes
                    // current and is announced with PLAYER_CHANGED.
                    if (serverManager._currPlayerId != null && playerId.equals(serverManager._currPlayerId)) {
                        playerChanged = false;
                    } else {
                        serverManager._currPlayerId = playerId;
                        serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PLAYER_CHANGED").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("playerId", serverManager._currPlayerId));
                        playerChanged = true;
                    }
                } else {
                    playerChanged = false;
                    newTrack = false;
                }
            } else {
                bIntent = new Intent("com.garmerex.android.sqzctrl.DISPLAY_STATUS");
                if (((DisplayStatus) data).display != null) {
                    DisplayStatus ds = (DisplayStatus) data;
                    playMode = ds.display.playMode;
                    // The type is rewritten to none before handling, and this rewrite also happens
                    // when no client is bound and nothing is shown.
                    if (ds.type != null && ds.type.equals("showbriefly")) {
                        ds.type = "none";
                        if (serverManager._isBound) {
                            ServerManager.handleDisplayStatus(serverManager.getApplicationContext(), ds, serverManager._tabletMode, serverManager._currentSB.getUrl());
                        }
                    }
                } else {
                    playMode = null;
                }
                playerChanged = false;
                newTrack = false;
            }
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
                // With pausing on calls enabled, the listener is kept while playing or in the
                // multi-player mode. It is dropped only when neither holds and no call-time pause
                // is pending, so the pause the listener itself caused does not unregister it
                // before the call ends and playback can resume.
                if (ServerManager._appPrefs.getBoolean("pauseOnPhoneCall", false)) {
                    phone = (TelephonyManager) serverManager.getSystemService(Context.TELEPHONY_SERVICE);
                    if (phone != null) {
                        if (isPlaying || ServerManager._appPrefs.getInt("phoneCallAffectType", 0) > 0) {
                            phone.listen(serverManager.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        } else if (!serverManager._wasPlaying) {
                            phone.listen(serverManager.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        }
                    }
                } else {
                    // With the option off, the listener is always removed.
                    phone = (TelephonyManager) serverManager.getSystemService(Context.TELEPHONY_SERVICE);
                    if (phone != null) {
                        phone.listen(serverManager.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                }
            } else {
                playStatus_changed = false;
            }
            bIntent.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("playerId", playerId);
            // An unknown player still gets an empty player name extra.
            ServerManager.PlayerInfo pi = serverManager.getPlayerInfo(playerId);
            if (pi != null) {
                bIntent.putExtra("playerName", pi.name);
            } else {
                bIntent.putExtra("playerName", "");
            }
            serverManager._bManager.sendBroadcast(bIntent);
            // A player change routes the refresh through the remote background setup; otherwise
            // only a new track or a play-state flip refreshes the remote, notification and widget.
            if (playerChanged) {
                serverManager.setRemotePlayerBackground(serverManager._currPlayerId, newTrack, playStatus_changed);
            } else if (newTrack) {
                serverManager._remoteHelper.updateRemote(playStatus_changed);
                serverManager._notificationProvider.notifyChanged();
                WidgetProvider.notifyChange(serverManager, ServerManager._dashInfo);
            }
        }
    }
}
