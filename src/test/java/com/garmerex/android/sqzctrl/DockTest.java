package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

/** A phone put into a desk dock shows the big docked screen. */
public class DockTest extends AppTestBase {

	/** With album 1 playing, the phone goes into a desk dock and shows the docked screen with its first track. */
	MainActivity dock() throws Exception {
		// The phone goes into a desk dock, which also starts charging it.
		shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_DESK);
		new SqzCtrlReceiver().onReceive(activity, new Intent(Intent.ACTION_POWER_CONNECTED));
		final MainActivity docked = (MainActivity) await(new Callable<Object>() {
			public Object call() {
				MainActivity a = controller.get();
				TextView track = (TextView) a.findViewById(R.id.track_name);
				return a.findViewById(R.id.docked_view_fragment) != null && track != null
						&& "Low Water".equals(track.getText().toString()) ? a : null;
			}
		});
		activity = docked;
		return docked;
	}

	@Test
	public void dockEventShowsTheDockedScreen() throws Exception {
		playAlbum();
		final MainActivity docked = dock();
		assertEquals("Night Tide", ((TextView) docked.findViewById(R.id.album_name)).getText().toString());
		// A tap pauses, a flick goes to the next track.
		View screen = docked.getFragmentManager().findFragmentById(R.id.docked_view_fragment).getView();
		int w = screen.getWidth();
		TabletTest.drag(screen, w / 2, w / 2);
		awaitStatus("mode", "pause");
		TabletTest.drag(screen, w * 0.9f, w * 0.1f);
		await(new Callable<Object>() {
			public Object call() {
				TextView track = (TextView) docked.findViewById(R.id.track_name);
				return "Pier at Midnight".equals(track.getText().toString()) ? track : null;
			}
		});
		// Dragging up turns the volume up.
		long t = android.os.SystemClock.uptimeMillis();
		int h = screen.getHeight();
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w / 2, h * 0.8f, 0));
		for (int i = 1; i <= 8; i++, shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)))
			screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, android.view.MotionEvent.ACTION_MOVE, w / 2, h * (0.8f - 0.07f * i), 0));
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, w / 2, h * 0.24f, 0));
		awaitRange("mixer volume", 41, 100);
	}

	@Test
	public void indicatorsFollowAnotherController() throws Exception {
		playAlbum();
		final PhoneDockViewFragment dock = (PhoneDockViewFragment) dock().getFragmentManager().findFragmentById(R.id.docked_view_fragment);
		// Another controller sets repeat all, shuffle by song and a sleep timer of 15 minutes.
		server.request(pid, "playlist", "repeat", 2);
		server.request(pid, "playlist", "shuffle", 1);
		server.request(pid, "sleep", 900);
		await(new Callable<Object>() {
			public Object call() {
				return dock._repeat.getDrawable().getLevel() == 2 && dock._shuffle.getDrawable().getLevel() == 1
						&& dock._sleep.getVisibility() == View.VISIBLE ? dock : null;
			}
		});
		// It cancels the sleep timer and repeat.
		server.request(pid, "sleep", 0);
		server.request(pid, "playlist", "repeat", 0);
		await(new Callable<Object>() {
			public Object call() {
				return dock._repeat.getDrawable().getLevel() == 0 && dock._sleep.getVisibility() == View.INVISIBLE ? dock : null;
			}
		});
	}

	@Test
	public void dockingWithAListOpenAndUndocking() throws Exception {
		playAlbum();
		tap("My Music");
		tap("Albums");
		awaitList("Night Tide");
		dock();
		// Out of the dock: the phone screen comes back with its home menu.
		shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
		new SqzCtrlReceiver().onReceive(activity, new Intent(Intent.ACTION_POWER_DISCONNECTED));
		activity = (MainActivity) await(new Callable<Object>() {
			public Object call() {
				return controller.get().findViewById(R.id.main_pane) != null ? controller.get() : null;
			}
		});
		awaitHomeMenu();
	}

	@Override
	public void tearDown() throws Exception {
		closeApp();
		server.stop();
	}
}
