/*
 * Inside a batch, sends three unsubscribe messages for one player, for its menu status, player
 * status and display status channels, in that order.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;

import java.util.HashMap;
import java.util.Map;

class SqueezeCmd$16$1 implements Runnable {

private final BayeuxClient client;
final SqueezeCmd$16 outer;
private final String playerId;

SqueezeCmd$16$1(SqueezeCmd$16 outer, BayeuxClient client, String playerId) {
	this.client = client;
	this.outer = outer;
	this.playerId = playerId;
}

public void run() {
	ClientSessionChannel unsubscribeChannel = this.client.getChannel("/slim/unsubscribe");

	// Map with single entry
	Map unsubMap = new HashMap();
	unsubMap.put("unsubscribe", "/slim/menustatus/" + this.playerId);
	// The first two sends publish copies because the same map is changed afterwards. The last send
	// can use the map itself, since nothing alters it later.
	unsubscribeChannel.publish(new HashMap(unsubMap));

	// note, unsubMap will have the previous entry & only needs one entry replaced
	unsubMap.put("unsubscribe", "/slim/playerstatus/" + this.playerId);
	unsubscribeChannel.publish(new HashMap(unsubMap));

	unsubMap.put("unsubscribe", "/slim/displaystatus/" + this.playerId);
	unsubscribeChannel.publish(unsubMap);
}
}
