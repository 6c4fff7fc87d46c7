package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Callable;

/** A content list longer than one request: the stand-in's 101 artists. */
public class BrowseListTest extends AppTestBase {

	/** The user opens My Music, Artists; returns the list once it is shown. */
	ContentListFragment openArtists() throws Exception {
		awaitHomeMenu();
		clickText("My Music");
		clickText("Artists");
		return awaitList("Alder Quartet");
	}

	/** Waits until the list shows the text. */
	static View awaitRow(final ListView list, final String text) throws Exception {
		return (View) await(new Callable<Object>() {
			public Object call() {
				return findText(list, text);
			}
		});
	}

	@Test
	public void scrollingDownLoadsTheNextPage() throws Exception {
		final ContentListFragment artists = openArtists();
		assertEquals(101, artists._list.size());
		assertNull(artists._list.get(100));
		// the user scrolls down to the end of the list
		final ListView list = artists._contentList;
		await(new Callable<Object>() {
			public Object call() {
				list.scrollListBy(200);
				shadowOf(Looper.getMainLooper()).idle();
				return findText(list, "Zinnia Ensemble");
			}
		});
		assertEquals("Zinnia Ensemble", ((Map) artists._list.get(100)).get("text"));
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/** Waits until the list has n items and shows one row text but not the other. */
	static void awaitRows(final ContentListFragment f, final int n, final String shown, final String hidden) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				return f._contentList.getCount() == n && findText(f._contentList, hidden) == null ? findText(f._contentList, shown) : null;
			}
		});
	}

	@Test
	public void filterTextNarrowsTheListAndClearRestoresIt() throws Exception {
		final ContentListFragment artists = openArtists();
		View bar = artists.getView().findViewById(R.id.filter_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// the user types: the server sends the matching artists only
		((EditText) bar.findViewById(R.id.filter_text)).setText("quartet");
		awaitRows(artists, 13, "Echo Quartet", "Amber Choir");
		// the clear button brings the whole list back
		bar.findViewById(R.id.filter_clear).performClick();
		awaitRows(artists, 101, "Amber Choir", "Echo Quartet");
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Test
	public void jumpListLetterScrollsToItsFirstItem() throws Exception {
		final ContentListFragment artists = openArtists();
		final View button = artists.getView().findViewById(R.id.jump_list_button);
		await(new Callable<Object>() {
			public Object call() {
				return button.getVisibility() == View.VISIBLE && artists._jumpList.getAdapter() != null
						&& artists._jumpList.getAdapter().getCount() == 26 ? button : null;
			}
		});
		// the button shows the index, A to Z
		button.performClick();
		assertEquals(View.VISIBLE, artists._jumpList.getVisibility());
		assertEquals("A", artists._jumpList.getAdapter().getItem(0));
		assertEquals("Z", artists._jumpList.getAdapter().getItem(25));
		View letter = awaitRow(artists._jumpList, "F");
		// a tap on F scrolls the list to the first artist under F
		artists._jumpList.performItemClick(letter, artists._jumpList.getPositionForView(letter), 0);
		final ListView list = artists._contentList;
		await(new Callable<Object>() {
			public Object call() {
				return list.getFirstVisiblePosition() == 20 ? findText(list.getChildAt(0), "Falcon Duo") : null;
			}
		});
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Test
	public void listIsShownAgainAfterAnEntryIsDeleted() throws Exception {
		// another controller saves two favourites
		server.request("", "favorites", "add", "title:Birch Road", "url:file:///music/track4.mp3");
		server.request("", "favorites", "add", "title:Low Water", "url:file:///music/track1.mp3");
		awaitHomeMenu();
		clickText("Favorites");
		ContentListFragment favorites = awaitList("Low Water");
		// the entry's menu deletes it; the server's reply tells the app to show the list again
		choose("Birch Road", "Delete from Favorites");
		awaitRows(favorites, 1, "Low Water", "Birch Road");
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
