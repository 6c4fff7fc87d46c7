/*
 * Requests a fresh status report from the local server connection each time it is run.
 */
package com.garmerex.android.sqzctrl;

class ServerManager$3 implements Runnable {
  final ServerManager serverManager;

  ServerManager$3(ServerManager manager) {
    this.serverManager = manager;
  }

  public void run() {
    serverManager._localSB.requestServerStatus();
  }
}
