/*
 * Pauses or mutes playback while a phone call rings or is active, and undoes it when the phone
 * goes idle. It uses the TelephonyManager call states 0 for idle, 1 for ringing and 2 for
 * off-hook. A phoneCallAffectType above zero applies the action to all players; otherwise it
 * applies only to the current connection. The _wasPlaying and _wasMuted flags remember what was
 * changed, so the idle state restores just that.
 */
package com.garmerex.android.sqzctrl;

import android.telephony.PhoneStateListener;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$13 extends PhoneStateListener {
    final ServerManager serverManager;

    ServerManager$13(ServerManager manager) {
        this.serverManager = manager;
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        boolean muteOnCall = ServerManager._appPrefs.getBoolean("muteOnPhoneCall", false);
        boolean strongMultiplePlayers = ServerManager._appPrefs.getInt("phoneCallAffectType", 0) > 0;
        SqueezeCmd sqzCmd;
        switch (state) {
            case 0:
                if (strongMultiplePlayers) {
                    if (serverManager._wasPlaying) {
                        serverManager.resumeAllPlayers();
                    }
                    if (serverManager._wasMuted) {
                        serverManager.unmuteAllPlayers();
                    }
                    serverManager._wasMuted = false;
                    serverManager._wasPlaying = false;
                } else if (serverManager._currentSB != null && serverManager._currentSB.isConnected()) {
                    sqzCmd = serverManager._currentSB;
                    if (serverManager._wasPlaying) {
                        sqzCmd.play(null);
                    }
                    if (serverManager._wasMuted) {
                        serverManager._currentSB.setMuting(false, null);
                    }
                    serverManager._wasMuted = false;
                    serverManager._wasPlaying = false;
                }
                break;
            case 1:
            case 2:
                // All-player mode sets its flag and acts on every ringing or off-hook event,
                // muting when muteOnCall is set and pausing otherwise.
                if (strongMultiplePlayers) {
                    if (muteOnCall) {
                        serverManager._wasMuted = true;
                        serverManager.muteAllPlayers();
                        break;
                    } else {
                        serverManager._wasPlaying = true;
                        serverManager.pauseAllPlayers();
                        break;
                    }
                } else if (serverManager._currentSB != null && serverManager._currentSB.isConnected()) {
                    if (!muteOnCall) {
                        sqzCmd = serverManager._currentSB;
                        // The flag checks stop ringing followed by off-hook from acting twice. A
                        // player that was not playing, or was already muted, is left alone, so
                        // idle does not resume or unmute it.
                        if (sqzCmd.isPlaying() && !serverManager._wasPlaying) {
                            serverManager._wasPlaying = true;
                            sqzCmd.forcePause(null);
                            break;
                        }
                    } else if (!serverManager._currentSB.isMuting() && !serverManager._wasMuted) {
                        serverManager._wasMuted = true;
                        serverManager._currentSB.setMuting(true, null);
                        break;
                    }
                }
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
