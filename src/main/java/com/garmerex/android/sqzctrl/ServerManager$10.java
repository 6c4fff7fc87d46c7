/*
 * Reacts to connection lifecycle events from a SqueezeCmd connection, chosen by event name. A
 * disconnected event either continues a pending source switch by reconnecting through the local
 * connection, or counts down pending disconnects and stops the service once nothing holds it. An
 * aborted event tears the session down. A connected event announces the connection, updates
 * notification and widget, and starts discovery. All state is shared through fields of the owning
 * manager.
 */
package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$10 implements SqueezeCmd.MessageListener {
    final ServerManager serverManager;

    ServerManager$10(ServerManager manager) {
        this.serverManager = manager;
    }

    public void notify(int type, String eventName, Object response, SqueezeCmd sb) {
        SqueezeCmd from;
        if (eventName.equals("disconnected")) {
            // During a switch in state 2, the target details are copied out, reset() runs, and the
            // copies are written back, so they outlive the reset.
            if (serverManager._switchingSource.state == 2) {
                from = serverManager._currentSB;
                String id = serverManager._switchingSource.id;
                String uuid = serverManager._switchingSource.uuid;
                String name = serverManager._switchingSource.name;
                Object[] cmd = serverManager._switchingSource.cmd;
                serverManager.reset();
                serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_DISCONNECT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
                // The next state records which connection was left: 3 when it was _mySB, otherwise
                // 1, and _localSB is set as the new target in both cases.
                if (from == serverManager._mySB) {
                    serverManager._switchingSource.state = 3;
                } else {
                    serverManager._switchingSource.state = 1;
                }
                serverManager._switchingSource.id = id;
                serverManager._switchingSource.uuid = uuid;
                serverManager._switchingSource.name = name;
                serverManager._switchingSource.to = serverManager._localSB;
                serverManager._switchingSource.cmd = cmd;
                serverManager._refreshCount = 2;
                serverManager.connect(null, null);
                serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SWITCH_SOURCE"));
                return;
            }
            serverManager._remoteHelper.unregisterMediaButtons();
            // Each disconnected event uses up one pending disconnect, so after the full teardown
            // sets the count to two, the count reaches zero on the second event.
            if (serverManager._disconnectCalled > 0) {
                serverManager._disconnectCalled--;
            }
            // The service stops only when no disconnect is pending, no client is bound and no
            // external activity is flagged.
            if (serverManager._disconnectCalled == 0 && !serverManager._isBound && !serverManager._extActivity) {
                serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.EXIT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
                serverManager.stopSelf();
            }
        } else if (eventName.equals("aborted")) {
            serverManager._remoteHelper.unregisterMediaButtons();
            // If something still uses the session, the other connection, not the one that aborted,
            // is disconnected and the service stays alive; otherwise it exits.
            if (serverManager._localSB.isConnected() || serverManager._mySB.isConnected() || serverManager._isBound) {
                serverManager._notificationProvider.hideNotification();
                serverManager.stopDiscovery();
                serverManager.reset();
                if (sb == serverManager._localSB) {
                    serverManager._mySB.disconnect();
                } else {
                    serverManager._localSB.disconnect();
                }
                serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_DISCONNECT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
                return;
            }
            serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.EXIT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
            serverManager.stopSelf();
        } else if (eventName.equals("connected")) {
            serverManager._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_CONNECTED").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
            ServerManager._dashInfo.state = RemoteInfo.States.NORMAL;

            if (!serverManager._isBound) {
                serverManager._notificationProvider.showNotification();
            } else {
                serverManager._notificationProvider.notifyChanged();
            }
            WidgetProvider.notifyChange(serverManager, ServerManager._dashInfo);
            // Discovery is started only when it is not already running, so repeated connected
            // events do not restart it.
            if (!serverManager.isDiscoveryRunning()) {
                serverManager.startDiscovery();
            }
        }
    }
}
