/*
 * Opens each settings screen as the app opens it, through its header in Preferences. Each test
 * changes one setting the way the list and its dialogs would, then checks the stored preference
 * and the component that reads it. setUp starts the music server, reports a battery state, uses
 * loopback Wi-Fi and registers the service binder, so the screens reach the service sm. The
 * helpers open, shown, tap, choose and type build on one another, and each runs the main looper
 * before it returns so dialogs and listeners have finished.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.MusicServer;

/**
 * Each settings screen opened as the app opens it, one setting changed as the user changes it, and
 * the code that reads the setting seeing the change.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends ServerManagerTestBase {
	/**
	 * One intent, reused each time Preferences is started directly.
	 */
	final Intent settings = new Intent(context, Preferences.class);

	/** The host's part: a battery state, loopback Wi-Fi, and the service bound as the app binds it. */
	@Before
	public void setUp() throws Exception {
		startServer(null);
		// Sticky, so receivers registered later still get it. A plug value of 0 reports that the
		// device is on battery.
		plug(0);
		useLoopbackWifi();
		bindService();
		// Any bind to ServerManager in this run is given sm's binder, so the settings screens talk
		// to the same service the test checks.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, ServerManager.class), sm.onBind(new Intent(context, ServerManager.class)));
	}

	void plug(int plugged) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/** Starts the settings activity with the given intent and taps the header of the given screen. */
	PreferenceFragment open(Intent intent, Class<?> screen) {
		// Builds the activity from the given intent and clicks each header whose fragment class
		// name matches screen, then returns the screen being shown.
		Preferences activity = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		for (int n = 0; n < activity.getListAdapter().getCount(); n++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) activity.getListAdapter().getItem(n);
			if (screen.getName().equals(header.fragment))
				activity.onHeaderClick(header, n);
		}
		return shown(activity);
	}

	PreferenceFragment shown(Preferences activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// Takes fragment 0, the screen shown after the looper has run.
		Fragment fragment = activity.getFragmentManager().getFragments().get(0);
		return (PreferenceFragment) fragment;
	}

	/** Taps the row of a setting, as the list does. */
	void tap(PreferenceFragment fragment, String key) {
		PreferenceScreen screen = fragment.getPreferenceScreen();
		Preference pref = screen.findPreference(key);
		// Finds the setting's position in the root adapter by identity and clicks that position,
		// as the list would. A key that is not on the screen taps nothing.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == pref)
				screen.onItemClick(null, null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a list setting and picks the entry with the given value in its dialog. */
	void choose(PreferenceFragment fragment, String key, String value) {
		tap(fragment, key);
		ListPreference pref = (ListPreference) fragment.findPreference(key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The value is converted to its entry index, which is the row position in the dialog's
		// list.
		dialog.getListView().performItemClick(null, pref.findIndexOfValue(value), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a text setting, types the text and presses OK. */
	void type(PreferenceFragment fragment, String key, String text) {
		tap(fragment, key);
		((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void generalFromOptionsMenuAsksTheServiceForStatus() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selecting Preferences from the options menu starts the settings for a result, with the
		// RECONNECT request code.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Preferences.RECONNECT, started.requestCode);
		final List<Intent> asked = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(ServerManager.REFRESH_STATUS);
		filter.addCategory(ServerManager.EVENT_SERVER_MANAGER);
		// The receiver is registered before the change, so the status request the change sends is
		// caught.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				asked.add(intent);
			}
		}, filter);
		PreferenceFragment general = open(started.intent, Preferences.GeneralFragment.class);
		// The first tap turns the switch on, because it was off before.
		tap(general, "pauseOnPhoneCall");
		assertTrue(prefs.getBoolean("pauseOnPhoneCall", false));
		assertEquals(ServerManager.PLAYER_STATUS, asked.get(0).getStringExtra("type"));
	}

	@Test
	public void uiOrientationLockIsAppliedOnStart() {
		PreferenceFragment ui = open(settings, Preferences.UIFragment.class);
		tap(ui, "orientation_pref");
		int orientation = prefs.getInt("orientation", -1);
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation);
		// A freshly started settings activity requests the stored orientation.
		assertEquals(orientation, Robolectric.buildActivity(Preferences.class, settings).setup().get().getRequestedOrientation());
	}

	@Test
	public void serverAddedBecomesTheCurrentServerAndMacIsTheDeviceId() {
		PreferenceFragment servers = open(settings, Preferences.ServerFragment.class);
		// With no servers saved, one tap creates "New Server" as the only server and makes it
		// current, at index 0.
		tap(servers, "add_server");
		assertEquals(1, ServerManager.serverList.length);
		assertEquals("New Server", ServerManager.serverList[0].name);
		assertTrue(ServerManager.isEqualCurrentLocalServer(ServerManager.serverList[0]));
		assertEquals(0, prefs.getInt("selectedServer", -1));
		tap(servers, "mac");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Each of the six fields gets "a". A single character is padded to two, so "a" becomes
		// "0a" in the stored address.
		for (int id : new int[] { R.id.section1, R.id.section2, R.id.section3, R.id.section4, R.id.section5, R.id.section6 })
			((EditText) dialog.findViewById(id)).setText("a");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0a:0a:0a:0a:0a:0a", SqueezeControl.MAC);
		assertEquals(SqueezeControl.MAC, prefs.getString("mac", ""));
	}

	@Test
	public void serverInfoEditIsTheServerConnectedTo() throws Exception {
		MusicServer other = new MusicServer(0, -1, null);
		other.start();
		// The saved server points at the first server's port. The edit below moves it to the other
		// server.
		ServerInfo saved = new ServerInfo("Saved", "127.0.0.1", "" + server.getPort());
		saved.userDefined = true;
		ServerManager.serverList = new ServerInfo[] { saved };
		ServerManager.setCurrentLocalServer(context, saved);
		sm.connect(null, null);
		awaitEvent(ServerManager.HAVE_PLAYER);
		PreferenceFragment servers = open(settings, Preferences.ServerFragment.class);
		Preferences.ServerFragment.ServerItem item = (Preferences.ServerFragment.ServerItem)
				((PreferenceCategory) servers.findPreference("saved_servers")).getPreference(0);
		item._view.findViewById(R.id.server_text).performClick();
		Preferences activity = (Preferences) servers.getActivity();
		// The port edit goes into the selected server's entry in the serialised server list, not
		// into a setting of its own.
		type(shown(activity), "serverPort", "" + other.getPort());
		assertFalse(prefs.contains("serverPort"));
		assertEquals("" + other.getPort(), ((ServerInfo) ((Object[]) JSON.parse(prefs.getString("serverList", "[]")))[0]).port);
		// Back: the framework's own back callback pops the panel; onBackPressed alone does not here.
		activity.getFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving the edited server panel sets the RECONNECT result.
		assertEquals(Preferences.RECONNECT, shadowOf(activity).getResultCode());
		// What MainActivity does with that result, once the discovery the disconnect started is done.
		events.clear();
		awaitEvent(ServerManager.DISCOVERY_SUCCESS);
		sm.connect(null, null);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return sm._localSB.isConnected();
			}
		});
		// After reconnecting, the connection uses the edited port.
		assertEquals("" + other.getPort(), sm._localSB.getPort());
		other.stop();
	}

	@Test
	public void downloadSettingsAreStoredAsTheServiceReadsThem() {
		PreferenceFragment download = open(settings, Preferences.DownloadFragment.class);
		// Folder depth stays disabled until a structure of "source" is chosen.
		assertFalse(download.findPreference("downloadFolderDepth").isEnabled());
		choose(download, "downloadFolderStructure", "source");
		assertTrue(download.findPreference("downloadFolderDepth").isEnabled());
		tap(download, "downloadTranscode");
		choose(download, "downloadBitrate", "192");
		assertEquals("source", prefs.getString("downloadFolderStructure", "none"));
		// The list value "192" is stored as an int.
		assertEquals(192, prefs.getInt("downloadBitrate", 0));
	}

	@Test
	public void widgetOpacityRedrawsTheWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_connect);
		PreferenceFragment widget = open(settings, Preferences.WidgetFragment.class);
		tap(widget, "widgetBgOpacity");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.slider_preference_seekbar)).setProgress(20);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.2f, prefs.getFloat("widgetBgOpacity", 0.5f), 0.001f);
		Intent update;
		// Skips other started services until the widget update is found.
		do {
			update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!ServerManager.UPDATE_WIDGET.equals(update.getAction()));
		sm.onStartCommand(update, 0, 1);
		// An opacity of 0.2 gives an image alpha of 51, since 0.2 × 255 = 51.
		assertEquals(51, ((ImageView) widgets.getViewFor(id).findViewById(R.id.bg_color)).getImageAlpha());
	}

	@Test
	public void dockStayAwakeKeepsTheScreenOnWhileCharging() {
		// AC power, so the stay-awake setting applies while charging.
		plug(BatteryManager.BATTERY_PLUGGED_AC);
		PreferenceFragment dock = open(settings, Preferences.DockChargeFragment.class);
		choose(dock, "stayAwake", "2");
		assertEquals(2, prefs.getInt("stayAwake", 0));
		int flags = dock.getActivity().getWindow().getAttributes().flags;
		// The settings window itself gets the keep-screen-on flag.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void confirmClearLoginsForgetsSavedLogins() {
		// A saved login is stored first, so the check below shows the confirm removed it.
		prefs.edit().putString("savedLogins", "{\"a\":\"b\"}").apply();
		PreferenceFragment servers = open(settings, Preferences.ServerFragment.class);
		tap(servers, "clearLogins");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.contains("savedLogins"));
	}
}
