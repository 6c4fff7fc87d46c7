package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

import java.util.HashMap;
import java.util.Map;

class SqueezeCmd$15$1 implements Runnable {

private final BayeuxClient client;
final SqueezeCmd$15 outer;
private final String[] playerIds;

SqueezeCmd$15$1(SqueezeCmd$15 outer, String[] playerIds, BayeuxClient client) {
	this.outer = outer;
	this.playerIds = playerIds;
	this.client = client;
}

public void run() {
	Map unsubMap = new HashMap();
	int count = this.playerIds.length;

	// A fresh map is created for every send, holding that player's channel under its single key.
	for(int index = 0; index < count; ++index) {
		unsubMap = new HashMap();
		unsubMap.put("unsubscribe", "/slim/altplayerstatus/" + this.playerIds[index]);
		this.client.getChannel("/slim/unsubscribe").publish(unsubMap);
    }
}
}
