package com.garmerex.android.sqzctrl;

import android.telephony.PhoneStateListener;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$13 extends PhoneStateListener {
    final /* synthetic */ ServerManager this$0;

    ServerManager$13(ServerManager serverManager) {
        this.this$0 = serverManager;
    }

    /**
     * Call states: 0 idle, 1 ringing, 2 off hook. On idle, undo whatever the call started; on
     * ringing or off hook, pause or mute.
     */
    public void onCallStateChanged(int state, String incomingNumber) {
        boolean muteOnCall = ServerManager._appPrefs.getBoolean("muteOnPhoneCall", false);
        // A positive phoneCallAffectType acts on all players instead of only the current one.
        boolean strongMultiplePlayers = ServerManager._appPrefs.getInt("phoneCallAffectType", 0) > 0;
        SqueezeCmd sqzCmd;
        switch (state) {
            case 0:
                if (strongMultiplePlayers) {
                    if (this.this$0._wasPlaying) {
                        this.this$0.resumeAllPlayers();
                    }
                    if (this.this$0._wasMuted) {
                        this.this$0.unmuteAllPlayers();
                    }
                    this.this$0._wasMuted = false;
                    this.this$0._wasPlaying = false;
                } else if (this.this$0._currentSB != null && this.this$0._currentSB.isConnected()) {
                    sqzCmd = this.this$0._currentSB;
                    if (this.this$0._wasPlaying) {
                        sqzCmd.play(null);
                    }
                    if (this.this$0._wasMuted) {
                        this.this$0._currentSB.setMuting(false, null);
                    }
                    this.this$0._wasMuted = false;
                    this.this$0._wasPlaying = false;
                }
                break;
            case 1:
            case 2:
                // In all-players mode the flags are set without checking player state; the
                // per-player sets decide what is restored.
                if (strongMultiplePlayers) {
                    if (muteOnCall) {
                        this.this$0._wasMuted = true;
                        this.this$0.muteAllPlayers();
                        break;
                    } else {
                        this.this$0._wasPlaying = true;
                        this.this$0.pauseAllPlayers();
                        break;
                    }
                } else if (this.this$0._currentSB != null && this.this$0._currentSB.isConnected()) {
                    if (!muteOnCall) {
                        sqzCmd = this.this$0._currentSB;
                        // The _wasPlaying check keeps ringing followed by off hook from pausing
                        // twice. It also only pauses a player that was actually playing.
                        if (sqzCmd.isPlaying() && !this.this$0._wasPlaying) {
                            this.this$0._wasPlaying = true;
                            sqzCmd.forcePause(null);
                            break;
                        }
                    } else if (!this.this$0._currentSB.isMuting() && !this.this$0._wasMuted) {
                        this.this$0._wasMuted = true;
                        this.this$0._currentSB.setMuting(true, null);
                        break;
                    }
                }
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
