/*
 * Tests the header menus of the phone layout's playing panels against the test server. On the
 * playlist panel it covers deleting and downloading; on the now playing panel it covers
 * downloading, copying the song info, and opening the track menu after a disconnect. playAlbum
 * saves rows() into before ahead of playback, so the rows present before a test's downloads are
 * known. openHeaderMenu and openNowPlayingMenu wait for the panel's content and let the slide
 * finish before tapping the title bar.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;
import java.util.concurrent.Callable;

/** More of the playing screens of the phone layout: the header menus of the playlist and now playing panels. */
public class PlayingMoreTest extends AppTestBase {

	@Override
	void playAlbum() throws Exception {
		// Taken before super.playAlbum, so the baseline holds none of the rows this test goes on
		// to add.
		before = rows();
		super.playAlbum();
	}

	/** The user taps the playlist panel's title once the panel has slid in. */
	void openHeaderMenu() throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.songList);
		await(new Callable<Object>() {
			public Object call() {
				// Slow Current is listed once the album's tracks have loaded into the playlist.
				return findText(list, "Slow Current");
			}
		});
		// Advances the main looper by one second so the panel's slide has finished before the
		// title is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		activity.findViewById(R.id.title).performClick();
	}

	@Test
	public void playlistDeleteModeRemovesTheChosenTracks() throws Exception {
		playAlbum();
		final ListView list = showPlaylist();
		View first = findText(list, "Slow Current");
		openHeaderMenu();
		clickText(activity.getString(R.string.remove));
		final PlaylistFragment fragment = (PlaylistFragment) activity.getFragmentManager().findFragmentByTag("playlist");
		await(new Callable<Object>() {
			public Object call() {
				// _mActionMode stays null until Remove has started the action mode, so await waits
				// for it.
				return fragment._mActionMode;
			}
		});
		// Taps now mark tracks instead of playing them; Done removes the marked ones.
		list.performItemClick(first, list.getPositionForView(first), 0);
		View low = findText(list, "Low Water");
		list.performItemClick(low, list.getPositionForView(low), 0);
		// Done is sent through the action mode callback as a fake menu item carrying R.id.done.
		fragment.mActionModeCallback.onActionItemClicked(fragment._mActionMode, new RoboMenuItem(R.id.done));
		// Two of the three tracks were marked, which leaves one: Pier at Midnight.
		awaitStatus("playlist_tracks", 1);
		assertEquals("Pier at Midnight", ((Map) ((Object[]) status().get("playlist_loop"))[0]).get("title"));
		// Once the removal is done, the action mode must have ended.
		assertTrue(fragment._mActionMode == null);
	}

	@Test
	public void playlistDownloadQueuesItsTracks() throws Exception {
		playAlbum();
		activity._lHelper.showPlaylist();
		openHeaderMenu();
		clickText(activity.getString(R.string.download_playlist));
		// All three album tracks are queued, compared as the string form of the new rows.
		assertEquals("[Low Water, Pier at Midnight, Slow Current]", awaitNewRows(3).toString());
	}

	/** The user opens the now playing panel's header menu: the current track's options. */
	void openNowPlayingMenu() throws Exception {
		playAlbum();
		activity._lHelper.showNowPlaying(true);
		await(new Callable<Object>() {
			public Object call() {
				TextView v = (TextView) activity.findViewById(R.id.title);
				// Now Playing 1/3 means the first of the album's three tracks is current.
				return "Now Playing 1/3".equals(v.getText().toString()) ? v : null;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		activity.findViewById(R.id.title).performClick();
	}

	@Test
	public void nowPlayingHeaderMenuDownloadsTheSong() throws Exception {
		openNowPlayingMenu();
		clickText("Download");
		assertEquals("[Low Water]", awaitNewRows(1).toString());
	}

	@Test
	public void nowPlayingHeaderMenuCopiesTheSongInfo() throws Exception {
		openNowPlayingMenu();
		clickText(activity.getString(R.string.copy_song_info_item));
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the track, album, artist and duration, one per line.
		assertEquals("Low Water\nNight Tide\nThe Quiet Harbour Trio\n4:01", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void nowPlayingTrackMenuOpensAfterTheUserDisconnects() throws Exception {
		playAlbum();
		activity._lHelper.showNowPlaying(true);
		awaitText(R.id.title, "Now Playing 1/3");
		// The user disconnects from the options menu: the app goes back to the main panel.
		shadowOf(activity).clickMenuItem(R.id.connect);
		await(new Callable<Object>() {
			public Object call() {
				// Waits until the connection is gone and _disconnectCalled is back at 0.
				return activity._mService._disconnectCalled == 0 && activity._mService.getCurrentConnection() == null ? true : null;
			}
		});
		// A swipe to the left brings the now playing panel back; the user taps its menu button.
		final SlidingLinearLayout panels = (SlidingLinearLayout) activity.findViewById(R.id.panel);
		// The swipe runs from 90% to 10% of the width in four moves of 20% each, 20 ms apart.
		float w = panels.getWidth(), y = panels.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		panels.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 4; i++)
			panels.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.2f * i), y, 0));
		panels.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		await(new Callable<Object>() {
			public Object call() {
				// Index 1 with scrollX equal to one panel width means the now playing panel is
				// fully in view.
				return panels.getCurrentPanelIdx() == 1 && panels.getScrollX() == panels.getWidth() ? true : null;
			}
		});
		activity.getFragmentManager().findFragmentByTag("now_playing").getView().findViewById(R.id.menuButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the menu button while no connection exists must not finish the activity.
		assertFalse(activity.isFinishing());
		// The user connects again.
		shadowOf(activity).clickMenuItem(R.id.connect);
	}
}
