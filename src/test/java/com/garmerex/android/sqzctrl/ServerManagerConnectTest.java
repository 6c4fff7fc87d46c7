package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerConnectTest extends ServerManagerTestBase {

	@Test
	public void connectsToSavedServerAndAnnouncesItsPlayers() throws Exception {
		startServer(null);
		bindService();
		sm.connect(null, null);
		awaitEvent(ServerManager.HAVE_PLAYER);
		List<Map<String, String>> choices = sm.getPlayerChoices();
		assertEquals(2, choices.size());
		assertEquals("Kitchen", choices.get(0).get("name"));
		assertEquals("Living Room", choices.get(1).get("name"));
	}

	@Test
	public void aDeadServerIsReportedWhenDiscoveryCannotStart() throws Exception {
		// Off Wi-Fi (no loopback Wi-Fi here), so discovery cannot start; the saved server is gone.
		startServer(null);
		// The saved settings still point at the stopped server's port, so connecting there fails.
		server.stop();
		bindService();
		sm.connect(null, null);
		awaitEvent(ServerManager.NO_SERVER);
	}
}
