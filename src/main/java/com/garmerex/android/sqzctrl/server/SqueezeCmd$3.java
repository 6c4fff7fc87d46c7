/*
 * Opens the comet connection. It builds and starts a Jetty http client, attaches login credentials
 * when login is enabled, wraps the client in a streaming transport and creates the owner's comet
 * client at the server url plus /cometd. It then registers the handshake, connect, disconnect and
 * general meta listeners and starts the handshake, sending mac, type and uuid in the ext field, so
 * the result arrives through those listeners. On failure it clears the connecting flag and the
 * client under the owner's lock, and only a non-interrupt failure is reported to listeners as a
 * connection error.
 */
package com.garmerex.android.sqzctrl.server;

import org.cometd.client.transport.ClientTransport;
import org.eclipse.jetty.client.security.SimpleRealmResolver;
import org.eclipse.jetty.client.HttpClient;

import android.util.Log;

import com.garmerex.android.sqzctrl.network.StreamingTransport;

import java.util.HashMap;

class SqueezeCmd$3 implements Runnable {
   final SqueezeCmd owner;

   SqueezeCmd$3(SqueezeCmd cmd) {
      this.owner = cmd;
   }

public void run() {
	   try {
	      boolean disableThread = false;
	      if(disableThread) {
	         throw new InterruptedException("Connection Stopped");
	      } else {
	         this.owner._httpClient = new HttpClient();
	         this.owner._httpClient.setConnectorType(2);
	         this.owner._httpClient.setMaxConnectionsPerAddress(32768);
	         // The same delay serves as the http timeout and as the transport's maxNetworkDelay
	         // option.
	         this.owner._httpClient.setTimeout(this.owner._maxNetworkDelay);
	         this.owner._httpClient.start();
	         // Without login, any realm resolver is cleared from the client.
	         if(this.owner._useLogin) {
                    SqueezeCmd$3$1 credentials = new SqueezeCmd$3$1(this);
                    this.owner._httpClient.setRealmResolver(new SimpleRealmResolver(credentials));
                 } else {
                    this.owner._httpClient.setRealmResolver(null);
                 }

	         HashMap transportOptions = new HashMap();
	         transportOptions.put("maxNetworkDelay", Integer.valueOf(this.owner._maxNetworkDelay));
	         StreamingTransport transport = StreamingTransport.create(transportOptions, this.owner._httpClient);
	         // The empty transport array leaves the streaming transport as the only one offered.
	         this.owner._cometClient = new SqueezeCmd.SqzCmdClient(this.owner, (new StringBuilder(String.valueOf(this.owner.getUrl()))).append("/cometd").toString(), transport, new ClientTransport[0]);
	         // The listeners are added before the handshake so that its reply is not missed.
	         this.owner._cometClient.getChannel("/meta/handshake").addListener(this.owner.handshakeListener);
	         this.owner._cometClient.getChannel("/meta/connect").addListener(this.owner.connectListener);
	         this.owner._cometClient.getChannel("/meta/disconnect").addListener(this.owner.disconnectListener);
	         this.owner._cometClient.getChannel("/meta/*").addListener(this.owner.metaListener);
	         HashMap ext = new HashMap();
	         ext.put("mac", this.owner._mac);
	         ext.put("type", this.owner._idString);
	         ext.put("uuid", this.owner._uuid);
	         HashMap handshakeFields = new HashMap();
	         handshakeFields.put("ext", ext);
	         this.owner._cometClient.handshake(handshakeFields);
	      }
	   } catch (InterruptedException e) {
	      // Clearing the client under the lock makes the sending tasks, which read it under the
	      // same lock, find null and send nothing.
	      synchronized(this.owner) {
                 this.owner._connecting = false;
	         this.owner._cometClient = null;
	      }

	      Log.d("Comet Connect", "Thread interrupted", e);
	   } catch (Exception e) {
	      synchronized(this.owner) {
                 this.owner._connecting = false;
	         this.owner._cometClient = null;
	      }

	      Log.e("Comet Connect", e.toString());
	      StringBuilder message = new StringBuilder("Cannot Connect. Please check your settings. (");
	      // The listeners receive the exception text in parentheses after the fixed advice
	      // message.
	      this.owner.notifyListeners(SqueezeCmd.TYPE_ERROR, "connection_failed", message.append(e.toString()).append(")").toString());
	   }

	}
}
