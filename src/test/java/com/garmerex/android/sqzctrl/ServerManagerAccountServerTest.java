package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerAccountServerTest extends ServerManagerTestBase {

	MusicServer account;

	/** The account server, at the address and port its settings give. */
	void startAccount() throws Exception {
		// Port 0 has the system pick a free port, which getPort then reports; -1 starts it with no
		// discovery port, as startServer does.
		account = new MusicServer(0, -1, null);
		account.start();
		// The port is stored as a string, built from the port the server actually bound.
		context.getSharedPreferences("mySBPrefs", 0).edit().putString("address", "127.0.0.1")
				.putString("port", "" + account.getPort()).apply();
	}

	/** Both the local server and the registered account server in use, and connected. */
	void connectToBoth() throws Exception {
		startServer(null);
		startAccount();
		// Both flags must be set before bindService so the service sees them when it loads its
		// settings.
		prefs.edit().putBoolean("useMySB", true).putBoolean("isMySBRegistered", true).apply();
		bindService();
		sm.connect(null, null);
		awaitEvent(ServerManager.HAVE_PLAYER);
	}

	@After
	public void stopAccount() {
		// The null check covers a test that fails before startAccount has run.
		if (account != null)
			account.stop();
	}

	@Test
	public void listsThePlayersOfBothServers() throws Exception {
		connectToBoth();
		List<Map<String, String>> choices = sm.getPlayerChoices();
		// The four entries include divider entries at indexes 0 and 2, and the first divider
		// carries the local server's saved name.
		assertEquals(4, choices.size());
		assertEquals("Stand-in", choices.get(0).get("divider"));
		assertNotNull(choices.get(2).get("divider"));
	}

	@Test
	public void switchMovesThePlayerToTheAccountServer() throws Exception {
		connectToBoth();
		awaitEvent(ServerManager.PLAYER_STATUS);
		final String id = sm.getCurrentPlayerInfo().id;
		assertEquals(ServerManager.LOCAL_SERVER, sm.getCurrentConnection().getType());
		ArrayList<Object> source = new ArrayList<Object>();
		// The command is taken from the menu entry that MenuManager builds, so the switch gets
		// exactly what that menu item would send.
		MenuManager.addMySBToSourceList(source);
		Map action = (Map)((Map)((Map)source.get(0)).get("actions")).get("do");
		sm.switchSource("mysb", null, (Object[])action.get("cmd"));
		// The move is done only when the same player id is current, the connection is the account
		// server's, and the local server no longer lists that id.
		await(new Callable<Boolean>() {
			public Boolean call() {
				ServerManager.PlayerInfo current = sm.getCurrentPlayerInfo();
				return current != null && id.equals(current.id)
						&& sm.getCurrentConnection().getType() == ServerManager.MYSB_SERVER
						&& !sm.getPlayerList(ServerManager.LOCAL_SERVER).containsKey(id);
			}
		});
	}

	@Test
	public void unregisteredAccountAsksForRegistration() throws Exception {
		startAccount();
		// No registration flag is set and the local server is turned off, so the account server is
		// the only one tried.
		prefs.edit().putBoolean("useMySB", true).putBoolean("useLocal", false).apply();
		bindService();
		sm.connect(null, null);
		assertNotNull(awaitEvent(ServerManager.MYSB_REG).getStringExtra("title"));
	}
}
