package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.garmerex.android.a.d;
import com.garmerex.android.widget.HGridView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;
import java.util.concurrent.Callable;

/** Tablet mode: the panel buttons, the now playing strip, the footer's seek bar, the volume drag of the player view, the album grid's service after a quick switch and a restart. */
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletMoreTest extends AppTestBase {

	@After
	public void noPurchase() {
		d.setTestPurchase(null);
	}

	/** A finger on the button and off again. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Waits until the panel's translation (x, or y when upright) comes to that place. */
	static void awaitPanel(final View panel, final boolean y, final float at) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				return (y ? panel.getTranslationY() : panel.getTranslationX()) == at ? panel : null;
			}
		});
	}

	@Test
	public void panelButtonsInLandscape() throws Exception {
		TabletTest.enterTabletMode(this);
		View middle = activity.findViewById(R.id.panelMiddle), right = activity.findViewById(R.id.panelRight);
		View btnM = activity.findViewById(R.id.btnM), btnR = activity.findViewById(R.id.btnR);
		float open = middle.getTranslationX();
		assertTrue(open > 0 && right.getTranslationX() == open);
		// btnM closes the open now playing panel over the menus; btnR then closes the playlist over it.
		tap(btnM);
		awaitPanel(middle, false, 0);
		tap(btnR);
		awaitPanel(right, false, 0);
		// btnR opens the closed playlist again, btnM now playing.
		tap(btnR);
		awaitPanel(right, false, open);
		tap(btnM);
		awaitPanel(middle, false, open);
		// With now playing open, btnR closes it first and then the playlist.
		tap(btnR);
		awaitPanel(middle, false, 0);
		awaitPanel(right, false, 0);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port")
	public void panelButtonsInPortrait() throws Exception {
		TabletTest.enterTabletMode(this);
		View middle = activity.findViewById(R.id.midLayout), right = activity.findViewById(R.id.rightLayout);
		float openX = middle.getTranslationX(), openY = right.getTranslationY();
		assertTrue(openX > 0 && openY > 0);
		// Upright, the playlist slides up from below: each button toggles its own panel.
		tap(activity.findViewById(R.id.imageListButton));
		awaitPanel(middle, false, 0);
		tap(activity.findViewById(R.id.rightImagePanel));
		awaitPanel(right, true, 0);
		tap(activity.findViewById(R.id.rightImagePanel));
		awaitPanel(right, true, openY);
		tap(activity.findViewById(R.id.imageListButton));
		awaitPanel(middle, false, openX);
	}

	@Test
	public void aTileOfTheNowPlayingStripPlaysItsTrack() throws Exception {
		TabletTest.enterTabletMode(this);
		playAlbum();
		final View strip = activity.findViewById(R.id.HPlaylistView);
		View tile = (View) await(new Callable<Object>() {
			public Object call() {
				View title = findText(strip, "Slow Current");
				return title != null && title.getWidth() > 0 ? title : null;
			}
		});
		while (tile.getParent() != strip)
			tile = (View) tile.getParent();
		float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		awaitStatus("playlist_cur_index", 2);
	}

	@Test
	public void theFootersSeekBarSeeks() throws Exception {
		TabletTest.enterTabletMode(this);
		playAlbum();
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		await(new Callable<Object>() {
			public Object call() {
				return bar.isShown() && bar.getWidth() > 0 && bar.getMax() == 241 ? bar : null;
			}
		});
		dragOn(bar, 0.5f, "time");
		awaitPlayingFrom(bar);
	}

	@Test
	public void dragUpOnTheCoversTurnsTheVolumeUp() throws Exception {
		TabletTest.enterTabletMode(this);
		playAlbum();
		activity.switchViewType(LayoutHelper.PLAYER_VIEW);
		View page = (View) await(new Callable<Object>() {
			public Object call() {
				return findText(activity.findViewById(R.id.pager_container), "Low Water");
			}
		});
		View container = activity.findViewById(R.id.pager_container);
		while (!(page.getParent() instanceof android.support.v4.view.ViewPager))
			page = (View) page.getParent();
		// The finger goes down on the current cover and moves up, taking its time.
		int[] c = new int[2], p = new int[2];
		container.getLocationInWindow(c);
		page.getLocationInWindow(p);
		float x = p[0] - c[0] + page.getWidth() / 2f, y = p[1] - c[1] + page.getHeight() * 0.8f;
		long t = SystemClock.uptimeMillis();
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			TabletTest.idle(50);
			container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x, y - 30 * i, 0));
		}
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, y - 240, 0));
		awaitRange("mixer volume", 41, 100);
		// A drag is no tap: the player still plays.
		assertEquals("play", status().get("mode"));
		activity.switchViewType(LayoutHelper.FULL_VIEW);
	}

	@Test
	public void jukeboxLeftAtOnce() throws Exception {
		TabletTest.enterTabletMode(this);
		// The user leaves the jukebox as soon as its album grid has started, before its delayed bind is due.
		activity.switchViewType(LayoutHelper.JUKEBOX_VIEW);
		await(new Callable<Object>() {
			public Object call() {
				return activity.getFragmentManager().findFragmentByTag("album_grid");
			}
		});
		activity.switchViewType(LayoutHelper.FULL_VIEW);
		// the time of the grid's delayed bind passes
		TabletTest.idle(500);
		assertTrue(activity.getFragmentManager().findFragmentByTag("album_grid") == null);
		awaitHomeMenu();
	}

	/** Tablet mode in the jukebox view, its grid filled with the albums. */
	AlbumGridFragment jukebox() throws Exception {
		TabletTest.enterTabletMode(this);
		activity.switchViewType(LayoutHelper.JUKEBOX_VIEW);
		return (AlbumGridFragment) await(new Callable<Object>() {
			public Object call() {
				AlbumGridFragment f = (AlbumGridFragment) activity.getFragmentManager().findFragmentByTag("album_grid");
				return f != null && f._albumList != null && !f._albumList.isEmpty() && f._albumList.get(0) != null ? f : null;
			}
		});
	}

	@Test
	public void jukeboxSortsAfterTheAppComesBack() throws Exception {
		final AlbumGridFragment grid = jukebox();
		// The user leaves the app and comes back, then sorts the albums by name.
		controller.pause().stop();
		controller.restart().start().resume();
		// the grid binds the service again after its start
		await(new Callable<Object>() {
			public Object call() {
				return grid._mService;
			}
		});
		final Object byName = ((Map) ((Object[]) ((Map) server.request("", "albums", 0, 1, "sort:album", "tags:jal")).get("albums_loop"))[0]).get("album");
		assertFalse(byName.equals(((Map) grid._albumList.get(0)).get("album")));
		activity.findViewById(R.id.albumgrid_sort).performClick();
		android.widget.PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.menu_sort_date_added));
		await(new Callable<Object>() {
			public Object call() {
				Object a = grid._albumList.isEmpty() ? null : grid._albumList.get(0);
				return a != null && byName.equals(((Map) a).get("album")) ? a : null;
			}
		});
		activity.switchViewType(LayoutHelper.FULL_VIEW);
	}

	/** Picks the item of the header button's popup menu. */
	void pick(int button, int item) {
		activity.findViewById(button).performClick();
		android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}

	/** Waits until the first tile of the grid shows, laid out, and the button's level and the saved setting are that value. */
	View awaitTile(final AlbumGridFragment grid, final Class<?> type, final int button, final String key, final int value) throws Exception {
		return (View) await(new Callable<Object>() {
			public Object call() {
				View g = ((ViewGroup) grid.getView()).getChildAt(0);
				View tile = type.isInstance(g) ? ((ViewGroup) g).getChildAt(0) : null;
				boolean set = ((ImageButton) activity.findViewById(button)).getDrawable().getLevel() == value
						&& PreferenceManager.getDefaultSharedPreferences(activity).getInt(key, 0) == value;
				return set && tile != null && !tile.isLayoutRequested() && tile.getWidth() > 0 ? tile : null;
			}
		});
	}

	/** Waits until a tile's caption shows the text and takes room on the screen. */
	static void awaitCaption(final View grid, final String text) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				View caption = findText(grid, text);
				return caption != null && caption.isShown() && caption.getHeight() > 0 ? caption : null;
			}
		});
	}

	@Test
	public void jukeboxHeaderSetsTilesCaptionsAndOrientation() throws Exception {
		final AlbumGridFragment grid = jukebox();
		View small = awaitTile(grid, HGridView.class, R.id.albumgrid_size, "jukeboxAlbumTileSize", 0);
		int smallWidth = small.findViewById(R.id.album_item_art).getWidth();
		// Large tiles: the grid's tiles grow.
		pick(R.id.albumgrid_size, R.id.menu_size_large);
		View large = awaitTile(grid, HGridView.class, R.id.albumgrid_size, "jukeboxAlbumTileSize", AlbumGridFragment.TILE_LARGE);
		int largeWidth = large.findViewById(R.id.album_item_art).getWidth();
		assertTrue(largeWidth > smallWidth);
		// Album and artist info: tiles with artwork get the artist as caption (in rows one tile high it has no room, the columns below give it room).
		// The album slots are filled on the main thread once the reply is in.
		final String artist = (String) ((Map) await(new Callable<Object>() {
			public Object call() {
				return grid._albumList.isEmpty() ? null : grid._albumList.get(0);
			}
		})).get("artist");
		assertTrue(findText(grid.getView(), artist) == null);
		pick(R.id.albumgrid_info, R.id.menu_info_both);
		awaitTile(grid, HGridView.class, R.id.albumgrid_info, "jukeboxAlbumInfoType", AlbumGridFragment.ALBUM_INFO_ARTIST);
		awaitCaption(grid.getView(), artist);
		// The other orientation: a vertical grid of columns as wide as the large tiles, captions shown.
		pick(R.id.albumgrid_jump, R.id.menu_orientation_horizontal);
		View tile = awaitTile(grid, GridView.class, R.id.albumgrid_jump, "jukeboxGridOrientation", AlbumGridFragment.VERTICAL_GRID);
		GridView columns = (GridView) tile.getParent();
		assertEquals(columns.getColumnWidth(), tile.findViewById(R.id.album_item_art).getWidth());
		assertTrue(columns.getNumColumns() > 1);
		awaitCaption(columns, artist);
		activity.switchViewType(LayoutHelper.FULL_VIEW);
	}
}
