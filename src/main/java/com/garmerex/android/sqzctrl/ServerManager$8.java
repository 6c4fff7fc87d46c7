/*
 * Maps remote-control broadcasts to actions on the current server: volume steps, rewind, play
 * (sent as pause), forward, close, and widget refresh. Each transport command runs only when a
 * current server exists and is connected; otherwise the broadcast is dropped without notice.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServerManager$8 extends BroadcastReceiver
{
  final ServerManager serverManager;

  ServerManager$8(ServerManager manager)
  {
    this.serverManager = manager;
  }

  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.garmerex.android.sqzctrl.REMOTE_VOLDN".equals(action)) {
      // The step comes from the volumeStep preference, or 2 if it is unset.
      if ((serverManager._currentSB != null) && 
        (serverManager._currentSB.isConnected()))
        serverManager._currentSB.volumeDown(ServerManager._appPrefs.getInt("volumeStep", 2), null);
    }
    else if ("com.garmerex.android.sqzctrl.REMOTE_VOLUP".equals(action)) {
      if ((serverManager._currentSB != null) && 
        (serverManager._currentSB.isConnected()))
        serverManager._currentSB.volumeUp(ServerManager._appPrefs.getInt("volumeStep", 2), null);
    }
    else if ("com.garmerex.android.sqzctrl.REMOTE_REW".equals(action)) {
      if ((serverManager._currentSB != null) && 
        (serverManager._currentSB.isConnected()))
        serverManager._currentSB.jumpRew(null);
    }
    else if ("com.garmerex.android.sqzctrl.REMOTE_PLAY".equals(action)) {
      if ((serverManager._currentSB != null) && 
        (serverManager._currentSB.isConnected()))
        serverManager._currentSB.pause(null);
    }
    else if ("com.garmerex.android.sqzctrl.REMOTE_FWD".equals(action)) {
      if ((serverManager._currentSB != null) && 
        (serverManager._currentSB.isConnected()))
        serverManager._currentSB.jumpFwd(null);
    }
    else if ("com.garmerex.android.sqzctrl.REMOTE_CLOSE".equals(action)) {
      // Close disconnects without any connection check and reloads autoConnect from preferences,
      // default true.
      serverManager.disconnect();
      SqueezeControl.autoConnect = ServerManager._appPrefs.getBoolean("autoConnect", true);
    }
    else if ("com.garmerex.android.sqzctrl.REMOTE_UPDATE".equals(action)) {
      // The widget ids from the request go straight to performUpdate along with the current
      // dashboard info.
      int[] appwidgetIds = intent.getIntArrayExtra("appWidgetIds");
      WidgetProvider.performUpdate(serverManager, ServerManager._dashInfo, appwidgetIds);
    }
  }
}
