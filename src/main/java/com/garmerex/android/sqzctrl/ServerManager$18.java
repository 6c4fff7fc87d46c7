/*
 * Handles a status reply for one player: a playing player whose mixer volume is zero or more is
 * added to _unmuteSet and sent mixer muting 1.
 */
package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.HashMap;

class ServerManager$18 extends SqueezeCmd.RequestCallback {
    final ServerManager serverManager;

    ServerManager$18(ServerManager manager) {
        this.serverManager = manager;
    }

    public boolean onFailure(Object obj, Object cmdInfo) {
        return false;
    }

    public void onSuccess(Object data, Object cmdInfo) {
        String playerId = (String) ((Object[]) cmdInfo)[0];
        SqueezeCmd connection = (SqueezeCmd) ((Object[]) cmdInfo)[1];
        if (playerId != null && connection != null && data != null) {
            HashMap<String, Object> status = (HashMap) data;
            // A negative volume skips the player; 0 is the fallback given to Utils.getInt, and it
            // passes the check.
            if ("play".equals(status.get("mode")) && Utils.getInt(status.get("mixer volume"), 0) >= 0) {
                serverManager._unmuteSet.add(playerId);
                connection.sendCmd(playerId, null, "mixer", "muting", Integer.valueOf(1));
            }
        }
    }
}
