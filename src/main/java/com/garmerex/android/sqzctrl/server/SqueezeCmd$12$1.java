/*
 * Runs inside a comet batch and publishes two messages on the request channel. The first is the
 * caller's prepared command, and the second is a server status request for offset 0 and 50 entries
 * with the album sort pref, so the status is fetched again alongside the sort change.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;

class SqueezeCmd$12$1 implements Runnable {

private final BayeuxClient client;
final SqueezeCmd$12 outer;
private final Object[] params;
private final String playerId;
private final SqueezeCmd.RequestCallback callback;
private final Object returnParam;

SqueezeCmd$12$1(SqueezeCmd$12 outer, BayeuxClient client, String playerId, Object returnParam, SqueezeCmd.RequestCallback callback, Object[] params) {
	this.outer = outer;
	this.client = client;
	this.playerId = playerId;
	this.returnParam = returnParam;
	this.callback = callback;
	this.params = params;
}

public void run() {
	ClientSessionChannel requestChannel = this.client.getChannel("/slim/request");
	// The command is published before the status request within the same batch.
	requestChannel.publish(this.outer.owner.prepareRequest(this.playerId, this.returnParam,
		this.callback, this.params));
	requestChannel.publish(this.outer.owner.buildCmdRequest("/slim/serverstatus", "",
		"serverstatus", Integer.valueOf(0), Integer.valueOf(50), "prefs:jivealbumsort"));
}
}
