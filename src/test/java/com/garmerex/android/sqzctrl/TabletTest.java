package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garmerex.android.a.d;
import com.garmerex.android.a.o;
import com.garmerex.android.sqzctrl.dialog.ImageViewerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** Tablet mode on a tablet-sized screen: its purchase, its sliding panels and its view types. */
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletTest extends AppTestBase {

	/** Waits for the activity to come back with (or without) the tablet layout. */
	static MainActivity awaitLayout(final AppTestBase t, final boolean tablet) throws Exception {
		t.activity = (MainActivity) await(new Callable<Object>() {
			public Object call() {
				MainActivity a = t.controller.get();
				return (a.findViewById(R.id.playlist_menu_button) != null) == tablet && a._mBound ? a : null;
			}
		});
		return t.activity;
	}

	/** The user has bought tablet mode in the store; on leaving the buy dialog the check finds it. */
	static void enterTabletMode(AppTestBase t) throws Exception {
		AlertDialog buy = (AlertDialog) t.awaitDialog("buytablet").getDialog();
		d.setTestPurchase(new o("inapp", "{\"packageName\":\"com.garmerex.android.sqzctrl\",\"productId\":\"tablet_mode\",\"purchaseState\":0}", ""));
		buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitLayout(t, true);
		t.awaitHomeMenu();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void drag(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	SlidePanelHandler slidePanels() throws Exception {
		java.lang.reflect.Field f = LayoutHelper.class.getDeclaredField("_slidePanelHandler");
		f.setAccessible(true);
		return (SlidePanelHandler) f.get(activity._lHelper);
	}

	@After
	public void noPurchase() {
		d.setTestPurchase(null);
		d.setTestStoreDown(false);
	}

	@Test
	public void retryWhenTheStoreWasUnreachable() throws Exception {
		// The first check runs once the welcome dialog's close is handled, on the first idle.
		d.setTestStoreDown(true);
		AlertDialog error = (AlertDialog) awaitDialog("tableterror").getDialog();
		assertNull(controller.get().getFragmentManager().findFragmentByTag("buytablet"));
		// The store is back: the user retries and is offered the purchase.
		d.setTestStoreDown(false);
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitDialog("buytablet");
	}

	@Test
	public void trialTurnsTabletModeOnUntilItEnds() throws Exception {
		// Unpaid: the buy dialog offers the one-hour trial.
		AlertDialog buy = (AlertDialog) awaitDialog("buytablet").getDialog();
		buy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		awaitLayout(this, true);
		assertEquals(1, activity._privData.getInt("tabletModePurchasedState", -1));
		awaitHomeMenu();
		// An hour later the trial is over: the purchase is offered again.
		idle(3600000);
		AlertDialog end = (AlertDialog) awaitDialog("trialend").getDialog();
		assertEquals(0, activity._privData.getInt("tabletModePurchasedState", -1));
		// The user starts the purchase, then cancels it in the store: back to the phone layout.
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(new Callable<Object>() {
			public Object call() {
				return activity._privData.getString("purchasePayload", null);
			}
		});
		activity.onActivityResult(54321, android.app.Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		awaitLayout(this, false);
		awaitHomeMenu();
		idle(2000);
		assertFalse(activity._privData.getBoolean("tabletMode", true));
		assertNull(controller.get().getFragmentManager().findFragmentByTag("buytablet"));
	}

	@Test
	public void slidingPanelsInLandscape() throws Exception {
		enterTabletMode(this);
		SlidePanelHandler sph = slidePanels();
		assertTrue(sph instanceof SPHLand);
		assertTrue(sph.isFullOpen());
		// Close all: now playing and the playlist cover the menus; back opens them step by step.
		activity._lHelper.closeAllSlidePanels();
		idle(1000);
		assertEquals(0f, ((SPHLand) sph)._mPanel.getTranslationX(), 0.1f);
		activity.onBackPressed();
		idle(1000);
		assertFalse(sph.isFullOpen());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_LEFT_PANEL"));
		idle(1000);
		assertTrue(sph.isFullOpen());
		// Dragging the now playing panel to the left slides it over the menus.
		drag(activity.findViewById(R.id.panelMiddleTouchArea), 300, 0);
		idle(1000);
		assertFalse(sph.isFullOpen());
		// The tablet footer has the seek bar; the playlist header opens its menu.
		assertNotNull((SeekBar) activity.findViewById(R.id.seekbar));
		activity.findViewById(R.id.playlist_menu_button).performClick();
		idle(500);
		assertTrue(activity.getFragmentManager().findFragmentByTag("playlist_menu").getView().isShown());
		// The search box.
		activity.handleSearchButtonClick(null);
		idle(500);
		assertTrue(activity.findViewById(R.id.search_box).isShown());
		// Images show in a dialog.
		ArrayList<HashMap> images = new ArrayList<HashMap>();
		HashMap image = new HashMap();
		image.put("url", "http://127.0.0.1:" + server.getPort() + "/music/1/cover.jpg");
		image.put("caption", "Cover");
		images.add(image);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.PUSH_IMAGEVIEWER")
				.putExtra("title", "Night Tide").putExtra("imageList", images));
		idle(500);
		assertTrue(await(new Callable<Object>() {
			public Object call() {
				for (android.app.Fragment f : activity.getFragmentManager().getFragments())
					if (f instanceof ImageViewerDialog && ((DialogFragment) f).getDialog().isShowing())
						return f;
				return null;
			}
		}) != null);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port")
	public void slidingPanelsInPortrait() throws Exception {
		enterTabletMode(this);
		SlidePanelHandler sph = slidePanels();
		assertTrue(sph instanceof SPHPort);
		activity._lHelper.closeAllSlidePanels();
		idle(1000);
		assertFalse(sph.isFullOpen());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_LEFT_PANEL"));
		idle(1000);
		assertTrue(sph.isFullOpen());
		activity.onBackPressed();
		idle(1000);
		// Upright, the player view shows the big track info.
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService.getCurrentConnection().isPlayerReady() ? Boolean.TRUE : null;
			}
		});
		PlaylistManager.addAlbum("1");
		activity.switchViewType(LayoutHelper.PLAYER_VIEW);
		await(new Callable<Object>() {
			public Object call() {
				return findText(activity.findViewById(R.id.player_view_pane), "Low Water");
			}
		});
		activity.switchViewType(LayoutHelper.FULL_VIEW);
		awaitHomeMenu();
	}

	@Test
	public void viewTypesFromThePlayerMenu() throws Exception {
		enterTabletMode(this);
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService.getCurrentConnection().isPlayerReady() ? Boolean.TRUE : null;
			}
		});
		PlaylistManager.addAlbum("1");
		activity.togglePlayerMenu();
		idle(500);
		Spinner views = (Spinner) activity.findViewById(R.id.view_choices);
		views.setSelection(LayoutHelper.PLAYER_VIEW);
		await(new Callable<Object>() {
			public Object call() {
				return activity.getFragmentManager().findFragmentByTag("player_view");
			}
		});
		assertEquals(LayoutHelper.PLAYER_VIEW, activity._appPrefs.getInt("tabletViewTypeNormal", -1));
		// The covers of the playlist; a tap on the current one pauses.
		View title = (View) await(new Callable<Object>() {
			public Object call() {
				return findText(activity.findViewById(R.id.pager_container), "Low Water");
			}
		});
		while (!(title.getParent() instanceof android.support.v4.view.ViewPager))
			title = (View) title.getParent();
		title.performClick();
		pid = activity._mService.getCurrentConnection().getCurrentPlayerId();
		awaitStatus("mode", "pause");
		activity.switchViewType(LayoutHelper.JUKEBOX_VIEW);
		// The jukebox: the album grid loads the server's albums; the header buttons set it up.
		final AlbumGridFragment grid = (AlbumGridFragment) await(new Callable<Object>() {
			public Object call() {
				AlbumGridFragment f = (AlbumGridFragment) activity.getFragmentManager().findFragmentByTag("album_grid");
				return f != null && f._albumList != null && !f._albumList.isEmpty() && f._albumList.get(0) != null ? f : null;
			}
		});
		activity.findViewById(R.id.albumgrid_size).performClick();
		ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_size_large));
		await(new Callable<Object>() {
			public Object call() {
				return ((ImageView) activity.findViewById(R.id.albumgrid_size)).getDrawable().getLevel() == 2 ? Boolean.TRUE : null;
			}
		});
		assertEquals(2, activity._appPrefs.getInt("jukeboxAlbumTileSize", 0));
		activity.findViewById(R.id.albumgrid_menu_toggle).performClick();
		idle(1000);
		assertEquals(SqueezeControl.pixelDensity, activity.findViewById(R.id.album_grid_menu).getTranslationX(), 0.1f);
		assertTrue(activity.getFragmentManager().findFragmentByTag("now_playing") instanceof NowPlayingCoverFragment);
		assertTrue(activity.getFragmentManager().findFragmentByTag("footer") instanceof SimpleFooterControls);
		activity.switchViewType(LayoutHelper.FULL_VIEW);
		awaitHomeMenu();
	}
}
