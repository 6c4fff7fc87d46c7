package com.garmerex.android.sqzctrl;

import android.content.Intent;
import android.util.Log;

class ServerManager$1 implements Runnable {
    final /* synthetic */ ServerManager this$0;

    ServerManager$1(ServerManager serverManager2) {
        this.this$0 = serverManager2;
    }

    public void run() {
        this.this$0._notificationProvider.hideNotification();
        this.this$0.stopDiscovery();
        this.this$0.reset();
        Log.d("ServerManager", "disconnecting");
        // Set to 2 because both connections are disconnected below; each "disconnected" event
        // counts one down, and the service can exit only at zero.
        this.this$0._disconnectCalled = 2;
        this.this$0._localSB.disconnect();
        this.this$0._mySB.disconnect();
        this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_DISCONNECT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
        ServerManager.autoLoadState = ServerManager.AutoLoadState.SET;
    }
}
