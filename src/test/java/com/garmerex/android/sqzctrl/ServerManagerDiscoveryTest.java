package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerDiscoveryTest extends ServerManagerTestBase {

	@Test
	public void discoveryReportsTheStandInAndConnectsToIt() throws Exception {
		// Unlike startServer, this opens discovery port 3483 and saves no server, so the service
		// has nothing chosen.
		server = new MusicServer(0, 3483, null);
		server.start();
		// Without loopback Wi-Fi, discovery cannot start.
		useLoopbackWifi();
		bindService();
		sm.discoverServer();
		awaitEvent(ServerManager.DISCOVERY_SUCCESS);
		ServerInfo found = ServerManager.foundServerList.get(0);
		assertEquals("Stand-in Music Server", found.name);
		assertEquals("127.0.0.1", found.address);
		// The port is reported as a string.
		assertEquals("" + server.getPort(), found.port);
		// With no server chosen yet, the service connects to the one it found.
		awaitEvent(ServerManager.HAVE_PLAYER);
	}
}
