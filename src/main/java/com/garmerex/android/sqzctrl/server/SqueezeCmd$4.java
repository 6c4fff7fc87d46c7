/*
 * Requests one server status snapshot, offset 0 with 50 entries and the album sort pref, on the
 * request channel, once and without subscribing. The request is built before the lock is taken,
 * and sending is skipped when there is no client.
 */
package com.garmerex.android.sqzctrl.server;

import java.util.Map;

class SqueezeCmd$4 implements Runnable {
    final SqueezeCmd owner;

    SqueezeCmd$4(SqueezeCmd cmd) {
        this.owner = cmd;
    }

    public void run() {
        try {
            Map request = this.owner.buildCmdRequest("/slim/serverstatus", "", "serverstatus", Integer.valueOf(0), Integer.valueOf(50), "prefs:jivealbumsort");
            synchronized(this.owner) {
                if(this.owner._cometClient != null) {
                    this.owner._cometClient.getChannel("/slim/request").publish(request);
                }
            }
        } catch (Exception e) {
            // Failures in building or publishing the request are reported through the owner's
            // error function.
            this.owner.errorFunc("Error requesting server status: " + e.toString());
        }

    }
}
