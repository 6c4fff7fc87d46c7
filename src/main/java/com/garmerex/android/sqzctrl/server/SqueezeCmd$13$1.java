package com.garmerex.android.sqzctrl.server;

import a.c.b.a_2;

import java.util.Iterator;
import java.util.List;

class SqueezeCmd$13$1 implements Runnable {

private final a_2 client;
final SqueezeCmd$13 outer;
private final List cmds;

SqueezeCmd$13$1(SqueezeCmd$13 outer, List cmds2, a_2 temp) {
	this.outer = outer;
	this.cmds = cmds2;
	this.client = temp;
}

public void run() {
   Iterator iterator = this.cmds.iterator();

   // Sends exactly size() requests, in list order, all within the enclosing batch.
   for(int remaining = this.cmds.size(); remaining > 0; --remaining) {
      this.client.getChannel("/slim/request").a(iterator.next());
   }

}
}
