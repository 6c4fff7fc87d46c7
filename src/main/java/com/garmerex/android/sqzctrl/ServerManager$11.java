package com.garmerex.android.sqzctrl;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$11 implements SqueezeCmd.MessageListener {
    final /* synthetic */ ServerManager this$0;

    ServerManager$11(ServerManager serverManager) {
        this.this$0 = serverManager;
    }

    public void notify(int type, String playerId, Object obj, SqueezeCmd sb) {
        // Only progress for the current player is used. A null player id is ignored.
        if (this.this$0._currentSB != null && playerId != null && playerId.equals(this.this$0._currentSB.getCurrentPlayerId())) {
            // Milliseconds to seconds, e.g. 90500 becomes 90.5. Clamped so progress never passes
            // the duration.
            ServerManager._dashInfo.progress = ((Number) obj).doubleValue() / 1000.0d;
            if (ServerManager._dashInfo.progress > ServerManager._dashInfo.duration) {
                ServerManager._dashInfo.progress = ServerManager._dashInfo.duration;
            }
            this.this$0._notificationProvider.notifyChanged();
        }
    }
}
