package com.garmerex.android.sqzctrl.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.ContentFragment.ListTypes;
import com.garmerex.android.sqzctrl.HelpActivity;
import com.garmerex.android.sqzctrl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SongDownloadTest extends DownloadTestBase {
	ActivityController<SongDownload> screen;

	List<String> shownTitles() {
		ListView list = screen.get().getListView();
		shadowOf(list).populateItems();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.line_a)).getText().toString());
		return titles;
	}

	void awaitShown(final List<String> titles) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownTitles().equals(titles);
			}
		});
	}

	@Test
	public void buttonsStartStopAndClearTheRows() throws Exception {
		click(ListTypes.ALBUM, 2);
		awaitRows(Arrays.asList("Birch Road:-1", "Lantern Song:-1", "Winter Ferry:-1"));
		screen = Robolectric.buildActivity(SongDownload.class).setup();
		awaitShown(Arrays.asList("Birch Road", "Lantern Song", "Winter Ferry"));

		// Start all: the rows wait, the service takes one and the button turns to stop all.
		final Button all = (Button) screen.get().findViewById(R.id.download);
		all.performClick();
		runDownloadService();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return downloadManager().getRequestCount() == 1;
			}
		});
		// What the system reports while fetching.
		((ShadowRequest) Shadow.extract(downloadManager().getRequest(0))).setStatus(DownloadManager.STATUS_RUNNING);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows().toString().contains(":2")
						&& all.getText().toString().equals(screen.get().getString(R.string.download_stop_all));
			}
		});

		// Stop all
		all.performClick();
		awaitRows(Arrays.asList("Birch Road:-1", "Lantern Song:-1", "Winter Ferry:-1"));
		runDownloadService();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return all.getText().toString().equals(screen.get().getString(R.string.download_start_all));
			}
		});

		// A row's own button starts that row.
		awaitShown(Arrays.asList("Birch Road", "Lantern Song", "Winter Ferry"));
		screen.get().getListView().getChildAt(1).findViewById(R.id.button).performClick();
		awaitRows(Arrays.asList("Birch Road:-1", "Lantern Song:1", "Winter Ferry:-1"));

		// Clear all
		screen.get().clearAllItems(null);
		awaitRows(new ArrayList<String>());
		awaitShown(new ArrayList<String>());
		screen.pause().stop().destroy();
	}

	@Test
	public void optionsMenuOpensHelp() throws Exception {
		screen = Robolectric.buildActivity(SongDownload.class).setup();
		shadowOf(screen.get()).clickMenuItem(R.id.menu_help);
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		screen.pause().stop().destroy();
	}
}
