/*
 * Drives further browse screens against the test server: an image-viewer slideshow opened from the
 * album-art menu and, in a landscape tablet configuration, the jukebox album grid, whose tile
 * opens a popup listing the album's tracks. Each step waits on a callable for the UI or the player
 * status to reach the expected state instead of sleeping. playlistTracks and awaitTracks check
 * that the server's player status and the app's own playlist count agree. Each test ends by going
 * back to the home menu or the full view, so the next test starts from there.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmerex.android.a.d;
import com.garmerex.android.sqzctrl.dialog.AlbumPopup;
import com.garmerex.android.sqzctrl.server.PlayerStatus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class BrowseMoreTest extends AppTestBase {

	/**
	 * JUnit runs this after every test in the class, whether it passed or failed.
	 */
	@After
	public void noPurchase() {
		d.setTestPurchase(null);
	}

	@Test
	public void slideshowItemOpensTheImageViewerWithCaptions() throws Exception {
		awaitHomeMenu();
		tap("My Music");
		tap("Album Art");
		tap("The Quiet Harbour Trio");
		// Waits until the current fragment is a resumed ImageViewerFragment, so the getView calls
		// below only run once the fragment has come up; returning null keeps await polling.
		final ImageViewerFragment viewer = (ImageViewerFragment) await(new Callable<Object>() {
			public Object call() {
				return activity._lHelper.getCurrentFragment() instanceof ImageViewerFragment && activity._lHelper.getCurrentFragment().isResumed()
						? activity._lHelper.getCurrentFragment() : null;
			}
		});
		assertEquals("The Quiet Harbour Trio", viewer.getTitle());
		ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.viewPager);
		TextView caption = (TextView) viewer.getView().findViewById(R.id.caption);
		// The artist has two slideshow items, so the pager holds two pages and the caption starts
		// with the first item's text.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Harbour Lights Live (2008)", caption.getText().toString());
		// The first image's url must point at the local test server's address and port, under
		// /music/.
		assertTrue(((String) ((Map) viewer.getImageList().get(0)).get("url")).startsWith("http://127.0.0.1:" + server.getPort() + "/music/"));
		// the user pages on: the caption follows
		pager.setCurrentItem(1, false);
		// Running the main looper's queued work lets the page change reach the caption before it
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Night Tide (2004)", caption.getText().toString());
		// a tap on the image hides the caption
		pager.getChildAt(0).findViewById(R.id.img).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After the tap, the viewer's _captionVisible field must read false.
		assertFalse(viewer._captionVisible);
		// Pops the whole back stack so the next test starts from the home menu.
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Reads the track count from the current connection's player status, or returns -1 while no
	 * status has arrived, so a wait for 0 is not met by a missing status.
	 */
	long playlistTracks() {
		PlayerStatus status = activity._mService.getCurrentConnection().getCurrentPlayerStatus();
		return status == null ? -1 : status.playlistTracks;
	}

	/**
	 * Blocks until the server-reported count and PlaylistManager.getCount() both equal n, so each
	 * step after an add sees the updated playlist.
	 */
	void awaitTracks(final int n) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				// the app's own playlist has caught up as well
				return playlistTracks() == n && PlaylistManager.getCount() == n ? Boolean.TRUE : null;
			}
		});
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void albumPopupListsTheTracksAndAddsThem() throws Exception {
		// tablet mode, bought in the store
		TabletTest.enterTabletMode(this);
		// Starts from an empty playlist, so the counts after the three adds below are n, n + 1 and
		// n + 2.
		awaitTracks(0);
		activity.switchViewType(LayoutHelper.JUKEBOX_VIEW);
		// Waits until the album grid fragment has at least one non-null album loaded, so the first
		// album's title can be read.
		final AlbumGridFragment grid = (AlbumGridFragment) await(new Callable<Object>() {
			public Object call() {
				AlbumGridFragment f = (AlbumGridFragment) activity.getFragmentManager().findFragmentByTag("album_grid");
				return f != null && f._albumList != null && !f._albumList.isEmpty() && f._albumList.get(0) != null ? f : null;
			}
		});
		// The first album's name, compared with the popup title later.
		String album = (String) ((HashMap) grid._albumList.get(0)).get("album");
		// the user taps the first tile
		final com.garmerex.android.widget.HGridView tiles = (com.garmerex.android.widget.HGridView) await(new Callable<Object>() {
			public Object call() {
				View v = activity.findViewById(R.id.album_grid_pane);
				// findGrid returns null until an HGridView with children exists, so await keeps
				// polling while the tiles are laid out.
				return findGrid(v);
			}
		});
		View tile = tiles.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Aims at the tile's centre in the grid's visible frame; subtracting getScrollX turns the
		// child's layout position into its on-screen position. For example, a tile at left 400,
		// width 200, with scroll 300, gives x = 400 + 100 − 300 = 200.
		float x = tile.getLeft() + tile.getWidth() / 2 - tiles.getScrollX(), y = tile.getTop() + tile.getHeight() / 2;
		// A down event and an up event 50 ms later at the same point make up a tap on the tile.
		tiles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		tiles.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		final AlbumPopup popup = (AlbumPopup) await(new Callable<Object>() {
			public Object call() {
				AlbumPopup p = (AlbumPopup) activity.getFragmentManager().findFragmentByTag("album_popup");
				// Waits until the popup's dialog exists and its track list has rows.
				return p != null && p.getDialog() != null && ((ListView) p.getDialog().findViewById(R.id.track_list)).getCount() > 0 ? p : null;
			}
		});
		View dialog = popup.getDialog().getWindow().getDecorView();
		assertEquals(album, ((TextView) dialog.findViewById(R.id.album_title)).getText().toString());
		final ListView list = (ListView) dialog.findViewById(R.id.track_list);
		final int n = list.getCount();
		await(new Callable<Object>() {
			public Object call() {
				// populateItems makes the shadow ListView create its child views, so getChildAt
				// works below; the wait ends when every track has a child view.
				shadowOf(list).populateItems();
				return list.getChildCount() == n ? list : null;
			}
		});
		// "Add album", then a tap on a track adds it, then the track's menu inserts it
		dialog.findViewById(R.id.add_album).performClick();
		awaitTracks(n);
		// Tapping the first track adds it once more, taking the count from n to n + 1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		awaitTracks(n + 1);
		// A long press on the second row opens a menu dialog; the wait below finds its
		// insert-into-playlist entry by text.
		list.getChildAt(1).performLongClick();
		View insert = (View) await(new Callable<Object>() {
			public Object call() {
				android.app.Dialog menu = ShadowDialog.getLatestDialog();
				return menu != null && menu.isShowing() ? findText(menu.getWindow().getDecorView(), activity.getString(R.string.insert_into_playlist)) : null;
			}
		});
		clickRow(insert);
		// Inserting the second track adds one more, giving n + 2.
		awaitTracks(n + 2);
		popup.dismiss();
		// Switching back to the full view restores the home menu for the next test.
		activity.switchViewType(LayoutHelper.FULL_VIEW);
		awaitHomeMenu();
	}

	/**
	 * Depth-first search for the first HGridView under v that already has children. An HGridView
	 * with no children counts as not found, and the search goes on through its siblings; returns
	 * null if nothing matches.
	 */
	static Object findGrid(View v) {
		if (v instanceof com.garmerex.android.widget.HGridView)
			return ((android.view.ViewGroup) v).getChildCount() > 0 ? v : null;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			Object g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}
}
