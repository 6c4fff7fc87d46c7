package com.garmerex.android.sqzctrl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.MusicServer;

/**
 * Shared set-up for the service tests: a stand-in server on 127.0.0.1, the settings pointed at
 * it, and ServerManager created and bound as the app binds it.
 */
abstract class ServerManagerTestBase {
	static final String[] ACTIONS = { ServerManager.HAVE_PLAYER, ServerManager.LOGIN_REQ,
		ServerManager.DISCOVERY_SUCCESS, ServerManager.PLAYER_STATUS, ServerManager.MYSB_REG,
		ServerManager.SERVER_CONNECTED, ServerManager.NO_SERVER, ServerManager.CONNECT_ERROR };
	MusicServer server;
	ServiceController<ServerManager> controller;
	ServerManager sm;
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	final List<Intent> events = Collections.synchronizedList(new ArrayList<Intent>());
	final BroadcastReceiver collector = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			events.add(intent);
		}
	};

	@Before
	public void freshProcess() throws Exception {
		FreshProcess.reset();
	}

	/** Starts the stand-in (no discovery port) and saves it as the last server used. */
	void startServer(String login) throws Exception {
		server = new MusicServer(0, -1, login);
		server.start();
		prefs.edit().putString("lastServerInfo",
				JSON.toString(new ServerInfo("Stand-in", "127.0.0.1", "" + server.getPort()))).apply();
	}

	/** Creates and binds the service; it loads the saved settings on creation. */
	void bindService() {
		controller = Robolectric.buildService(ServerManager.class).create().bind();
		sm = controller.get();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS)
			filter.addAction(action);
		filter.addCategory(ServerManager.EVENT_SERVER_MANAGER);
		LocalBroadcastManager.getInstance(context).registerReceiver(collector, filter);
	}

	/** Connects, waits for the player, and has the app load and play the first album. */
	void playAlbum() throws Exception {
		sm.connect(null, null);
		awaitEvent(ServerManager.HAVE_PLAYER);
		awaitEvent(ServerManager.PLAYER_STATUS);
		PlaylistManager.addAlbum("1");
		awaitStatus("play");
	}

	/** Waits for a PLAYER_STATUS broadcast that reports the given mode. */
	Intent awaitStatus(String mode) throws Exception {
		Intent status;
		do {
			status = awaitEvent(ServerManager.PLAYER_STATUS);
		} while (!mode.equals(status.getStringExtra("mode")));
		return status;
	}

	/** Gives the Wi-Fi shadow 127.0.0.1 with an all-ones netmask, so broadcasts go to loopback. */
	void useLoopbackWifi() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	Intent awaitEvent(final String action) throws Exception {
		final Intent[] found = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (events) {
					for (Intent i : events)
						if (action.equals(i.getAction())) {
							found[0] = i;
							events.remove(i);
							return true;
						}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out; received " + events);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(collector);
		try {
			if (controller != null)
				controller.unbind().destroy();
		} finally {
			if (server != null)
				server.stop();
		}
	}
}
