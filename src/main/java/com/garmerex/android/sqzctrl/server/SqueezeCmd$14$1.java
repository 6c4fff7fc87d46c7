/*
 * Inside a batch, subscribes to the alternate status channel of each given player, with one
 * subscribe message per id, each asking for the status window set by offset and length.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

class SqueezeCmd$14$1 implements Runnable {

private final BayeuxClient client;
final SqueezeCmd$14 outer;
private final int length;
private final String[] playerIds;
private final int offset;

SqueezeCmd$14$1(SqueezeCmd$14 outer, String[] playerIds, BayeuxClient client, int offset, int length) {
	this.outer = outer;
	this.playerIds = playerIds;
	this.client = client;
    this.offset = offset;
    this.length = length;
}

public void run() {
   int count = this.playerIds.length;
   for (int index = 0; index < count; index++) {
      String playerId = playerIds[index];
      // Each request names the player's own channel, e.g. /slim/altplayerstatus/p1 for id p1, and
      // asks for menu mode, context menus and subscribe:30.
      this.client.getChannel("/slim/subscribe").publish(this.outer.owner
           .buildCmdRequest("/slim/altplayerstatus/" + playerId, playerId, "status",
           Integer.valueOf(offset), Integer.valueOf(length),
           "menu:menu", "useContextMenu:1", "subscribe:30"));
   }
}
}
