/*
 * Tests the playlist panel's drag and track menu, the default background and the next-track line,
 * with the player first set playing by playAlbum. Each test drives the views with touch events,
 * clicks and menu calls, then checks the result in the views or by asking the server directly.
 * Waits use await, whose callables return null while the wanted state is missing and the found
 * object once it holds. The helpers row and titles are shared by the tests.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** More of the playing screens: the playlist panel's drag and track menu, the default background, the next track. */
public class PlayingPanelTest extends AppTestBase {

	/**
	 * Finds the view with that text in the list and hands it to the row(View) overload; callers
	 * then use the returned view's bounds and child views as the row's.
	 */
	static View row(ListView list, String title) {
		return row(findText(list, title));
	}

	/** The titles of the player's playlist, as another controller would ask for them. */
	List<Object> titles() {
		// Reads the order from the server rather than from the list, so a test sees what the
		// server actually holds. At most 10 entries are asked for, and each loop entry's "title"
		// is kept in playlist order.
		List<Object> titles = new ArrayList<Object>();
		for (Object t : (Object[]) ((Map) server.request(pid, "status", 0, 10)).get("playlist_loop"))
			titles.add(((Map) t).get("title"));
		return titles;
	}

	@Test
	public void dragMovesATrackDownThePlaylist() throws Exception {
		playAlbum();
		final ReorderDeleteListView list = (ReorderDeleteListView) showPlaylist();
		View from = row(list, "Low Water"), to = row(list, "Slow Current");
		// Every event uses the same x, a third of the width. y and toY are the vertical centres of
		// the source and target rows.
		float x = list.getWidth() / 3f, y = from.getTop() + from.getHeight() / 2f, toY = to.getTop() + to.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger rests on the row until the long press picks it up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		// Low Water is the first track, so a drag position of 0 shows the long press picked up
		// that row.
		assertEquals(0, list._dragPos);
		t = SystemClock.uptimeMillis();
		// Four moves in equal steps, the last landing on toY. With y at 50 and toY at 250 they go
		// to 100, 150, 200 and 250, 20 ms apart.
		for (int i = 1; i <= 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 4, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
		// The reorder reaches the server asynchronously, so this polls until Low Water has moved
		// from first to last.
		await(new Callable<Object>() {
			public Object call() {
				return "[Pier at Midnight, Slow Current, Low Water]".equals(titles().toString()) ? Boolean.TRUE : null;
			}
		});
	}

	@Test
	public void trackMenuButtonOffersTheServersItemsAndDownloadsTheTrack() throws Exception {
		// Records the rows already present, so awaitNewRows(1) yields only the row this download
		// adds.
		before = rows();
		playAlbum();
		ListView list = showPlaylist();
		row(list, "Pier at Midnight").findViewById(R.id.imageButton).performClick();
		// The menu shows placeholders until the server's "more" items for the track arrive.
		final AlertDialog menu = (AlertDialog) await(new Callable<Object>() {
			public Object call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing() && findText(((AlertDialog) d).getListView(), "Title: Pier at Midnight") != null ? d : null;
			}
		});
		// The item is located by its text and clicked at its own position, as a user's tap on it
		// would be.
		View download = findText(menu.getListView(), activity.getString(R.string.download_song));
		menu.getListView().performItemClick(download, menu.getListView().getPositionForView(download), 0);
		// Exactly one new row, carrying the menu's track title.
		assertEquals("[Pier at Midnight]", awaitNewRows(1).toString());
	}

	@Test
	public void defaultBackgroundFromTheOptionsMenuShowsOnAPlayerWithoutItsOwn() throws Exception {
		playAlbum();
		// The options menu offers the default background while the app's screens are laid out.
		Menu options = new RoboMenu(activity);
		// Prepare runs after create, so the item's visibility is the one the prepare step sets.
		activity.onCreateOptionsMenu(options);
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.default_bg).isVisible());
		activity.onOptionsItemSelected(options.findItem(R.id.default_bg));
		// The selector is shown through a fragment transaction, so its tag appears only after the
		// looper runs.
		final DialogFragment selector = (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				return activity.getFragmentManager().findFragmentByTag("bg_selector");
			}
		});
		final View body = selector.getDialog().getWindow().getDecorView();
		// Entries: Custom, Azure, Black, ...: the user picks Black and darkens it by a third.
		final Spinner picker = (Spinner) body.findViewById(R.id.bg_picker);
		// Waits until the picker shows its starting entry, position 1 (Azure in the order above),
		// before picking. The later pick at position 2 therefore comes after that starting entry
		// has been set.
		await(new Callable<Object>() {
			public Object call() {
				return picker.getSelectedItemPosition() == 1 ? picker : null;
			}
		});
		PlayingTest.select(picker, 2);
		final SeekBar darken = (SeekBar) body.findViewById(R.id.bg_darken_amount);
		// The drag helper works on the bar's width, so the bar must be laid out first.
		await(new Callable<Object>() {
			public Object call() {
				return darken.getWidth() > 0 ? darken : null;
			}
		});
		drag(darken, 0.3f);
		((AlertDialog) selector.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored choice is the picker position, 2 for Black.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("defaultBg", 1));
		int saved = PreferenceManager.getDefaultSharedPreferences(activity).getInt("defaultDarkenBg", 0);
		// A range rather than exactly 30, because the drag point becomes a progress value only
		// approximately.
		assertTrue(saved > 20 && saved < 40);
		// The current player has no background of its own: the screen shows the default.
		assertTrue(SqueezeControl.playerBgSettings.get(pid) == null);
		assertEquals(2, activity._bgHelper._bgChoice);
		// The darkening shows as the screen overlay's alpha: a saved 30 gives 0.3.
		assertEquals(saved / 100f, activity.findViewById(R.id.bgScreen).getAlpha(), 0.001);
	}

	@Test
	@Config(qualifiers = "land")
	public void phoneInLandscapeShowsTheNextTrack() throws Exception {
		playAlbum();
		// The landscape qualifier gives the layout with the next-track line. The track after the
		// first one is Pier at Midnight.
		awaitText(R.id.nextTitle, "Pier at Midnight");
		assertTrue(activity.findViewById(R.id.nextContainer).isShown());
	}
}
