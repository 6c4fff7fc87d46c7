package com.garmerex.android.sqzctrl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Supplies the fixed credentials given at construction. The password must be non-null.
 */
class ServerManager$14 extends Authenticator {
    private final String password;
    private final String username;
    final /* synthetic */ ServerManager this$0;

    ServerManager$14(ServerManager serverManager, String str, String str2) {
        this.this$0 = serverManager;

        this.username = str;
        this.password = str2;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(this.username, this.password.toCharArray());
    }
}
