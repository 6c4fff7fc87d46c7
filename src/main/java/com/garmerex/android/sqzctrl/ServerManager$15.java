/*
 * Answers authentication requests with the credentials of the current local server, read at each
 * request, so a later server change applies without replacing the authenticator.
 */
package com.garmerex.android.sqzctrl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ServerManager$15 extends Authenticator {
    final ServerManager serverManager;

    ServerManager$15(ServerManager manager) {
        this.serverManager = manager;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(ServerManager.currentLocalServerInfo.username, ServerManager.currentLocalServerInfo.password.toCharArray());
    }
}
