/*
 * Updates the dashboard playback position from progress events, and only for the current
 * connection's current player.
 */
package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$11 implements SqueezeCmd.MessageListener {
    final ServerManager serverManager;

    ServerManager$11(ServerManager manager) {
        this.serverManager = manager;
    }

    public void notify(int type, String playerId, Object data, SqueezeCmd sb) {
        if (serverManager._currentSB != null && playerId != null && playerId.equals(serverManager._currentSB.getCurrentPlayerId())) {
            // The value is divided by 1000 and clamped to the duration: 95500 becomes 95.5, or 90
            // if the duration is 90.
            ServerManager._dashInfo.progress = ((Number) data).doubleValue() / 1000.0d;
            if (ServerManager._dashInfo.progress > ServerManager._dashInfo.duration) {
                ServerManager._dashInfo.progress = ServerManager._dashInfo.duration;
            }
            serverManager._notificationProvider.notifyChanged();
        }
    }
}
