/*
 * Completes a switch of the player to another server. On success it sends the command carried in
 * cmdInfo to the current player, makes the target the current local server, disconnects the local
 * connection and stores -1 as selectedServer.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$16 extends SqueezeCmd.RequestCallback {
    private final ServerInfo toServer;
    final ServerManager serverManager;

    ServerManager$16(ServerManager manager, ServerInfo serverInfo) {
        this.serverManager = manager;
        this.toServer = serverInfo;
    }

    public boolean onFailure(Object result, Object cmdInfo) {
        // On failure the result is taken as the error text and broadcast as SERVER_SWITCH_ERROR.
        this.serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_SWITCH_ERROR").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("message", (String) result));
        return true;
    }

    public void onSuccess(Object result, Object cmdInfo) {
        this.serverManager._localSB.sendCurrentPlayerCmd(null, (Object[]) cmdInfo);
        ServerManager.setCurrentLocalServer(this.serverManager, this.toServer);
        this.serverManager._localSB.disconnect();
        this.serverManager._appPrefsEditor.putInt("selectedServer", -1);
        this.serverManager._appPrefsEditor.apply();
    }
}
