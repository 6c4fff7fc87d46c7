/*
 * Tears down the whole server session when run: it hides the notification, stops discovery, resets
 * manager state, disconnects both connections, announces SERVER_DISCONNECT and sets autoload back
 * to SET.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.util.Log;

class ServerManager$1 implements Runnable {
    final ServerManager serverManager;

    ServerManager$1(ServerManager manager) {
        this.serverManager = manager;
    }

    public void run() {
        serverManager._notificationProvider.hideNotification();
        serverManager.stopDiscovery();
        serverManager.reset();
        Log.d("ServerManager", "disconnecting");
        // Set before the two disconnect calls, so each disconnected event that results finds the
        // count already in place.
        serverManager._disconnectCalled = 2;
        serverManager._localSB.disconnect();
        serverManager._mySB.disconnect();
        serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_DISCONNECT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
        ServerManager.autoLoadState = ServerManager.AutoLoadState.SET;
    }
}
