package com.garmerex.android.sqzctrl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.garmerex.android.sqzctrl.download.DownloadDatabaseHelper;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import standin.MusicServer;

/**
 * The app started as the launcher starts it, with the user's settings pointing at the stand-in
 * server on 127.0.0.1; the tests of the app's screens build on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	MusicServer server;
	ServiceController<ServerManager> service;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new MusicServer(0, -1, null);
		server.start();
		Context context = RuntimeEnvironment.getApplication();
		// A server the user entered by hand and selected in the settings.
		ServerInfo info = new ServerInfo("Stand-in", "127.0.0.1", "" + server.getPort());
		info.userDefined = true;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("serverList", JSON.toString(new ServerInfo[] { info }))
				.putInt("selectedServer", 0).apply();
		startApp();
	}

	/** The host's part of a start with the saved settings: Wi-Fi, battery, the bound service, MainActivity. */
	void startApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// On Wi-Fi: discovery broadcasts go to loopback.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// The system keeps the battery state as a sticky broadcast: on battery.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		FreshProcess.reset();
		// Robolectric starts no service on a bind: the host creates it and hands its binder out.
		service = Robolectric.buildService(ServerManager.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ServerManager.class), service.get().onBind(new Intent(context, ServerManager.class)));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The first start shows the welcome dialog; the user closes it.
		DialogFragment welcome = (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				return activity.getFragmentManager().findFragmentByTag("welcome");
			}
		});
		((AlertDialog) welcome.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	View awaitHomeMenu() throws Exception {
		return awaitText("My Music");
	}

	/** Waits until the main pane shows the text. */
	View awaitText(final String text) throws Exception {
		return (View) await(new Callable<Object>() {
			public Object call() {
				return findText(activity.findViewById(R.id.main_pane), text);
			}
		});
	}

	/** The user taps the row of the main pane that shows the text. */
	void tap(String text) throws Exception {
		clickRow(awaitText(text));
	}

	/** The list row that holds the view. */
	static View row(View v) {
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		return v;
	}

	/** Clicks the list row that holds the view. */
	static void clickRow(View v) {
		View row = row(v);
		AdapterView list = (AdapterView) row.getParent();
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	// The playing screens' tests: a player busy with album 1 and the user's taps.
	SqueezeCmd cmd;
	String pid;

	/** The user plays album 1 ("Night Tide", 3 tracks) from the app; the now playing panel shows its first track. */
	void playAlbum() throws Exception {
		awaitHomeMenu();
		cmd = (SqueezeCmd) await(new Callable<Object>() {
			public Object call() {
				SqueezeCmd c = activity._mService.getCurrentConnection();
				return c != null && c.isPlayerReady() ? c : null;
			}
		});
		pid = cmd.getCurrentPlayerId();
		PlaylistManager.addAlbum("1");
		awaitText(R.id.track, "Low Water");
	}

	/** The playlist panel once its rows show the album's tracks. */
	ListView showPlaylist() throws Exception {
		activity._lHelper.showPlaylist();
		final ListView list = (ListView) activity.findViewById(R.id.songList);
		await(new Callable<Object>() {
			public Object call() {
				return findText(list, "Slow Current") != null && list.getChildCount() == 3 ? list : null;
			}
		});
		return list;
	}

	/** The stand-in's status of the player, as another controller would ask for it. */
	Map status() {
		return (Map) server.request(pid, "status", "-", 1);
	}

	void awaitText(final int id, final String text) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				TextView v = (TextView) activity.findViewById(id);
				return v != null && text.equals(v.getText().toString()) ? v : null;
			}
		});
	}

	/** Waits until the player's status holds a number from one bound to the other. */
	void awaitRange(final String key, final double from, final double to) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				double v = ((Number) status().get(key)).doubleValue();
				return v >= from && v <= to ? Boolean.TRUE : null;
			}
		});
	}

	/** The user puts a finger on the bar and lets it go at that fraction of its width. */
	static void drag(SeekBar bar, float fraction) throws Exception {
		drag(bar, fraction, null, fraction);
	}

	/**
	 * The user puts a finger on the bar at the first fraction of its width and, once the call
	 * (if any) returns non-null, drags on to the last fraction and lets go.
	 */
	static void drag(SeekBar bar, float first, Callable<Object> between, float last) throws Exception {
		float left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight(), y = bar.getHeight() / 2f;
		float a = left + width * first, x = left + width * last;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a - 5, y, 0));
		// the finger takes its time: a bar sends nothing within the millisecond it was touched
		Thread.sleep(20);
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, a, y, 0));
		if (between != null)
			await(between);
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The user puts a finger on the bar a quarter of the way to that fraction of its width and,
	 * once the player's value under the key has moved, within the 300 ms that the position and
	 * volume bars hold their next send back, drags on to the fraction and lets go.
	 */
	void dragOn(SeekBar bar, float fraction, final String key) throws Exception {
		final double before = ((Number) status().get(key)).doubleValue();
		drag(bar, fraction / 4, new Callable<Object>() {
			public Object call() {
				return Math.abs(((Number) status().get(key)).doubleValue() - before) > 5 ? true : null;
			}
		}, fraction);
	}

	/** The player's time, once it plays on from the bar's value since now (the bar just let go). */
	void awaitPlayingFrom(SeekBar bar) throws Exception {
		final int seconds = bar.getProgress();
		final long released = System.currentTimeMillis();
		await(new Callable<Object>() {
			public Object call() {
				double time = ((Number) status().get("time")).doubleValue();
				double from = time - (System.currentTimeMillis() - released) / 1000.0;
				return from >= seconds - 2 && from <= seconds + 0.01 ? Boolean.TRUE : null;
			}
		});
	}

	void awaitStatus(String key, Object value) throws Exception {
		awaitServer(key, value, "status", "-", 1);
	}

	/** The stand-in's answer to a command of the player, once it holds the value. */
	void awaitServer(final String key, final Object value, final Object... cmd) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				return String.valueOf(value).equals(String.valueOf(((Map) server.request(pid, cmd)).get(key))) ? Boolean.TRUE : null;
			}
		});
	}

	/** Waits until the screen shows the dialog of the tag. */
	DialogFragment awaitDialog(final String tag) throws Exception {
		return (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				DialogFragment d = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag);
				return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
			}
		});
	}

	/** Waits until the content list shown has a row with the text. */
	ContentListFragment awaitList(final String text) throws Exception {
		return (ContentListFragment) await(new Callable<Object>() {
			public Object call() {
				Object f = activity._lHelper.getCurrentFragment();
				return f instanceof ContentListFragment && ((ContentListFragment) f).isResumed()
						&& findText(((ContentListFragment) f)._contentList, text) != null ? f : null;
			}
		});
	}

	/** The user long-presses the row that shows the text and picks an entry of its menu. */
	void choose(String text, final String entry) throws Exception {
		row(awaitText(text)).performLongClick();
		// The menu opens when the server's actions arrive.
		View v = (View) await(new Callable<Object>() {
			public Object call() {
				android.app.Dialog menu = ShadowDialog.getLatestDialog();
				return menu != null && menu.isShowing() ? findText(menu.getWindow().getDecorView(), entry) : null;
			}
		});
		clickRow(v);
	}

	/** The download list's titles when the test began. */
	List<String> before;

	/** The titles queued since the test began (the download list outlives a test). */
	List<String> awaitNewRows(final int count) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				return rows().size() == before.size() + count ? Boolean.TRUE : null;
			}
		});
		List<String> rows = rows();
		for (String t : before)
			rows.remove(t);
		return rows;
	}

	/** The download list's titles, sorted. */
	List<String> rows() {
		return downloadRows(activity, false);
	}

	/** The download list's rows as "title" or "title:status", sorted. */
	public static List<String> downloadRows(Context context, boolean withStatus) {
		List<String> rows = new ArrayList<String>();
		DownloadDatabaseHelper db = DownloadDatabaseHelper.getInstance(context);
		db.open();
		Cursor c = db.getDownloadList();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("title")) + (withStatus ? ":" + c.getInt(c.getColumnIndex("status")) : ""));
		c.close();
		db.close();
		Collections.sort(rows);
		return rows;
	}

	void clickText(final String text) throws Exception {
		View v = (View) await(new Callable<Object>() {
			public Object call() {
				return findText(activity.getWindow().getDecorView(), text);
			}
		});
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		if (v.getParent() instanceof AdapterView) {
			AdapterView a = (AdapterView) v.getParent();
			a.performItemClick(v, a.getPositionForView(v), 0);
		} else
			v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the main looper until the call returns non-null, for at most 20 s. */
	static Object await(Callable<Object> call) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Object result;
		while ((result = call.call()) == null) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// the app's clock moves on with the real one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return result;
	}

	@After
	public void tearDown() throws Exception {
		try {
			// The start runs to its end before the service goes, so none of its broadcasts is late.
			awaitHomeMenu();
			closeApp();
		} finally {
			server.stop();
		}
	}

	/** The screen goes, then the service; broadcasts already queued reach each receiver before it goes. */
	void closeApp() {
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		controller.stop();
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}
}
