/*
 * Applies a login from the UI: the credentials are optionally stored, then used to connect. With
 * saveLogin set, they go into currentLocalServerInfo and into one of two stores, chosen by whether
 * the server is user defined, and lastServerInfo is saved.
 */
package com.garmerex.android.sqzctrl;

import org.eclipse.jetty.util.ajax.JSON;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

class ServerManager$6 extends BroadcastReceiver
{
  final ServerManager serverManager;

  ServerManager$6(ServerManager manager)
  {
    this.serverManager = manager;
  }

  /**
   * Login request from the UI. Missing extras become empty strings, and the username is trimmed.
   * An empty username does nothing at all.
   */
  public void onReceive(Context context, Intent intent)
  {
    String username = intent.getStringExtra("username");
    if (username == null) {
      username = "";
    }
    username = username.trim();
    String password = intent.getStringExtra("password");
    if (password == null) {
      password = "";
    }
    boolean saveLogin = intent.getBooleanExtra("saveLogin", false);
    if (!username.isEmpty()) {
      // Without saveLogin nothing is written, but connect still gets the entered credentials.
      if (saveLogin) {
        ServerManager.currentLocalServerInfo.username = username;
        ServerManager.currentLocalServerInfo.password = password;
        ServerManager.currentLocalServerInfo.saveLogin = saveLogin;
        if (!ServerManager.currentLocalServerInfo.userDefined) {
          // Discovered servers keep logins in savedLogins keyed by name, address and port joined
          // with no separator: name den, address host and port 9000 give denhost9000. The whole
          // map is then saved as JSON.
          String key = ServerManager.currentLocalServerInfo.name + ServerManager.currentLocalServerInfo.address + ServerManager.currentLocalServerInfo.port;
          HashMap item = (HashMap)ServerManager.savedLogins.get(key);
          // An existing entry is reused, so any other keys it holds survive.
          if (item == null) {
            item = new HashMap();
          }
          item.put("username", username);
          item.put("password", password);
          ServerManager.savedLogins.put(key, item);
          serverManager._appPrefsEditor.putString("savedLogins", JSON.toString(ServerManager.savedLogins));
        }
        else {
          // User-defined servers are updated in serverList at the saved selectedServer index. An
          // index of -1, or one past the end of the array, skips only this update.
          int selected = ServerManager._appPrefs.getInt("selectedServer", -1);
          if ((selected > -1) && (selected < ServerManager.serverList.length)) {
            ServerInfo svr = ServerManager.serverList[selected];
            svr.username = username;
            svr.password = password;
            svr.saveLogin = saveLogin;
            serverManager._appPrefsEditor.putString("serverList", JSON.toString(ServerManager.serverList));
          }
        }

        // lastServerInfo is written in both cases and applied together with whatever was put
        // above.
        serverManager._appPrefsEditor.putString("lastServerInfo", JSON.toString(ServerManager.currentLocalServerInfo));
        serverManager._appPrefsEditor.apply();
      }
      // connect runs whether or not the login was saved.
      serverManager.connect(username, password);
    }
  }
}
