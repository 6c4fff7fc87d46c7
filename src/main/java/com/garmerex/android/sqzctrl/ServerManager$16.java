package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$16 extends SqueezeCmd.RequestCallback {
    private final ServerInfo toServer;
    final /* synthetic */ ServerManager this$0;

    ServerManager$16(ServerManager serverManager, ServerInfo serverInfo) {
        this.this$0 = serverManager;
        this.toServer = serverInfo;
    }

    /**
     * A failed switch is reported by broadcast with the failure object as its message.
     */
    public boolean onFailure(Object obj, Object cmdInfo) {
        this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_SWITCH_ERROR").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("message", (String) obj));
        return true;
    }

    /**
     * The command goes out on the old connection before the server switch and disconnect. The
     * saved selection is set to -1.
     */
    public void onSuccess(Object obj, Object cmdInfo) {
        this.this$0._localSB.sendCurrentPlayerCmd(null, (Object[]) cmdInfo);
        ServerManager.setCurrentLocalServer(this.this$0, this.toServer);
        this.this$0._localSB.disconnect();
        this.this$0._appPrefsEditor.putInt("selectedServer", -1);
        this.this$0._appPrefsEditor.apply();
    }
}
