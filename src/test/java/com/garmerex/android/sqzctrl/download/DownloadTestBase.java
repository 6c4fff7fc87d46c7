package com.garmerex.android.sqzctrl.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.garmerex.android.sqzctrl.AppTestBase;
import com.garmerex.android.sqzctrl.ContentFragment.ListTypes;
import com.garmerex.android.sqzctrl.ContentListFragment;
import com.garmerex.android.sqzctrl.MainActivity.ItemTypes;
import com.garmerex.android.sqzctrl.ServerInfo;
import com.garmerex.android.sqzctrl.ServerManager;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.MusicServer;

/**
 * Shared set-up for the download tests: the stand-in server on 127.0.0.1 asking for a login,
 * ServerManager created, bound and logged in as the app does it (it sets up SongDownloadManager),
 * and DownloadService run the way the system runs a started service.
 */
abstract class DownloadTestBase {
	MusicServer server;
	ServiceController<ServerManager> manager;
	ServiceController<DownloadService> downloads;
	Application context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			events.add(intent.getAction());
		}
	};

	@Before
	public void connect() throws Exception {
		// The queue's helper is a process-wide single instance; each test has a fresh app.
		Field helper = DownloadDatabaseHelper.class.getDeclaredField("sInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		// The battery state the system always holds (the screen checks the charger).
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		server = new MusicServer(0, -1, "user:secret");
		server.start();
		prefs.edit().putString("lastServerInfo",
				JSON.toString(new ServerInfo("Stand-in", "127.0.0.1", "" + server.getPort()))).apply();
		ServerManager.serverList = null;
		ServerManager.savedLogins = null;
		ServerManager.defaultPlayers = null;
		ServerManager.setCurrentLocalServer(context, null);
		manager = Robolectric.buildService(ServerManager.class).create().bind();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ServerManager.LOGIN_REQ);
		filter.addAction(ServerManager.HAVE_PLAYER);
		filter.addAction(ServerManager.PLAYER_STATUS);
		filter.addAction(SongDownloadManager.STATUS);
		filter.addCategory(ServerManager.EVENT_SERVER_MANAGER);
		filter.addCategory(SongDownloadManager.EVENT_DOWNLOAD_MANAGER);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		manager.get().connect(null, null);
		awaitEvent(ServerManager.LOGIN_REQ);
		// What the login dialog sends.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ServerManager.LOGIN)
				.addCategory(ServerManager.EVENT_SERVER_MANAGER)
				.putExtra("username", "user").putExtra("password", "secret").putExtra("saveLogin", false));
		awaitEvent(ServerManager.HAVE_PLAYER);
		// The player's first status makes it ready for playlist commands; the app's burst of
		// requests on connecting is let pass too (a playlist change sent right after the first
		// status sometimes never reaches PlaylistManager).
		awaitEvent(ServerManager.PLAYER_STATUS);
		Thread.sleep(1000);
	}

	/** A list row's download entry, as the browse lists click it. */
	void click(ListTypes type, int id) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("downloadId", id);
		params.put("type", type);
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("downloadParams", params);
		ContentListFragment.contentClick(manager.get().getCurrentConnection(), null, "download", 0, item, null,
				ItemTypes.DEFAULT, false);
	}

	/**
	 * Runs DownloadService with the intents the app started it with, as the system would, up to
	 * the first one that is not a status query.
	 */
	Intent runDownloadService() throws Exception {
		final Intent[] started = new Intent[1];
		do {
			await(new Callable<Boolean>() {
				public Boolean call() {
					started[0] = shadowOf(context).getNextStartedService();
					return started[0] != null;
				}
			});
			if (!started[0].getComponent().getClassName().equals(DownloadService.class.getName()))
				continue;
			if (downloads == null)
				downloads = Robolectric.buildService(DownloadService.class, started[0]).create();
			// Stop-all has removed the downloads; the system reports each as complete (to the
			// receivers still registered, as in complete()).
			synchronized (downloads.get()._downloads) {
				if (started[0].getBooleanExtra("stopAll", false))
					for (Object ticket : downloads.get()._downloads.keySet().toArray())
						if (downloadManager().getRequest((Long) ticket) == null)
							context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
									.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (Long) ticket));
				shadowOf(Looper.getMainLooper()).idle();
			}
			downloads.withIntent(started[0]).startCommand(0, 1);
		} while (!started[0].getComponent().getClassName().equals(DownloadService.class.getName())
				|| started[0].getBooleanExtra("status", false));
		return started[0];
	}

	ShadowRequest awaitRequest(final int count) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return downloadManager().getRequestCount() == count;
			}
		});
		return Shadow.extract(downloadManager().getRequest(count - 1));
	}

	/** Does the system's part: fetches the request from the stand-in, saves it, reports completion. */
	void complete(ShadowRequest request) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
		for (Pair<String, String> header : request.getRequestHeaders())
			http.setRequestProperty(header.first, header.second);
		File file = new File(request.getDestination().getPath());
		file.getParentFile().mkdirs();
		InputStream in = http.getInputStream();
		FileOutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		out.close();
		in.close();
		// The system tells only the receivers still registered: the service's own status check
		// must not see the end and unregister before the report is handled (the shadow would
		// still hand it to the unregistered receiver).
		synchronized (downloads.get()._downloads) {
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	ShadowDownloadManager downloadManager() {
		return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/** The queue's rows as "title:status", sorted. */
	List<String> rows() {
		return AppTestBase.downloadRows(context, true);
	}

	void awaitRows(final List<String> expected) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows().equals(expected);
			}
		});
	}

	void awaitEvent(final String action) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return events.remove(action);
			}
		});
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out; rows " + rows());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@After
	public void tearDown() throws Exception {
		try {
			// Stops the queue as the screen's stop-all does, and lets the service wind down.
			if (downloads != null) {
				SongDownloadManager.stopDownload(-1, -1);
				while (!runDownloadService().getBooleanExtra("stopAll", false))
					;
				Field queue = DownloadService.class.getDeclaredField("_cExec");
				queue.setAccessible(true);
				final ThreadPoolExecutor queueThread = (ThreadPoolExecutor) queue.get(null);
				await(new Callable<Boolean>() {
					public Boolean call() {
						synchronized (downloads.get()._downloads) {
							return queueThread.getCompletedTaskCount() == queueThread.getTaskCount() && downloads.get()._downloads.isEmpty();
						}
					}
				});
			}
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			if (manager != null)
				manager.unbind().destroy();
			if (server != null)
				server.stop();
		}
	}
}
