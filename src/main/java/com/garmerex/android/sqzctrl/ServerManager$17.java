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

    /**
     * cmdInfo holds a player id and its connection. Only players found playing are recorded and
     * paused, so only they are resumed later.
     */
    public void onSuccess(Object data, Object cmdInfo) {
        String _playerId = (String) ((Object[]) cmdInfo)[0];
        SqueezeCmd _lSB = (SqueezeCmd) ((Object[]) cmdInfo)[1];
        if (_playerId != null && _lSB != null && data != null && "play".equals(((HashMap) data).get("_mode"))) {
            serverManager._resumeSet.add(_playerId);
            _lSB.sendCmd(_playerId, null, "pause", Integer.valueOf(1));
        }
    }
}
