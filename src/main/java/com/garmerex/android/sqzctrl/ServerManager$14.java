/*
 * Supplies one fixed username and password, given at construction, to every authentication request
 * made through java.net.Authenticator; the password is handed over as a fresh char array each
 * time.
 */
package com.garmerex.android.sqzctrl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ServerManager$14 extends Authenticator {
    private final String password;
    private final String username;
    final ServerManager serverManager;

    ServerManager$14(ServerManager manager, String username, String password) {
        this.serverManager = manager;

        this.username = username;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(this.username, this.password.toCharArray());
    }
}
