package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerLoginTest extends ServerManagerTestBase {

	@Test
	public void asksForLoginAndConnectsWithIt() throws Exception {
		startServer("user:secret");
		bindService();
		sm.connect(null, null);
		// The answer is sent only after the request, as the dialog would send it.
		awaitEvent(ServerManager.LOGIN_REQ);
		// What the login dialog sends.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ServerManager.LOGIN)
				.addCategory(ServerManager.EVENT_SERVER_MANAGER)
				.putExtra("username", "user").putExtra("password", "secret").putExtra("saveLogin", true));
		awaitEvent(ServerManager.HAVE_PLAYER);
		Map saved = (Map) ServerManager.savedLogins.get("Stand-in127.0.0.1" + server.getPort());
		assertEquals("secret", saved.get("password"));
	}
}
