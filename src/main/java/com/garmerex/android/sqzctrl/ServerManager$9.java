/*
 * Turns server error events into broadcasts for the UI, labelled with the local server's name, or
 * a fixed label for any other sender. connection_broken also stops discovery, marks the dashboard
 * for reconnect, releases the media buttons and refreshes the notification and widgets.
 * connection_failed and handshake send SERVER_ERROR with string resource text, and handshake
 * appends data in parentheses when it is not empty.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$9 implements SqueezeCmd.MessageListener {
  final ServerManager serverManager;

  ServerManager$9(ServerManager manager) {
    this.serverManager = manager;
  }

  public void notify(int node, String event, Object data, SqueezeCmd sender)
  {
    // Events without a name are ignored.
    if (event == null) return;

    String name = sender == serverManager._localSB ? ServerManager.currentLocalServerInfo.name : "MySqueezebox.com";

    if ("connection_broken".equals(event)) {
      // data is turned into text here and in the last branch, so those events need non-null data.
      serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.CONNECTION_BROKEN").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("serverName", name).putExtra("message", data.toString()));
      serverManager.stopDiscovery();
      ServerManager._dashInfo.state = RemoteInfo.States.RECONNECT;
      serverManager._remoteHelper.unregisterMediaButtons();
      serverManager._notificationProvider.notifyChanged();
      WidgetProvider.notifyChange(serverManager, ServerManager._dashInfo);
    } else if ("connection_failed".equals(event)) {
      serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_ERROR").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("serverName", name).putExtra("message", serverManager.getString(2131099736)));
    } else if ("handshake".equals(event)) {
      String message = serverManager.getString(2131099734);
      String extra = data.toString();
      if (!extra.isEmpty()) message = message + " (" + extra + ")";
      serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_ERROR").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("serverName", name).putExtra("message", message));
    } else if ("invalid request: Missing client!".equals(data)) {
      return;
    } else {
      serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_ERROR").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("serverName", name).putExtra("message", data.toString()));
    }
  }
}
