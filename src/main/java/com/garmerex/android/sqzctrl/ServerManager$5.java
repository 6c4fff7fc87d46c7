/*
 * Answers two broadcasts. SEND_STATUS calls refreshListener on the current server, and
 * UPDATE_EXTERNAL_REMOTE asks the remote helper to update. The type extra picks the target:
 * PLAYER_STATUS maps to node 1 and the player status listener, and anything else, including a
 * missing extra, maps to node 3 and the display listener.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServerManager$5 extends BroadcastReceiver
{
  final ServerManager serverManager;

  ServerManager$5(ServerManager manager)
  {
    this.serverManager = manager;
  }

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.garmerex.android.sqzctrl.SEND_STATUS".equals(action)) {
      // Nothing happens when disconnected or with no current server, and a server type other than
      // the two handled ones is ignored.
      if (serverManager.isConnected())
        if (serverManager._currentSB != null) {
          String type = intent.getStringExtra("type");
          // Which listener pair is used depends on whether the current server is the local one or
          // _mySB.
          switch (serverManager._currentSB.getType())
          {
            case ServerManager.LOCAL_SERVER:
              if ("com.garmerex.android.sqzctrl.PLAYER_STATUS".equals(type))
                serverManager._currentSB.refreshListener(1, serverManager._localSBPlayerStatusListener);
              else {
                serverManager._currentSB.refreshListener(3, serverManager._localSBDisplayStatusListener);
              }
              break;
            case ServerManager.MYSB_SERVER:
              if ("com.garmerex.android.sqzctrl.PLAYER_STATUS".equals(type))
                serverManager._currentSB.refreshListener(1, serverManager._mySBPlayerStatusListener);
              else
                serverManager._currentSB.refreshListener(3, serverManager._mySBDisplayStatusListener);
              break;
            default:
              break;
            }
        }
    } else if ("com.garmerex.android.sqzctrl.UPDATE_EXTERNAL_REMOTE".equals(action))
      serverManager._remoteHelper.updateRemote(true);
  }
}
