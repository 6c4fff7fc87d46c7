/*
 * Handles a status reply from either the local server or _mySB. It first settles the account
 * registration state for _mySB. Then, under the write lock of rwl, it swaps in a fresh player map
 * for the sender, follows a player being moved between servers through _switchingSource, and
 * collects players that the local server reports on other servers. After unlocking it rebuilds the
 * player choice list when membership or names changed. It then either schedules another local
 * status poll with a growing delay or, once no switch is pending and every connection has
 * reported, picks the selected player, saves server info and broadcasts the outcome.
 */
package com.garmerex.android.sqzctrl;

import org.eclipse.jetty.util.ajax.JSON;

import android.content.Intent;
import android.util.Log;

import com.garmerex.android.sqzctrl.server.ServerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Tells the two connections apart only by comparing sender by reference with _localSB and _mySB.
 */
class ServerManager$2 implements SqueezeCmd.MessageListener {
  final ServerManager serverManager;

  ServerManager$2(ServerManager manager) {
    this.serverManager = manager;
  }

  public void notify(int node, String event, Object data, SqueezeCmd sender) {
    // Replies that arrive once _disconnectCalled is above zero are dropped entirely.
    if (serverManager._disconnectCalled <= 0) {
      // XOR with all ones is bitwise NOT, so only the sender's bit is cleared: with _connectFlags
      // 3 and connectFlag 1 the result is 2. The select-and-save branch further down needs
      // _connectFlags at zero or below, meaning every connection has reported.
      serverManager._connectFlags &= sender.connectFlag ^ 0xFFFFFFFF;
      ServerStatus si = (ServerStatus)data;
      long numPlayers = si.playerCount;
      ServerStatus.Item[] players = si.playersLoop;

      // While isMySBReg() holds, status from either server is ignored until registration is
      // settled.
      if (sender == serverManager._mySB) {
        if (serverManager.isMySBReg())
          return;
        // With no stored registration, flag value 1, the server type and _currentSB all point at
        // _mySB before the registration prompt is broadcast.
        if (!ServerManager._appPrefs.getBoolean("isMySBRegistered", false)) {
          serverManager._mySBRegStatFlags = 1;
          ServerManager.currentServerType = ServerManager.MYSB_SERVER;
          serverManager._currentSB = serverManager._mySB;
          serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.MYSB_REG").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("title", "SqueezeBox Account"));
          return;
        }

        // A first player with mustRegister means the account is not registered. Bit 2, which the
        // receiver storing a confirmed registration sets, makes this reply count as zero players
        // instead of prompting again. Otherwise the stored registration is cleared and the prompt
        // is titled with that player's name.
        if ((numPlayers > 0) && (players[0] != null) && (players[0].mustRegister)) {
          if ((serverManager._mySBRegStatFlags & 0x2) > 0) {
            numPlayers = 0;
          } else {
            serverManager._appPrefsEditor.putBoolean("isMySBRegistered", false);
            serverManager._appPrefsEditor.apply();
            serverManager._mySBRegStatFlags |= 0x1;
            ServerManager.currentServerType = ServerManager.MYSB_SERVER;
            serverManager._currentSB = serverManager._mySB;
            serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.MYSB_REG").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("title", players[0].name));
            return;
          }
        } else {
          // An ordinary reply resets every registration flag.
          serverManager._mySBRegStatFlags = 0;
        }
      } else if (serverManager.isMySBReg()) {
        return;
      }

      // last received player that is the one being switched between servers
      ServerManager.PlayerInfo switchedPlayer = null;
      boolean rebuild = false;
      boolean refresh = false;
      // Only the map replacement happens under the write lock; the rebuild, the broadcasts and the
      // preference writes run after unlocking.
      serverManager.rwl.writeLock().lock();
      try {
        Map currentPlayerList;
        Map newPlayerList;
        Map otherPlayerList;
        if (sender == serverManager._localSB) {
          // Dots are stripped before parsing, so version 7.9.1 becomes 791. A version with
          // non-digit parts makes parseInt throw inside the try, so the finally still unlocks.
          serverManager._serverVersion.local = Integer.parseInt(si.version.replaceAll("\\.", ""), 10);
          currentPlayerList = serverManager._localSBPlayerList;
          // The sender's map is replaced rather than cleared, so currentPlayerList keeps the
          // previous contents for comparison. A local reply also discards _otherPlayerList, which
          // is refilled below from otherPlayersLoop.
          serverManager._localSBPlayerList = new LinkedHashMap();
          serverManager._otherPlayerList = new LinkedHashMap();
          newPlayerList = serverManager._localSBPlayerList;
          otherPlayerList = serverManager._mySBPlayerList;
        } else {
          serverManager._serverVersion.mysb = si.version;
          currentPlayerList = serverManager._mySBPlayerList;
          serverManager._mySBPlayerList = new LinkedHashMap();
          newPlayerList = serverManager._mySBPlayerList;
          otherPlayerList = serverManager._localSBPlayerList;
        }

        // A changed count forces a rebuild; otherwise the loop sets it on the first new id or
        // changed name.
        if (numPlayers != currentPlayerList.size()) {
          rebuild = true;
        }

        // In state 1 a local reply keeps polling until the switched player shows up on the local
        // server.
        refresh = (serverManager._switchingSource.state == 1) && (sender == serverManager._localSB);

        boolean switchedPlayerFound = false;
        // numPlayers, not the array length, bounds the loop. It may have been forced to zero
        // above, which skips the loop.
        for (int i = 0; i < numPlayers; i++) {
          ServerStatus.Item player = players[i];

          switch (serverManager._switchingSource.state) {
            case 1:
              // the switched player has shown up on the local server
              if ((sender == serverManager._localSB) && (player.playerId.equals(serverManager._switchingSource.id))) {
                // The switch is finished: state cleared, retry budget zeroed and any pending poll
                // cancelled.
                serverManager._switchingSource.clear();
                serverManager._refreshCount = 0;
                synchronized (this) {
                  if (serverManager._refreshTask != null) {
                    serverManager._refreshTask.cancel(true);
                    serverManager._refreshTask = null;
                  }
                  refresh = false;
                }
              }
              break;
            case 3:
              // State 3 means the player is moving to the server held in _switchingSource.to.
              if (player.playerId.equals(serverManager._switchingSource.id)) {
                if (sender == serverManager._switchingSource.to) {
                  // Listed on the destination; whether the switch is complete is decided after the
                  // loop.
                  switchedPlayerFound = true;
                } else {
                  // still listed on the server it is leaving: keep polling and leave it out
                  refresh = true;
                  continue;
                }
              }
              break;
            default:
              break;
          }

          ServerManager.PlayerInfo pi = new ServerManager.PlayerInfo(serverManager, player.playerId, player.name, player.model, player.uuid, player.power, sender);
          newPlayerList.put(player.playerId, pi);
          // Any listed id equal to _switchingSource.id becomes the selected player and is later
          // handed to findSelectedPlayer as switchedPlayer.
          if (player.playerId.equals(serverManager._switchingSource.id)) {
            ServerManager.currentLocalServerInfo.selectedPlayer = player.playerId;
            switchedPlayer = pi;
          }

          // Comparison against the old map stops after the first difference.
          if (!rebuild) {
            ServerManager.PlayerInfo pi2 = (ServerManager.PlayerInfo)currentPlayerList.get(player.playerId);
            if ((pi2 == null) || (!pi2.name.equals(player.name))) {
              rebuild = true;
            }
          }
        }

        // In state 3 the switch completes only when the destination lists the player and the other
        // server's map no longer holds it. Every other reply in this state asks for another poll.
        if (serverManager._switchingSource.state == 3) {
          if (sender == serverManager._switchingSource.to) {
            if ((switchedPlayerFound) && 
              (!otherPlayerList.containsKey(serverManager._switchingSource.id))) {
              serverManager._switchingSource.clear();
              serverManager._refreshCount = 0;
              synchronized (this) {
                if (serverManager._refreshTask != null) {
                  serverManager._refreshTask.cancel(true);
                  serverManager._refreshTask = null;
                }
              }
            }
            else
              refresh = true;
          }
          else {
            refresh = true;
          }
        }

        // Any report of players on other servers forces a rebuild, even when every item is
        // skipped. An item is kept only if neither own map has it and its server is found in
        // foundServerList.
        if ((sender == serverManager._localSB) && (si.otherPlayerCount > 0L) && (si.otherPlayersLoop != null)) {
          rebuild = true;
          for (ServerStatus.Item item : si.otherPlayersLoop) {
            if ((serverManager._mySBPlayerList.containsKey(item.playerId)) || (serverManager._localSBPlayerList.containsKey(item.playerId)))
              continue;
            // A ServerInfo is built from the item's server name and URL so it can be looked up in
            // foundServerList.
            ServerInfo si2 = ServerInfo.create(item.server, item.serverUrl);
            if (ServerManager.foundServerList.contains(si2)) {
              ServerManager.PlayerInfo pi = new ServerManager.PlayerInfo(serverManager, item.playerId, item.name, item.model, item.power, item.server);
              serverManager._otherPlayerList.put(item.playerId, pi);
            }
          }
        }
      }
      finally {
        serverManager.rwl.writeLock().unlock();
      }

      if (rebuild) {
        serverManager.buildPlayerChoiceList();
      }
      serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RCVD_PLAYER_LIST").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("server", sender.getType()));
      // Polling is only done for local replies; a refresh request from a _mySB reply goes no
      // further.
      if (refresh) {
        if (sender == serverManager._localSB) {
          // _refreshCount is a retry budget. During a state-3 switch each local poll resends the
          // switch command, first registering the player with _mySB when that is the destination,
          // and uses up one retry.
          if (serverManager._refreshCount > 0) {
            if (serverManager._switchingSource.state == 3) {
              if (serverManager._switchingSource.to == serverManager._mySB) {
                serverManager._mySB.sendCmd("", null, "playerRegister", serverManager._switchingSource.uuid, serverManager._switchingSource.id, serverManager._switchingSource.name);
                serverManager._localSB.sendCmd(serverManager._switchingSource.id, null, serverManager._switchingSource.cmd);
              } else {
                serverManager._localSB.sendServerCmd(null, serverManager._switchingSource.cmd);
              }
            }
            serverManager._refreshCount -= 1;
          }
          // The delay grows by 6000 ms per poll and scheduling stops at 60000. Starting from the
          // 6000 set below, polls wait 6000, 12000 and so on up to 54000 ms, nine in all.
          if (serverManager._localSB.refreshDelay < 60000) {
            synchronized (this) {
              if (serverManager._refreshTask != null) {
                serverManager._refreshTask.cancel(true);
                serverManager._refreshTask = null;
              }
            }

            // The future is kept so that a completed switch can cancel the pending poll.
            serverManager._refreshTask = ServerManager._sExec.schedule(serverManager._refreshLocalServerStatus, serverManager._localSB.refreshDelay, TimeUnit.MILLISECONDS);
            serverManager._localSB.refreshDelay += 6000;
          }
        }
      }
      else if ((serverManager._switchingSource.state == 0) && (serverManager._connectFlags <= 0))
      {
        // Reached only with no switch pending and all connect flags cleared; a local reply resets
        // the retry budget, and each sender resets its poll delay.
        if (serverManager._switchingSource.state == 0) {
          if (sender == serverManager._localSB) {
            serverManager._refreshCount = 0;
          }
          sender.refreshDelay = 6000;
        }
        // The saved selection, or -1, goes with switchedPlayer to findSelectedPlayer; the id of
        // the result, or -1 when there is none, is written back.
        String selectedId = ServerManager._appPrefs.getString("selectedPlayer", "-1");
        ServerManager.PlayerInfo newSelectedPlayer = serverManager.findSelectedPlayer(switchedPlayer, selectedId);

        if (newSelectedPlayer != null) {
          serverManager._appPrefsEditor.putString("selectedPlayer", newSelectedPlayer.id);
        } else {
          serverManager._appPrefsEditor.putString("selectedPlayer", "-1");
        }
        serverManager._appPrefsEditor.putString("serverList", JSON.toString(ServerManager.serverList));
        serverManager._appPrefsEditor.putString("lastServerInfo", JSON.toString(ServerManager.currentLocalServerInfo));
        serverManager._appPrefsEditor.apply();
        serverManager._mySBPrefsEditor.apply();

        // With a player, HAVE_PLAYER is broadcast before selectPlayer. Without one, the playlist,
        // menus and dashboard are reset and the media buttons are released.
        if (newSelectedPlayer != null) {
          serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.HAVE_PLAYER").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
          serverManager.selectPlayer(newSelectedPlayer.id);
        } else if (serverManager._switchingSource.state == 0) {
          Log.d("ServerManager", sender.getAddress() + " no player");
          serverManager._playerChoices.clear();
          serverManager._currPlayerId = null;
          serverManager._playlistManager.reset();
          serverManager._menuManager.reset();
          ServerManager._dashInfo.title = "";
          ServerManager._dashInfo.artist = "";
          ServerManager._dashInfo.progress = 0.0D;
          ServerManager._dashInfo.isPlaying = false;
          ServerManager._dashInfo.state = RemoteInfo.States.NOPLAYER;
          serverManager.setRemotePlayerBackground(null, true, true);
          serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.NO_PLAYER").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("isMySBReg", serverManager.isMySBReg()));
          serverManager._remoteHelper.unregisterMediaButtons();
        }
        // RCVD_SERVER_STATUS goes out whether or not a player was found.
        serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RCVD_SERVER_STATUS").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
      } else {
        // While a switch or a connection is still pending, only the server info is saved and the
        // selection is left as it is.
        serverManager._appPrefsEditor.putString("serverList", JSON.toString(ServerManager.serverList));
        serverManager._appPrefsEditor.putString("lastServerInfo", JSON.toString(ServerManager.currentLocalServerInfo));
        serverManager._appPrefsEditor.apply();
        serverManager._mySBPrefsEditor.apply();
      }
    }
  }
}
