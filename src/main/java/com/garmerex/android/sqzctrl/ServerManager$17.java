/*
 * Handles a status reply for one player: a player whose _mode is play is added to _resumeSet and
 * sent a pause command with argument 1.
 */
package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.HashMap;

class ServerManager$17 extends SqueezeCmd.RequestCallback {
    final ServerManager serverManager;

    ServerManager$17(ServerManager manager) {
        this.serverManager = manager;
    }

    public boolean onFailure(Object obj, Object cmdInfo) {
        return false;
    }

    public void onSuccess(Object data, Object cmdInfo) {
        // cmdInfo is a two-element array holding the player id and the connection to send the
        // command through.
        String playerId = (String) ((Object[]) cmdInfo)[0];
        SqueezeCmd connection = (SqueezeCmd) ((Object[]) cmdInfo)[1];
        if (playerId != null && connection != null && data != null && "play".equals(((HashMap) data).get("_mode"))) {
            serverManager._resumeSet.add(playerId);
            connection.sendCmd(playerId, null, "pause", Integer.valueOf(1));
        }
    }
}
