package com.garmerex.android.sqzctrl;

import android.content.Intent;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

class ServerManager$10 implements SqueezeCmd.MessageListener {
    final /* synthetic */ ServerManager this$0;

    ServerManager$10(ServerManager serverManager) {
        this.this$0 = serverManager;
    }

    /**
     * Handles connection lifecycle events. A disconnect during a source switch reconnects instead
     * of exiting.
     */
    public void notify(int type, String eventName, Object response, SqueezeCmd sb) {
        SqueezeCmd from;
        if (eventName.equals("disconnected")) {
            // State 2 means this disconnect is part of a source switch, so the switch details are
            // carried across reset().
            if (this.this$0._switchingSource.state == 2) {
                // Copied out before reset() and written back after it, so the pending switch
                // survives.
                from = this.this$0._currentSB;
                String _id = this.this$0._switchingSource.id;
                String _uuid = this.this$0._switchingSource.uuid;
                String _name = this.this$0._switchingSource.name;
                Object[] _cmd = this.this$0._switchingSource.cmd;
                this.this$0.reset();
                this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_DISCONNECT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
                // The next state depends on which connection was left: 3 when leaving _mySB,
                // otherwise 1.
                if (from == this.this$0._mySB) {
                    this.this$0._switchingSource.state = 3;
                } else {
                    this.this$0._switchingSource.state = 1;
                }
                this.this$0._switchingSource.id = _id;
                this.this$0._switchingSource.uuid = _uuid;
                this.this$0._switchingSource.name = _name;
                // The switch target is always the local connection.
                this.this$0._switchingSource.to = this.this$0._localSB;
                this.this$0._switchingSource.cmd = _cmd;
                this.this$0._refreshCount = 2;
                this.this$0.connect(null, null);
                this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SWITCH_SOURCE"));
                return;
            }
            this.this$0._remoteHelper.unregisterMediaButtons();
            // Guarded so that extra disconnect events never push the count below zero.
            if (this.this$0._disconnectCalled > 0) {
                ServerManager serverManager = this.this$0;
                serverManager._disconnectCalled--;
            }
            // Exit only after every expected disconnect has arrived and nothing is bound or using
            // the service externally.
            if (this.this$0._disconnectCalled == 0 && !this.this$0._isBound && !this.this$0._extActivity) {
                this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.EXIT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
                this.this$0.stopSelf();
            }
        } else if (eventName.equals("aborted")) {
            this.this$0._remoteHelper.unregisterMediaButtons();
            // If anything is still connected or bound, tear down and keep running. Otherwise there
            // is nothing left, so exit.
            if (this.this$0._localSB.isConnected() || this.this$0._mySB.isConnected() || this.this$0._isBound) {
                this.this$0._notificationProvider.hideNotification();
                this.this$0.stopDiscovery();
                this.this$0.reset();
                // Disconnect the connection that did not abort.
                if (sb == this.this$0._localSB) {
                    this.this$0._mySB.disconnect();
                } else {
                    this.this$0._localSB.disconnect();
                }
                this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_DISCONNECT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
                return;
            }
            this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.EXIT").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
            this.this$0.stopSelf();
        } else if (eventName.equals("connected")) {
            this.this$0._bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_CONNECTED").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER"));
            ServerManager._dashInfo.state = RemoteInfo.States.NORMAL;

            if (!this.this$0._isBound) {
                this.this$0._notificationProvider.showNotification();
            } else {
                this.this$0._notificationProvider.notifyChanged();
            }
            WidgetProvider.notifyChange(this.this$0, ServerManager._dashInfo);
            // Discovery is started on connect only if it is not already running.
            if (!this.this$0.isDiscoveryRunning()) {
                this.this$0.startDiscovery();
            }
        }
    }
}
