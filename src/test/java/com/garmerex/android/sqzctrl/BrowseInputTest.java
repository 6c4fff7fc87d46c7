/*
 * Drives menu items that take a value and the list title's menu, then waits until the test server
 * holds what the user set. Each test starts from the home menu, reaches an item by clicking its
 * text, sets the value through a spinner, a slider dialog, a selection list, a time picker or the
 * header menu, and polls the server through awaitServer or playlistTracks. Each ends by popping
 * the whole back stack, so that tearDown finds the home menu again.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Menu items that take a value (a choice row, a slider, a selection, a time) and the content header menu. */
public class BrowseInputTest extends AppTestBase {

	@Test
	public void settingsChoiceSliderAndSelectionSetThePlayer() throws Exception {
		awaitHomeMenu();
		// awaitServer asks for this player's status, so its id must be set first.
		pid = activity._mService.getCurrentConnection().getCurrentPlayerId();
		clickText("Settings");
		// the choice row shows the player's repeat mode; the user picks "Playlist"
		final View row = (View) await(new Callable<Object>() {
			public Object call() {
				View t = findText(activity.findViewById(R.id.main_pane), "Playlist Repeat");
				return t == null ? null : t.getParent();
			}
		});
		Spinner spinner = (Spinner) PlayingTest.first(row, Spinner.class);
		// Position 0 is "Off", the player's mode at the start.
		assertEquals(0, spinner.getSelectedItemPosition());
		PlayingTest.select(spinner, 2);
		// awaitServer compares as strings, so 2 matches whether the server answers with a number
		// or a string.
		awaitServer("playlist repeat", 2, "status", "-", 1);
		// and back to "Off"
		PlayingTest.select(spinner, 0);
		awaitServer("playlist repeat", 0, "status", "-", 1);
		// "Bass" answers with a slider from -10 to 10, at 0
		clickText("Bass");
		AlertDialog slider = (AlertDialog) awaitDialog("slider_dialog").getDialog();
		SeekBar bar = (SeekBar) PlayingTest.first(slider.getWindow().getDecorView(), SeekBar.class);
		// Progress runs from 0 to 20 for -10 to 10: progress 10 is 0, so 16 sets bass 6.
		assertEquals(10, bar.getProgress());
		bar.setProgress(16);
		slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitServer("_bass", 6, "mixer", "bass", "?");
		// "Line In Level" answers with choices and a cancel entry: a selection
		clickText("Line In Level");
		AlertDialog selection = (AlertDialog) awaitDialog("selection_dialog").getDialog();
		ListView list = selection.getListView();
		// The list makes its rows here, so findText can see "Medium".
		shadowOf(list).populateItems();
		View medium = row(findText(list, "Medium"));
		list.performItemClick(medium, list.getPositionForView(medium), 0);
		awaitServer("_linein", 50, "mixer", "linein", "?");
		// Returns to the home menu that tearDown waits for.
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Test
	public void timeInputItemSetsTheAlarm() throws Exception {
		awaitHomeMenu();
		pid = activity._mService.getCurrentConnection().getCurrentPlayerId();
		// 23400 s is 6 * 3600 + 30 * 60, the 6:30 the picker must show.
		server.request(pid, "alarm", "23400");
		clickText("Settings");
		clickText("Alarm");
		clickText("Alarm Time");
		// the picker shows the player's alarm time, 6:30; the user sets 7:45
		TimePickerDialog dialog = (TimePickerDialog) awaitDialog("time_input_dialog").getDialog();
		TimePicker picker = (TimePicker) PlayingTest.first(dialog.getWindow().getDecorView(), TimePicker.class);
		assertEquals("6:30", picker.getHour() + ":" + picker.getMinute());
		dialog.updateTime(7, 45);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 7:45 is stored as 27900 s.
		awaitServer("_alarm", 7 * 3600 + 45 * 60, "alarm", "?");
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/** The user taps the title of the list shown; the menu fills once the server's entries arrive. */
	void openHeaderMenu() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		activity.findViewById(R.id.title).performClick();
		// Found right after the tap; its entries come from the server later, hence the wait.
		final ContentHeaderMenu menu = (ContentHeaderMenu) activity.getFragmentManager().findFragmentByTag("header_menu");
		await(new Callable<Object>() {
			public Object call() {
				return menu._contentHeaderMenu.size() > 0 ? menu : null;
			}
		});
		// Runs the work queued on the main looper so the filled menu is shown before clickText
		// looks for its entry.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Object[] playlistTracks() {
		return (Object[]) ((Map) server.request("", "playlists", "tracks", 0, 100, "playlist_id:101")).get("playlisttracks_loop");
	}

	@Test
	public void playlistHeaderMenuDownloadsAndDeletesSongs() throws Exception {
		awaitHomeMenu();
		// Kept so that awaitNewRows counts only the rows this test queues.
		before = rows();
		clickText("My Music");
		clickText("Playlists");
		clickText("Evening");
		awaitText("2. Lantern Song");
		openHeaderMenu();
		clickText(activity.getString(R.string.menu_item_download_playlist_file));
		// The titles come back sorted, not in playlist order.
		assertEquals("[Harbour Lights, Lantern Song, Pier at Midnight]", awaitNewRows(3).toString());
		// delete mode: the user marks "Lantern Song" and is done
		openHeaderMenu();
		clickText("Delete Songs");
		final ContentListFragment fragment = (ContentListFragment) activity._lHelper.getCurrentFragment();
		await(new Callable<Object>() {
			public Object call() {
				return fragment._mActionMode;
			}
		});
		ListView list = fragment.getListView();
		View song = row(findText(list, "2. Lantern Song"));
		list.performItemClick(song, list.getPositionForView(song), 0);
		// The done item goes straight to the action mode's callback instead of through a tap on
		// the bar.
		fragment.mActionModeCallback.onActionItemClicked(fragment._mActionMode, new RoboMenuItem(R.id.done));
		await(new Callable<Object>() {
			public Object call() {
				// Waits both for the server to drop the track and for its row to leave the screen.
				return playlistTracks().length == 2 && findText(activity.findViewById(R.id.main_pane), "2. Lantern Song") == null ? Boolean.TRUE : null;
			}
		});
		assertEquals("Pier at Midnight", ((Map) playlistTracks()[0]).get("title"));
		assertEquals("Harbour Lights", ((Map) playlistTracks()[1]).get("title"));
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
