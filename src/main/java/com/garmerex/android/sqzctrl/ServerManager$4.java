/*
 * Stops the service when a broadcast arrives while no client is bound and no server is connected,
 * broadcasting EXIT first; otherwise the broadcast is ignored.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServerManager$4 extends BroadcastReceiver {
  final ServerManager serverManager;

  ServerManager$4(ServerManager manager) {
    this.serverManager = manager;
  }

  public void onReceive(Context context, Intent intent)
  {
    if ((!serverManager._isBound) && (!serverManager.isConnected())) {
      serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.EXIT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
      serverManager.stopSelf();
    }
  }
}
