/*
 * Records a confirmed account registration and sets _mySBRegStatFlags to 2, so a mustRegister
 * reply no longer prompts. It then passes each server's last status to its status listener through
 * put, so that status is handled again.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmerex.android.sqzctrl.server.ServerStatus;

class ServerManager$7 extends BroadcastReceiver
{
  final ServerManager serverManager;

  ServerManager$7(ServerManager manager)
  {
    this.serverManager = manager;
  }

  public void onReceive(Context context, Intent intent)
  {
    serverManager._appPrefsEditor.putBoolean("isMySBRegistered", true);
    serverManager._appPrefsEditor.apply();
    serverManager._mySBRegStatFlags = 2;
    ServerStatus si = serverManager._mySB.getServerStatus();
    if (si != null) {
      if (serverManager._mySBServerStatusListener != null)
        serverManager._mySBServerStatusListener.put("", si);
    }
    // The local status is passed on only while the local connection is up. A null status or
    // listener skips either handoff.
    if (serverManager._localSB.isConnected()) {
      if (serverManager._localSBServerStatusListener != null) {
        ServerStatus lsi = serverManager._localSB.getServerStatus();
        if (lsi != null)
          serverManager._localSBServerStatusListener.put("", lsi);
      }
    }
  }
}
