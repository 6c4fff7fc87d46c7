package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import com.garmerex.android.sqzctrl.dialog.AboutDialog;
import com.garmerex.android.sqzctrl.download.SongDownload;

import java.util.concurrent.Callable;

import standin.MusicServer;

/**
 * The start-up screens of a connected start: first-run dialogs, the licence check, the options
 * menu and the server options of the home header menu.
 */
public class StartupScreensTest extends AppTestBase {
	MusicServer other;

	void awaitConnected(final boolean connected) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService != null && activity._mService.isConnected() == connected ? true : null;
			}
		});
	}

	void awaitTitle(final Menu menu, final int item, final int title) throws Exception {
		await(new Callable<Object>() {
			public Object call() {
				activity.onPrepareOptionsMenu(menu);
				return activity.getString(title).equals(menu.findItem(item).getTitle().toString()) ? true : null;
			}
		});
	}

	static void click(DialogFragment d, int which) {
		((AlertDialog) d.getDialog()).getButton(which).performClick();
	}

	@Test
	public void newVersionShowsWhatsNewThenTheStartGoesOn() throws Exception {
		// The welcome dialog closed (set-up): INIT_APP went on with the licence check.
		awaitDialog("unlicensed").dismiss();
		assertFalse(SqueezeControl.firstInstall);
		// The next start after an update: what's new first, then the licence check.
		SqueezeControl.newVersion = true;
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		click(awaitDialog("new_features"), AlertDialog.BUTTON_POSITIVE);
		awaitDialog("unlicensed");
		assertFalse(SqueezeControl.newVersion);
	}

	int shownLicenceDialogs() {
		shadowOf(Looper.getMainLooper()).idle();
		int shown = 0;
		for (Fragment f : activity.getFragmentManager().getFragments())
			if ("unlicensed".equals(f.getTag()))
				shown++;
		return shown;
	}

	@Test
	public void cancelledTabletOfferAndATurnLeaveOneLicenceDialog() throws Exception {
		awaitDialog("unlicensed");
		click(awaitDialog("buytablet"), AlertDialog.BUTTON_NEGATIVE);
		// The cancel goes on with the start (init() again) once the state is stored.
		await(new Callable<Object>() {
			public Object call() {
				return activity._privData.getInt("tabletModePurchasedState", -1) == 0 ? true : null;
			}
		});
		assertEquals(1, shownLicenceDialogs());
		// Turned to landscape, the activity is made again with the dialog restored, and its start
		// (init(), then the store's set-up) shows no second one.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange().visible();
		activity = controller.get();
		await(new Callable<Object>() {
			public Object call() {
				return activity._inAppHelper._setupDone ? true : null;
			}
		});
		assertEquals(1, shownLicenceDialogs());
	}

	@Test
	public void licenceDialogButtons() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// The stand-in refuses: buy opens the store page.
		DialogFragment unlicensed = awaitDialog("unlicensed");
		assertFalse(unlicensed.isCancelable());
		click(unlicensed, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult store = (ShadowActivity.IntentForResult) await(new Callable<Object>() {
			public Object call() {
				return shadowOf(activity).getNextStartedActivityForResult();
			}
		});
		assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
		assertEquals(345, store.requestCode);
		// A reason that allows a retry: retry checks again, and the stand-in refuses again.
		awaitHomeMenu();
		new MyLicenseCheckerCallback(activity).dontAllow(291);
		DialogFragment retry = (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("unlicensed");
				return d != null && d.getArguments().getBoolean("retry") && d.getDialog() != null ? d : null;
			}
		});
		click(retry, AlertDialog.BUTTON_POSITIVE);
		final DialogFragment first = retry;
		DialogFragment again = (DialogFragment) await(new Callable<Object>() {
			public Object call() {
				DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("unlicensed");
				return d != null && d != first && !d.getArguments().getBoolean("retry") ? d : null;
			}
		});
		// An application error: the licence error dialog, with exit as its only way out.
		new MyLicenseCheckerCallback(activity).applicationError(3);
		AlertDialog error = (AlertDialog) awaitDialog("licenseError").getDialog();
		assertEquals(activity.getString(R.string.exit), error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(activity.getString(R.string.not_market_managed), shadowOf(error).getMessage().toString());
		// Quit ends the app.
		click(again, AlertDialog.BUTTON_NEGATIVE);
		await(new Callable<Object>() {
			public Object call() {
				return activity.isFinishing() ? true : null;
			}
		});
	}

	@Test
	public void optionsMenu() throws Exception {
		awaitHomeMenu();
		awaitConnected(true);
		ShadowActivity shadow = shadowOf(activity);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.disconnect), menu.findItem(R.id.connect).getTitle().toString());
		shadow.clickMenuItem(R.id.connect);
		awaitTitle(menu, R.id.connect, R.string.connect);
		// The user connects again once the connection has closed.
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService._disconnectCalled == 0 ? true : null;
			}
		});
		shadow.clickMenuItem(R.id.connect);
		awaitConnected(true);
		awaitHomeMenu();

		shadow.clickMenuItem(R.id.now_playing);
		assertEquals(1, ((SlidingLinearLayout) activity.findViewById(R.id.panel)).getCurrentPanelIdx());
		shadow.clickMenuItem(R.id.orientation);
		assertTrue(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.unlock_orientation), menu.findItem(R.id.orientation).getTitle().toString());
		shadow.clickMenuItem(R.id.orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		shadow.clickMenuItem(R.id.player_manager);
		await(new Callable<Object>() {
			public Object call() {
				return ((PlayerMenu) activity.getFragmentManager().findFragmentById(R.id.player_menu_pane)).isVisible() ? true : null;
			}
		});
		shadow.clickMenuItem(R.id.default_bg);
		awaitDialog("bg_selector").dismiss();

		int[] screens = { R.id.download_manager, R.id.edit_home, R.id.help, R.id.preferences };
		Class<?>[] classes = { SongDownload.class, EditHomeActivity.class, HelpActivity.class, Preferences.class };
		for (int i = 0; i < screens.length; i++) {
			shadow.clickMenuItem(screens[i]);
			assertEquals(classes[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}

		shadow.clickMenuItem(R.id.about);
		AboutDialog about = (AboutDialog) awaitDialog("about");
		assertTrue(((TextView) about.getDialog().findViewById(R.id.about_credit1)).getMovementMethod() instanceof CustomMovementMethod);
	}

	@Test
	public void homeHeaderMenuListsFoundServersAndConnectsToTheChosenOne() throws Exception {
		awaitHomeMenu();
		awaitConnected(true);
		// A second server on the network answers discovery.
		other = new MusicServer(0, 3483, null);
		other.start();
		activity.findViewById(R.id.title).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.server_chooser);
		await(new Callable<Object>() {
			public Object call() {
				return list.getCount() == 2 ? true : null;
			}
		});
		assertTrue(activity._mService.isDiscoveryRunning());
		// Found servers come first, then the saved one, which is in use.
		assertEquals("Stand-in", list.getItemAtPosition(1));
		assertTrue(list.isItemChecked(1));
		list.performItemClick(null, 0, 0);
		await(new Callable<Object>() {
			public Object call() {
				return ("" + other.getPort()).equals(activity._mService._localSB.getPort())
						&& activity._mService.isConnected() ? true : null;
			}
		});
		// The home menu comes from the new server.
		awaitHomeMenu();
		activity.findViewById(R.id.title).performClick();
		await(new Callable<Object>() {
			public Object call() {
				return activity._mService.isDiscoveryRunning() ? null : true;
			}
		});
	}

	@Override
	@After
	public void tearDown() throws Exception {
		try {
			if (!activity.isFinishing() && other == null)
				awaitHomeMenu();
			else if (activity.isFinishing())
				// Quit ended the app: its connection closes before the service goes.
				await(new Callable<Object>() {
					public Object call() {
						return activity._mService._disconnectCalled == 0 ? true : null;
					}
				});
		} finally {
			closeApp();
			server.stop();
			if (other != null)
				other.stop();
		}
	}
}
