/*
 * Exercises the browse and home-menu paths against the test server: a home menu that follows
 * server changes, nested content lists, item context menus, search counts, help topics, the
 * edit-home screens, a player's saved home-menu order, and text input items. Tests find rows by
 * their shown text inside the main pane and wait on callables instead of sleeping. awaitGone,
 * editText and position are the shared search helpers. Several tests end by popping the whole back
 * stack so the next one starts at the home menu.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.Test;

import com.garmerex.android.sqzctrl.server.PlayerStatus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class BrowseTest extends AppTestBase {

	/** Waits until the main pane no longer shows the text. */
	void awaitGone(final String text) throws Exception {
		// Returns the text as a non-null marker once findText no longer finds it, since a null
		// result keeps await polling.
		await(new Callable<Object>() {
			public Object call() {
				return findText(activity.findViewById(R.id.main_pane), text) == null ? text : null;
			}
		});
	}

	@Test
	public void homeMenuFollowsTheServerAndOpensNodes() throws Exception {
		awaitHomeMenu();
		// Before any favourite exists, the home menu has no Favorites entry.
		assertNull(findText(activity.findViewById(R.id.main_pane), "Favorites"));
		// Another controller saves a favourite: the server adds a Favorites entry to the home menu.
		activity._mService.getCurrentConnection().sendServerCmd(null, "favorites", "add", "url:file:///music/track4.mp3", "title:Birch Road");
		awaitText("Favorites");
		// Deleting item 0, the favourite just added, makes the entry leave the home menu again.
		activity._mService.getCurrentConnection().sendServerCmd(null, "favorites", "delete", "item_id:0");
		awaitGone("Favorites");
		tap("My Music");
		awaitText("Genres");
		// Opening My Music replaces the home list, so the home menu's Settings entry is gone.
		awaitGone("Settings");
		// home, as LayoutHelper goes there
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		awaitText("Settings");
	}

	@Test
	public void contentListsOpenFromTheMenuAndFromEachOther() throws Exception {
		awaitHomeMenu();
		tap("My Music");
		tap("Albums");
		awaitText("Harbour Lights Live");
		tap("Lantern Songs");
		awaitText("3. Winter Ferry");
		// Back from the album's tracks returns to the album list, which still shows Night Tide.
		activity.getFragmentManager().popBackStackImmediate();
		awaitText("Night Tide");
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Test
	public void itemContextMenuRunsTheServersActions() throws Exception {
		awaitHomeMenu();
		tap("My Music");
		tap("Albums");
		choose("Lantern Songs", "Play now");
		await(new Callable<Object>() {
			public Object call() {
				PlayerStatus status = activity._mService.getCurrentConnection().getCurrentPlayerStatus();
				// Play now loads the album's three tracks, so the wait ends when playlistTracks
				// reaches 3.
				return status != null && status.playlistTracks == 3 ? status : null;
			}
		});
		// The command's reply jumps to Now Playing (it cancels a list query still running); back returns to the albums.
		final SlidingLinearLayout panels = (SlidingLinearLayout) activity.findViewById(R.id.panel);
		await(new Callable<Object>() {
			public Object call() {
				return panels.getCurrentPanelIdx() == 1 ? panels : null;
			}
		});
		activity.onBackPressed();
		tap("Night Tide");
		// Saving a track to favourites gives the home menu a Favorites entry, which is opened
		// after the stack is popped.
		choose("2. Pier at Midnight", "Save to Favorites");
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		tap("Favorites");
		awaitText("Pier at Midnight");
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Test
	public void searchCountsOpenTheirResultList() throws Exception {
		awaitHomeMenu();
		activity._searchBoxHelper.handleSearchClick();
		((android.widget.SearchView) activity.findViewById(R.id.action_search)).setQuery("harbour", false);
		final TextView albums = (TextView) activity.findViewById(R.id.RandomMixSearchResultAlbums);
		final TextView songs = (TextView) activity.findViewById(R.id.RandomMixSearchResultSongs);
		await(new Callable<Object>() {
			public Object call() {
				// Both counters must show 1 for the query harbour: one matching album and one
				// matching song.
				return "1".equals(albums.getText().toString()) && "1".equals(songs.getText().toString()) ? albums : null;
			}
		});
		activity.findViewById(R.id.SearchAlbums).performClick();
		awaitText("Harbour Lights Live");
		// The result list holds only matching albums, so Night Tide must be absent.
		assertNull(findText(activity.findViewById(R.id.main_pane), "Night Tide"));
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Test
	public void helpShowsItsTopicsWithTheirPages() throws Exception {
		awaitHomeMenu();
		shadowOf(activity).clickMenuItem(R.id.help);
		// The menu click only records the intent for the help screen; the activity is then built
		// and set up from that intent by hand.
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		ExpandableListView list = help.get().getExpandableListView();
		String[] topics = activity.getResources().getStringArray(R.array.helpGroups);
		assertNotNull(findText(list, topics[1]));
		list.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Asks the adapter for group 1's first child directly. That child is a WebView whose last
		// loaded URL must name the asset at the same index of helpData.
		WebView page = (WebView) list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/" + activity.getResources().getStringArray(R.array.helpData)[1], url);
		// Opening the asset shows the file exists; open throws if it does not, which fails the
		// test.
		help.get().getAssets().open(url.substring("file:///android_asset/".length())).close();
		help.pause().stop().destroy();
	}

	@Test
	public void editHomeReordersTheHomeMenu() throws Exception {
		// Records My Music's list position in the home menu before the edit.
		final int before = position(awaitHomeMenu());
		shadowOf(activity).clickMenuItem(R.id.edit_home);
		ActivityController<EditHomeActivity> edit = Robolectric.buildActivity(EditHomeActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		final EditHomeFragment sort = (EditHomeFragment) edit.get().getFragmentManager().findFragmentById(R.id.EditHomeFragment);
		View row = (View) await(new Callable<Object>() {
			public Object call() {
				return findText(sort.getListView(), "My Music");
			}
		});
		// the user drags "My Music" one row down
		int from = position(row);
		// drop(from, from + 1) moves the row one place down, as a drag would.
		sort.drop(from, from + 1);
		edit.pause().stop().destroy();
		// Pausing and resuming the main activity must bring the reordered home menu into the main
		// pane.
		controller.pause().resume();
		await(new Callable<Object>() {
			public Object call() {
				View v = findText(activity.findViewById(R.id.main_pane), "My Music");
				// The new position must be exactly one below the old one; for example, 2 becomes
				// 3.
				return v != null && position(v) == before + 1 ? v : null;
			}
		});
	}

	@Test
	public void editHomeItemsGroupOpensFromTheKeyboard() throws Exception {
		awaitHomeMenu();
		shadowOf(activity).clickMenuItem(R.id.edit_home);
		ActivityController<EditHomeActivity> edit = Robolectric.buildActivity(EditHomeActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		findText(edit.get().getWindow().getDecorView(), "Choose items").performClick();
		// The Choose items click starts a second EditHomeActivity, whose intent is read from the
		// first one's shadow.
		ActivityController<EditHomeActivity> items = Robolectric.buildActivity(EditHomeActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup();
		final ExpandableListView list = (ExpandableListView) ((EditHomeItemsFragment) items.get().getFragmentManager()
				.findFragmentById(R.id.EditHomeItemsFragment)).getListView();
		View group = (View) await(new Callable<Object>() {
			public Object call() {
				return findText(list, "My Music");
			}
		});
		// a D-pad centre on the group row: no touch came before, so the row has no tag
		clickRow(group);
		// Albums appears only once the My Music group has expanded, which shows the click on the
		// untagged row opened it.
		await(new Callable<Object>() {
			public Object call() {
				return findText(list, "Albums");
			}
		});
		items.pause().stop().destroy();
		edit.pause().stop().destroy();
	}

	@Test
	public void savedHomeListKeepsItsFirstEntryFirst() throws Exception {
		awaitHomeMenu();
		// The Living Room's saved home list starts with Settings, which comes after My Music by name.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("00:04:20:1a:2b:02_menu", JSON.toString(new Object[] { "settings", "myMusic" })).apply();
		final FooterControls footer = (FooterControls) activity.getFragmentManager().findFragmentByTag("footer");
		// A long press on the footer's player info opens the player selector.
		footer.getView().findViewById(R.id.player_info).performLongClick();
		clickRow((View) await(new Callable<Object>() {
			public Object call() {
				return findText(footer._playerSelector.getListView(), "Living Room");
			}
		}));
		// The home menu built for the Living Room (no Extras in its list) shows Settings above My Music.
		View[] rows = (View[]) await(new Callable<Object>() {
			public Object call() {
				View pane = activity.findViewById(R.id.main_pane);
				View settings = findText(pane, "Settings"), music = findText(pane, "My Music");
				// Extras being absent marks the menu as the one built for the Living Room rather
				// than the previous player's.
				return findText(pane, "Extras") == null && settings != null && music != null ? new View[] { settings, music } : null;
			}
		});
		assertTrue("Settings, first in the saved list, shows first", position(rows[0]) < position(rows[1]));
	}

	/**
	 * Depth-first search for the first EditText under v, or null if there is none.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The list position of the row that holds the view. */
	static int position(View v) {
		View row = row(v);
		// Asks the row's parent, cast to AdapterView, for the row's adapter position; the cast
		// throws if that parent is not an AdapterView.
		return ((AdapterView) row.getParent()).getPositionForView(row);
	}

	@Test
	public void inputItemAsksForTextAndOpensTheResults() throws Exception {
		awaitHomeMenu();
		tap("My Music");
		tap("Search");
		DialogFragment input = (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				// findFragmentByTag returns null until tapping Search has shown the
				// text_input_dialog fragment.
				return activity.getFragmentManager().findFragmentByTag("text_input_dialog");
			}
		});
		AlertDialog dialog = (AlertDialog) input.getDialog();
		editText(dialog.getWindow().getDecorView()).setText("lantern");
		// Submitting lantern must list the matching track and album, while the non-matching Night
		// Tide stays absent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitText("2. Lantern Song");
		awaitText("Lantern Songs");
		assertNull(findText(activity.findViewById(R.id.main_pane), "Night Tide"));
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
