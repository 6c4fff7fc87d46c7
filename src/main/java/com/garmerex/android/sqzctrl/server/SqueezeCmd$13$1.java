/*
 * Publishes each prepared command, in list order, on the request channel, inside a batch so the
 * commands go out together.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.BayeuxClient;

import java.util.Iterator;
import java.util.List;

class SqueezeCmd$13$1 implements Runnable {

private final BayeuxClient client;
final SqueezeCmd$13 outer;
private final List cmds;

SqueezeCmd$13$1(SqueezeCmd$13 outer, List cmds, BayeuxClient client) {
	this.outer = outer;
	this.cmds = cmds;
	this.client = client;
}

public void run() {
   Iterator iterator = this.cmds.iterator();

   // The count is read once from size(), so an empty list publishes nothing.
   for(int remaining = this.cmds.size(); remaining > 0; --remaining) {
      this.client.getChannel("/slim/request").publish(iterator.next());
   }

}
}
