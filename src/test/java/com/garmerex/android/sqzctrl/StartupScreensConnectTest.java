package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.MusicServer;

/**
 * The start-up screens met on the way to a connection: no server, a connection error, a login, a
 * broken connection and the account server joining. Each test starts the app with its own server
 * settings.
 */
public class StartupScreensConnectTest extends AppTestBase {

	@Override
	@Before
	public void setUp() {
		// each test starts the app itself
	}

	/**
	 * Starts the stand-in (with a login if given) and the app with the given saved servers; a
	 * saved port "0" is the stand-in's.
	 */
	void launch(String login, ServerInfo... saved) throws Exception {
		server = new MusicServer(0, -1, login);
		server.start();
		for (ServerInfo info : saved)
			if (info.port.equals("0"))
				info.port = "" + server.getPort();
		Context context = RuntimeEnvironment.getApplication();
		if (saved.length > 0)
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("serverList", JSON.toString(saved)).putInt("selectedServer", 0).apply();
		startApp();
	}

	ServerInfo standIn(String name, int port) {
		ServerInfo info = new ServerInfo(name, "127.0.0.1", "" + port);
		info.userDefined = true;
		return info;
	}

	void awaitConnectedTo(final int port) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService.isConnected() && ("" + port).equals(activity._mService.getCurrentConnection().getPort())
						&& activity.havePlayer ? true : null;
			}
		});
	}

	/** The user acts once the failed connection has closed. */
	void awaitClosed() throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService._disconnectCalled == 0 ? true : null;
			}
		});
	}

	static void click(DialogFragment d, int which) {
		((AlertDialog) d.getDialog()).getButton(which).performClick();
	}

	/** The registered account server, at the address and port its settings give. */
	MusicServer startAccount() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isMySBRegistered", true).apply();
		MusicServer account = new MusicServer(0, -1, null);
		account.start();
		context.getSharedPreferences("mySBPrefs", 0).edit().putString("address", "127.0.0.1")
				.putString("port", "" + account.getPort()).apply();
		return account;
	}

	@Test
	public void noServerFoundOffersTheAccountServer() throws Exception {
		// No saved server and none answers discovery; the account server is known.
		MusicServer account = startAccount();
		try {
			launch(null);
			DialogFragment noServer = awaitDialog("no_server");
			awaitClosed();
			click(noServer, AlertDialog.BUTTON_POSITIVE);
			awaitConnectedTo(account.getPort());
			assertEquals(1, ServerManager.currentServerType);
		} finally {
			tearDown();
			account.stop();
		}
	}

	@Test
	public void accountServerJoinsTheLocalServer() throws Exception {
		MusicServer account = startAccount();
		try {
			launch(null, standIn("Stand-in", 0));
			awaitHomeMenu();
			// The home header menu: the user ticks the account server once its search for servers is over.
			activity.findViewById(R.id.title).performClick();
			await(new Callable<Object>() {
				public Object call() {
					return activity.findViewById(R.id.server_spinner).getVisibility() == View.GONE ? true : null;
				}
			});
			activity.findViewById(R.id.use_mysb).performClick();
			// Both servers' players are listed, and the home menu is there.
			await(new Callable<Object>() {
				public Object call() {
					return activity._mService.isConnected(ServerManager.MYSB_SERVER)
							&& activity._mService.getPlayerChoices().size() == 4 ? true : null;
				}
			});
			awaitHomeMenu();
		} finally {
			tearDown();
			account.stop();
		}
	}

	@Test
	public void connectErrorRetriesAndOffersOtherServers() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int deadPort = socket.getLocalPort();
		socket.close();
		// The user gave the gone server a short network delay: the app gives up after 2 s.
		ServerInfo gone = standIn("Gone", deadPort);
		gone.maxNetworkDelay = 2000;
		ServerInfo live = standIn("Stand-in", 0);
		// entered at another time than the first
		live.id = gone.id + 1;
		launch(null, gone, live);
		DialogFragment first = awaitDialog("connect_error");
		awaitClosed();
		// Retry connects again, and fails again.
		click(first, AlertDialog.BUTTON_POSITIVE);
		final DialogFragment old = first;
		DialogFragment second = (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("connect_error");
				return d != null && d != old && d.getDialog() != null ? d : null;
			}
		});
		assertNotSame(first, second);
		// Another server: the saved ones are offered; the chosen one is connected to.
		click(second, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog selector = (AlertDialog) awaitDialog("server_selector").getDialog();
		assertEquals("Stand-in", selector.getListView().getItemAtPosition(1));
		awaitClosed();
		shadowOf(selector).clickOnItem(1);
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService.isConnected()
						&& ("" + server.getPort()).equals(activity._mService.getCurrentConnection().getPort()) ? true : null;
			}
		});
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("selectedServer", 0));
	}

	/** Waits for the login dialog and types the user name and password into it. */
	AlertDialog typeLogin(String username, String password) throws Exception {
		AlertDialog login = (AlertDialog) awaitDialog("login").getDialog();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		return login;
	}

	@Test
	public void loginIsAskedForAndTheSavedLoginIsUsedNextTime() throws Exception {
		launch("user:pw", standIn("Stand-in", 0));
		AlertDialog login = typeLogin("user", "pw");
		((CheckBox) login.findViewById(R.id.saveLogin)).setChecked(true);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitConnectedTo(server.getPort());
		// Next time: the saved login connects without asking.
		activity._mService.disconnect();
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService._disconnectCalled == 0 && !activity.havePlayer ? true : null;
			}
		});
		activity._mService.connect(null, null);
		awaitConnectedTo(server.getPort());
		assertNull(activity.getFragmentManager().findFragmentByTag("login"));
	}

	@Test
	public void aPasswordIsSentWithItsLeadingAndTrailingSpaces() throws Exception {
		launch("user: pw ", standIn("Stand-in", 0));
		AlertDialog login = typeLogin("user", " pw ");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitConnectedTo(server.getPort());
	}

	@Test
	public void aLoginRequestShowsTheLoginDialogAlone() throws Exception {
		launch("user:pw", standIn("Stand-in", 0));
		// A wrong password: the login is asked for again.
		final AlertDialog first = typeLogin("user", "wrong");
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog login = (AlertDialog) await(new Callable<Object>() {
			public Object call() {
				DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("login");
				return d != null && d.getDialog() != first && d.getDialog().isShowing() ? d.getDialog() : null;
			}
		});
		((EditText) login.findViewById(R.id.username)).setText("user");
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitConnectedTo(server.getPort());
		// No error dialog came with either request.
		assertNull(activity.getFragmentManager().findFragmentByTag("error"));
		assertNull(activity.getFragmentManager().findFragmentByTag("connect_error"));
	}

	@Test
	public void brokenConnectionAndErrorDialogs() throws Exception {
		launch(null, standIn("Stand-in", 0));
		awaitConnectedTo(server.getPort());
		server.stop();
		DialogFragment broken = awaitDialog("connection_broken");
		assertFalse(broken.isCancelable());
		// Its dismissal disconnects and shows the error, with a restart.
		click(broken, AlertDialog.BUTTON_NEGATIVE);
		DialogFragment error = awaitDialog("error");
		assertEquals(true, error.getArguments().getBoolean("restart"));
		click(error, AlertDialog.BUTTON_POSITIVE);
		// A server without players: the no-player error, without a restart.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ServerManager.NO_PLAYER)
				.addCategory(ServerManager.EVENT_SERVER_MANAGER));
		DialogFragment noPlayer = awaitDialog("no_player");
		assertEquals(activity.getString(R.string.no_player), shadowOf((AlertDialog) noPlayer.getDialog()).getMessage().toString());
		assertFalse(noPlayer.getArguments().getBoolean("restart"));
		assertFalse(activity.isFinishing());
	}

	@Override
	@After
	public void tearDown() throws Exception {
		if (controller == null)
			return;
		try {
			// A closing connection ends before the service goes.
			await(new Callable<Object>() {
				public Object call() {
					return activity._mService == null || activity._mService._disconnectCalled == 0 ? true : null;
				}
			});
		} finally {
			closeApp();
			server.stop();
			controller = null;
		}
	}
}
