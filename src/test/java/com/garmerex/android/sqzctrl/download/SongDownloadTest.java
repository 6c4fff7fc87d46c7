/*
 * Drives the download manager screen on top of the shared set-up in DownloadTestBase. Most tests
 * queue album 2 through its list row, open SongDownload, and then compare two views after each
 * button, clear or swipe: the queue's rows as "title:status" and the titles the list shows. The
 * base class's runDownloadService and complete do the system's part, so a test starts the service
 * and finishes requests itself. The last two tests check that a list load finishing after the
 * screen stopped leaves the adapter without a cursor, and that the options menu opens help.
 */
package com.garmerex.android.sqzctrl.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SongDownloadTest extends DownloadTestBase {
	/**
	 * Set by each test before use; each test ends it with pause, stop and destroy (or destroy
	 * alone once stopped), before the base tearDown stops the queue.
	 */
	ActivityController<SongDownload> screen;

	List<String> shownTitles() {
		ListView list = screen.get().getListView();
		// Without this the shadow ListView has no laid-out children, so getChildCount would be 0
		// and every comparison would see an empty list.
		shadowOf(list).populateItems();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.line_a)).getText().toString());
		return titles;
	}

	/**
	 * Goes through the base await, which idles the main looper between checks, so adapter
	 * refreshes posted there get to run; fails after 10 s and reports the queue's rows.
	 */
	void awaitShown(final List<String> titles) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownTitles().equals(titles);
			}
		});
	}

	/** Album 2 queued from its list row, then the download manager screen opened on its three rows. */
	void openScreenWithAlbum() throws Exception {
		click(ListTypes.ALBUM, 2);
		// Waiting for the queue first means the screen's first load already finds all three rows;
		// -1 is the status of rows not yet handed to the system.
		awaitRows(Arrays.asList("Birch Road:-1", "Lantern Song:-1", "Winter Ferry:-1"));
		// setup() takes the activity through create, start and resume, which starts its list load.
		screen = Robolectric.buildActivity(SongDownload.class).setup();
		awaitShown(Arrays.asList("Birch Road", "Lantern Song", "Winter Ferry"));
	}

	@Test
	public void buttonsStartStopAndClearTheRows() throws Exception {
		openScreenWithAlbum();

		// Start all: the rows wait, the service takes one and the button turns to stop all.
		final Button all = (Button) screen.get().findViewById(R.id.download);
		all.performClick();
		// Hands the service the start intent the button sent; the service then passes one row to
		// DownloadManager.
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
				// ":2" is DownloadManager.STATUS_RUNNING, so this holds once a row shows the
				// status set just above and the button label has switched.
				return rows().toString().contains(":2")
						&& all.getText().toString().equals(screen.get().getString(R.string.download_stop_all));
			}
		});

		// Stop all
		all.performClick();
		// Stop-all puts every row back to -1 even before the service has run the stop-all intent.
		awaitRows(Arrays.asList("Birch Road:-1", "Lantern Song:-1", "Winter Ferry:-1"));
		// Runs the stop-all intent, so the service removes its downloads and the button can return
		// to start all.
		runDownloadService();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return all.getText().toString().equals(screen.get().getString(R.string.download_start_all));
			}
		});

		// A row's own button starts that row.
		awaitShown(Arrays.asList("Birch Road", "Lantern Song", "Winter Ferry"));
		// Child 1 is Lantern Song, since rows are listed in title order; its status becomes 1,
		// DownloadManager.STATUS_PENDING, with no service run yet.
		screen.get().getListView().getChildAt(1).findViewById(R.id.button).performClick();
		awaitRows(Arrays.asList("Birch Road:-1", "Lantern Song:1", "Winter Ferry:-1"));

		// Clear all
		screen.get().clearAllItems(null);
		awaitRows(new ArrayList<String>());
		awaitShown(new ArrayList<String>());
		screen.pause().stop().destroy();
	}

	@Test
	public void clearFinishedAndSwipeRemoveRows() throws Exception {
		openScreenWithAlbum();
		// One row downloaded to the end.
		screen.get().getListView().getChildAt(1).findViewById(R.id.button).performClick();
		runDownloadService();
		complete(awaitRequest(1));
		awaitRows(Arrays.asList("Birch Road:-1", "Lantern Song:" + DownloadManager.STATUS_SUCCESSFUL, "Winter Ferry:-1"));

		// Clear finished
		screen.get().clearCompletedItems(null);
		awaitRows(Arrays.asList("Birch Road:-1", "Winter Ferry:-1"));
		awaitShown(Arrays.asList("Birch Road", "Winter Ferry"));

		// The first row swiped sideways past a third of the width.
		ListView list = screen.get().getListView();
		View row = list.getChildAt(0);
		// The touch lands on the vertical centre of the first row, 10 px in from the left edge.
		float y = row.getTop() + row.getHeight() / 2f, x = 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The two moves travel a quarter and then half of the list's width, 50 ms apart, so the
		// drag passes the one-third mark before the finger lifts.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + list.getWidth() / 4f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + list.getWidth() / 2f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + list.getWidth() / 2f, y, 0));
		awaitRows(Arrays.asList("Winter Ferry:-1"));
		awaitShown(Arrays.asList("Winter Ferry"));
		screen.pause().stop().destroy();
	}

	@Test
	public void stoppedRowButtonReadsStart() throws Exception {
		openScreenWithAlbum();
		Button row = (Button) screen.get().getListView().getChildAt(1).findViewById(R.id.button);
		assertEquals(screen.get().getString(R.string.download_start), row.getText().toString());
		screen.pause().stop().destroy();
	}

	@Test
	public void listLoadedAfterStopIsNotShown() throws Exception {
		// The screen's list load waits behind this task until the screen has stopped.
		final CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		screen = Robolectric.buildActivity(SongDownload.class).setup();
		screen.pause().stop();
		// Released only after pause and stop, so the load can only finish on a stopped screen.
		hold.countDown();
		// Runs once the load has finished and posted its result.
		final FutureTask<Void> loaded = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		// Queued behind the load on the same serial executor, so isDone() turning true means the
		// load's background part has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(loaded);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return loaded.isDone();
			}
		});
		// Runs what the load posted to the main thread before the adapter is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.get()._adapter.getCursor());
		screen.destroy();
	}

	@Test
	public void optionsMenuOpensHelp() throws Exception {
		screen = Robolectric.buildActivity(SongDownload.class).setup();
		shadowOf(screen.get()).clickMenuItem(R.id.menu_help);
		// The shadow records started activities instead of launching them, so the help intent can
		// be read back here.
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		screen.pause().stop().destroy();
	}
}
