/*
 * Inside a batch, subscribes one player to three channels: menu status, player status and display
 * status. Each request names the player's own channel path.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;

class SqueezeCmd$17$1 implements Runnable {

private final BayeuxClient client;
final SqueezeCmd$17 outer;
private final String playerId;

SqueezeCmd$17$1(SqueezeCmd$17 outer, BayeuxClient client, String playerId) {
this.client = client;
this.outer = outer;
this.playerId = playerId;
}

public void run() {
   ClientSessionChannel subscribeChannel = this.client.getChannel("/slim/subscribe");
   subscribeChannel.publish(outer.owner.buildCmdRequest(
   "/slim/menustatus/" + this.playerId, this.playerId, "menustatus"));
   // The status request passes "-" and 4 as its window, with menu mode, context menus and
   // subscribe:30. The display request subscribes to showbriefly messages.
   subscribeChannel.publish(outer.owner.buildCmdRequest(
   "/slim/playerstatus/" + this.playerId, this.playerId, "status", "-",
   Integer.valueOf(4), "menu:menu", "useContextMenu:1", "subscribe:30"));
   subscribeChannel.publish(outer.owner.buildCmdRequest(
   "/slim/displaystatus/" + this.playerId, this.playerId, "displaystatus",
   "subscribe:showbriefly"));
}
}
