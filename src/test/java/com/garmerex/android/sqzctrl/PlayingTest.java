/*
 * Tests the phone layout's playing screens: now playing, the playlist, the player menu, the
 * footer, volume and position, player backgrounds and toasts. Each test starts playback with
 * playAlbum, acts through synthetic touches, clicks, spinner selections, key events or server
 * requests made as another controller, and then waits for the server status or the views to
 * follow. Waits use callables that return null until the wanted state holds. The static helpers
 * flick, click, select, first and swipe build gestures and lookups that other test classes reuse
 * as well.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

/** The playing screens of the phone layout against the stand-in server. */
public class PlayingTest extends AppTestBase {

	/**
	 * Sends a horizontal gesture at y = 100: down at fromX, one move at the midpoint, and up at
	 * toX, 20 ms apart. fromX greater than toX flicks to the left.
	 */
	static void flick(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void nowPlayingShowsTheTrackAndAFlickChangesIt() throws Exception {
		playAlbum();
		assertEquals("Night Tide", ((TextView) activity.findViewById(R.id.album)).getText().toString());
		assertEquals("The Quiet Harbour Trio", ((TextView) activity.findViewById(R.id.artist)).getText().toString());
		activity._lHelper.showNowPlaying(true);
		awaitText(R.id.title, "Now Playing 1/3");
		View panel = activity.getFragmentManager().findFragmentByTag("now_playing").getView();
		// A leftward flick from 400 to 50 advances to the next track. Index 1 is the second track,
		// because the index counts from zero.
		flick(panel, 400, 50);
		awaitText(R.id.track, "Pier at Midnight");
		assertEquals(1, ((Number) status().get("playlist_cur_index")).intValue());
		// The menu button opens the track's options: copy song info, download song, the server's items.
		panel.findViewById(R.id.menuButton).performClick();
		// The album line appears only once the track's details are in the menu, so the menu is
		// awaited by that line.
		final AlertDialog menu = (AlertDialog) await(new Callable<Object>() {
			public Object call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && findText(((AlertDialog) d).getListView(), "Album: Night Tide") != null ? d : null;
			}
		});
		View copy = findText(menu.getListView(), activity.getString(R.string.copy_song_info_item));
		menu.getListView().performItemClick(copy, menu.getListView().getPositionForView(copy), 0);
		// Lets the item's click handler run, so the clipboard holds the text before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Title, album, artist and duration, one per line.
		assertEquals("Pier at Midnight\nNight Tide\nThe Quiet Harbour Trio\n3:18", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void playlistPlaysSwipesAwaySavesOverAnExistingPlaylistAndClears() throws Exception {
		playAlbum();
		final ListView list = showPlaylist();
		View row = findText(list, "Slow Current");
		// A tap plays that track.
		list.performItemClick(row, list.getPositionForView(row), 0);
		// Slow Current is the third track, index 2.
		awaitStatus("playlist_cur_index", 2);
		// A swipe to the side takes the first track off.
		swipe(list, 0);
		awaitStatus("playlist_tracks", 2);
		// Save under the name of the stand-in's playlist "Evening": the app asks before it overwrites.
		activity.findViewById(R.id.title).performClick();
		clickText(activity.getString(R.string.save_playlist));
		DialogFragment input = awaitFragment("text_input_dialog");
		((EditText) first(input.getDialog().getWindow().getDecorView(), EditText.class)).setText("Evening");
		((AlertDialog) input.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The name already exists on the server, so a second confirmation dialog appears before
		// the overwrite.
		DialogFragment confirm = awaitFragment("confirm_dialog");
		((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Reads the saved playlist back from the server by id. A count of 2 matches the playlist
		// after the swipe.
		await(new Callable<Object>() {
			public Object call() {
				Map pl = (Map) server.request("", "playlists", "tracks", 0, 10, "playlist_id:101");
				return ((Number) pl.get("count")).intValue() == 2 ? pl : null;
			}
		});
		// Clear, once confirmed, empties the player's playlist.
		activity.findViewById(R.id.title).performClick();
		// the header menu fills again with the playlist's items
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		clickText(activity.getString(R.string.clear_playlist));
		DialogFragment clear = awaitFragment("confirm_clear");
		((AlertDialog) clear.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Zero tracks once the clear has been confirmed.
		awaitStatus("playlist_tracks", 0);
	}

	/** The user asks to clear the playlist; the Yes/No question shows. */
	DialogFragment askToClear() throws Exception {
		// Common start for the two tests below. Waiting for the header to read the playlist title
		// makes sure the header tap opens the playlist's menu.
		playAlbum();
		showPlaylist();
		awaitText(R.id.title, activity.getString(R.string.playlist));
		activity.findViewById(R.id.title).performClick();
		clickText(activity.getString(R.string.clear_playlist));
		return awaitDialog("confirm_clear");
	}

	@Test
	public void backLeavesTheClearQuestionShowing() throws Exception {
		DialogFragment clear = askToClear();
		// Back is sent as a down and an up event, as a key press delivers it.
		clear.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clear.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// The question must survive back. The No click then closes it before the test ends.
		assertTrue(clear.isAdded() && clear.getDialog().isShowing());
		((AlertDialog) clear.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void notificationCloseWhileAwayTakesTheClearQuestionAway() throws Exception {
		askToClear();
		// The user leaves the app with the question open, then closes the app's notification.
		controller.pause().stop().saveInstanceState(new Bundle());
		activity.sendBroadcast(new Intent(ServerManager.REMOTE_CLOSE));
		await(new Callable<Object>() {
			public Object call() {
				// Waits until the service has no current connection and its _disconnectCalled
				// counter reads 0.
				return service.get()._disconnectCalled == 0 && service.get().getCurrentConnection() == null ? true : null;
			}
		});
		assertNull(activity.getFragmentManager().findFragmentByTag("confirm_clear"));
		// Brings the activity back to the foreground and taps the connect menu item.
		controller.restart().start().resume();
		shadowOf(activity).clickMenuItem(R.id.connect);
	}

	/** Opens the player menu from the footer's player name and waits until it has slid in. */
	View openPlayerMenu() throws Exception {
		activity.findViewById(R.id.player_info).performClick();
		final View menu = activity.getFragmentManager().findFragmentById(R.id.player_menu_pane).getView();
		return (View) await(new Callable<Object>() {
			public Object call() {
				return menu.isShown() && menu.getAlpha() == 1 ? menu : null;
			}
		});
	}

	@Test
	public void playerMenuSetsRepeatShuffleSleepDefaultAndSwitchesPlayer() throws Exception {
		playAlbum();
		final View menu = openPlayerMenu();
		select((Spinner) menu.findViewById(R.id.repeat), 2);
		awaitStatus("playlist repeat", 2);
		select((Spinner) menu.findViewById(R.id.shuffle), 1);
		awaitStatus("playlist shuffle", 1);
		// The sleep choices come from the server's sleepsettings.
		final Spinner sleep = (Spinner) menu.findViewById(R.id.sleep);
		// More than two entries shows that the server's sleep settings have arrived, so position 2
		// exists.
		await(new Callable<Object>() {
			public Object call() {
				return sleep.getCount() > 2 ? sleep : null;
			}
		});
		select(sleep, 2);
		awaitStatus("sleep", 900);
		((CheckedTextView) menu.findViewById(R.id.default_player)).performClick();
		// A click on the checked view marks the current player as the default.
		assertTrue(activity._mService.isCurrentPlayerDefault());
		// Position 1 of the player list is the second player, whose name and id are checked next.
		select((Spinner) menu.findViewById(R.id.player_list), 1);
		awaitText(R.id.player_name, "Living Room");
		assertEquals("00:04:20:1a:2b:02", activity._mService.getCurrentConnection().getCurrentPlayerId());
	}

	@Test
	public void playerMenuSwitchesPlayerAfterAListRefreshWhilePaused() throws Exception {
		// The spinners report a selection as a device's do: once, at their next layout, and not for the same position.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The finally block clears the property, so later tests get the default spinner behaviour.
		try {
			playAlbum();
			final View menu = openPlayerMenu();
			// The user leaves the app; meanwhile another controller turns the other player off and the server sends its player list.
			controller.pause();
			// A one-element array, because the anonymous receiver can change an array's element
			// but cannot assign a local variable.
			final int[] lists = { 0 };
			IntentFilter filter = new IntentFilter(ServerManager.RCVD_PLAYER_LIST);
			filter.addCategory(ServerManager.EVENT_SERVER_MANAGER);
			LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					lists[0]++;
				}
			}, filter);
			// Turns the other player off through the server, so a player list arrives while the
			// activity is paused.
			server.request("00:04:20:1a:2b:02", "power", 0);
			await(new Callable<Object>() {
				public Object call() {
					return lists[0] > 0 ? true : null;
				}
			});
			// Back in the app, the user picks the other player.
			controller.resume();
			select((Spinner) menu.findViewById(R.id.player_list), 1);
			awaitText(R.id.player_name, "Living Room");
			assertEquals("00:04:20:1a:2b:02", activity._mService.getCurrentConnection().getCurrentPlayerId());
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	@Test
	public void footerPlaysPausesSkipsShowsStateAndSwitchesPlayerOnLongPress() throws Exception {
		playAlbum();
		final FooterControls footer = (FooterControls) activity.getFragmentManager().findFragmentByTag("footer");
		final View v = footer.getView();
		awaitText(R.id.player_name, "Kitchen");
		// The buttons are found by content description. The first Play click moves the mode to
		// pause and the second moves it back to play.
		click(v, "Play");
		awaitStatus("mode", "pause");
		click(v, "Next");
		awaitStatus("playlist_cur_index", 1);
		click(v, "Previous");
		awaitStatus("playlist_cur_index", 0);
		click(v, "Play");
		awaitStatus("mode", "play");
		// Another controller sets repeat and shuffle: the footer's icons follow.
		server.request(pid, "playlist", "repeat", 1);
		server.request(pid, "playlist", "shuffle", 2);
		await(new Callable<Object>() {
			public Object call() {
				// The icons show repeat and shuffle as drawable levels equal to the server's
				// values.
				return footer._repeat.getDrawable().getLevel() == 1 && footer._shuffle.getDrawable().getLevel() == 2 ? v : null;
			}
		});
		// A long press on the player name offers the players.
		v.findViewById(R.id.player_info).performLongClick();
		final ListView choices = footer._playerSelector.getListView();
		// The choices fill in asynchronously, so the test waits for the other player's name to
		// appear.
		View other = (View) await(new Callable<Object>() {
			public Object call() {
				return findText(choices, "Living Room");
			}
		});
		choices.performItemClick(other, choices.getPositionForView(other), 0);
		awaitText(R.id.player_name, "Living Room");
	}

	@Test
	public void volumeKeysAndSliderSetTheVolumeAndACoverTapSeeks() throws Exception {
		playAlbum();
		// One key press takes the volume to 42 here.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		awaitStatus("mixer volume", 42);
		final VolumeBox volume = (VolumeBox) activity.getFragmentManager().findFragmentById(R.id.position);
		// The slider must be visible and show the new value before it is dragged.
		await(new Callable<Object>() {
			public Object call() {
				return volume._volBar.isShown() && "42".equals(volume._volText.getText().toString()) ? volume : null;
			}
		});
		// Drags the volume slider to three quarters of its width.
		dragOn(volume._volBar, 0.75f, "mixer volume");
		// The player ends at the value the slider shows on release.
		awaitStatus("mixer volume", volume._volText.getText());
		// A tap on the cover shows the position popup; its bar seeks.
		activity.getFragmentManager().findFragmentByTag("now_playing").getView().performClick();
		PositionBox position = (PositionBox) activity.getFragmentManager().findFragmentByTag("position_popup");
		final SeekBar bar = (SeekBar) position.getView().findViewById(R.id.position_seekbar);
		// Waits until the position bar is shown, laid out and has the maximum this test expects,
		// so the drag lands on a usable bar.
		await(new Callable<Object>() {
			public Object call() {
				return bar.isShown() && bar.getWidth() > 0 && bar.getMax() == 241 ? bar : null;
			}
		});
		dragOn(bar, 0.5f, "time");
		awaitPlayingFrom(bar);
	}

	@Test
	public void playerBackgroundIsChosenDarkenedAppliedAndSaved() throws Exception {
		playAlbum();
		activity.findViewById(R.id.player_info).performClick();
		activity.findViewById(R.id.view_chooser_background).performClick();
		final DialogFragment selector = awaitFragment("bg_selector");
		final View body = selector.getDialog().getWindow().getDecorView();
		// Entries: Default, Custom, Azure, Black, ...: the user picks Black and darkens it by half.
		select((Spinner) body.findViewById(R.id.bg_picker), 3);
		final SeekBar darken = (SeekBar) body.findViewById(R.id.bg_darken_amount);
		await(new Callable<Object>() {
			public Object call() {
				return darken.getWidth() > 0 ? darken : null;
			}
		});
		drag(darken, 0.5f);
		((AlertDialog) selector.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PlayerBgInfo saved = SqueezeControl.playerBgSettings.get(pid);
		// Position 3 is stored as 2, the same value Black has in the default-background picker,
		// which has no Default entry.
		assertEquals(2, saved.bg);
		// Around half: a drag to 0.5 gives roughly 50.
		assertTrue(saved.darken > 40 && saved.darken < 60);
		assertEquals(saved.darken / 100f, activity.findViewById(R.id.bgScreen).getAlpha(), 0.001);
		// The per-player settings are also written to preferences, in an entry that names the
		// player id.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("playerBg", "").contains(pid));
	}

	@Test
	public void serverMessagesAndAddedTracksShowAsToasts() throws Exception {
		playAlbum();
		// Another controller shows a message on the player.
		server.request(pid, "display", "Dinner is ready", "Come to the kitchen", 5);
		awaitToast("Dinner is ready");
		assertTrue(findText(ShadowToast.getLatestToast().getView(), "Come to the kitchen") != null);
		// A track added from the app: the server's brief "added" message shows with the track.
		PlaylistManager.addTrack("4");
		awaitToast("Added to playlist");
		assertTrue(findText(ShadowToast.getLatestToast().getView(), "Birch Road") != null);
	}

	/**
	 * Waits for the newest toast that has a view containing the text. A toast with no view is
	 * skipped.
	 */
	void awaitToast(final String text) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				Toast t = ShadowToast.getLatestToast();
				return t != null && t.getView() != null && findText(t.getView(), text) != null ? t : null;
			}
		});
	}

	/**
	 * Clicks the first touchable view whose content description equals description, and fails with
	 * that description when none matches. Buttons are found this way because their labels exist
	 * only as descriptions.
	 */
	static void click(View parent, String description) {
		for (View v : parent.getTouchables())
			if (description.equals(v.getContentDescription())) {
				v.performClick();
				return;
			}
		throw new AssertionError("no " + description);
	}

	/** The user picks an entry of a drop-down list. */
	static void select(Spinner spinner, int position) {
		// Running the main looper lets the spinner's selection listeners run before select
		// returns.
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for a fragment with that tag to be added. One of another type would fail on the cast.
	 */
	DialogFragment awaitFragment(final String tag) throws Exception {
		return (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				return activity.getFragmentManager().findFragmentByTag(tag);
			}
		});
	}

	/**
	 * Depth-first, pre-order search: v itself, then each child in order. Returns null when nothing
	 * matches.
	 */
	static View first(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static void swipe(ListView list, int position) {
		// Converts the adapter position to a child index. The row must be visible, or getChildAt
		// returns null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The gesture runs along the row's vertical centre. With a width of 480 the moves go to
		// 160 and then 384, from a start at x = 10.
		float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w / 3, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, w * 0.8f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.8f, y, 0));
	}
}
