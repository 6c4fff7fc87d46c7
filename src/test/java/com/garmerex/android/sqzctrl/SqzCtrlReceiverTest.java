/*
 * Calls SqzCtrlReceiver.onReceive directly with intents and catches what it sends back. Leaving
 * the desk dock gives a local DOCK_MODE broadcast, and an ID request gives a reply on the caller's
 * action. That reply arrives only after the app is granted the ID permission.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqzCtrlReceiverTest {

	@Test
	public void leavingTheDeskDockSendsDockModeOff() {
		// No service is built; the receiver runs on its own.
		Context context = RuntimeEnvironment.getApplication();
		final List<Intent> got = new ArrayList<Intent>();
		// DOCK_MODE is expected through LocalBroadcastManager, so a receiver registered with the
		// context would not see it.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.garmerex.android.sqzctrl.DOCK_MODE"));
		// The exit-desk-mode intent is passed straight to the receiver, as the system would
		// deliver it.
		new SqzCtrlReceiver().onReceive(context, new Intent(android.app.UiModeManager.ACTION_EXIT_DESK_MODE));
		// Broadcasts are delivered when the main looper runs, so the list is still empty until
		// this line.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(1, got.size());
		// The fallback is true, so a missing extra would fail here as well as an extra set to
		// true.
		assertFalse(got.get(0).getBooleanExtra("isDocked", true));
	}

	@Test
	public void theIdReplyReachesOnlyReceiversHoldingTheIdPermission() {
		Context context = RuntimeEnvironment.getApplication();
		final List<Intent> got = new ArrayList<Intent>();
		// The reply is a global broadcast, so this receiver is registered with the context.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("test.ID_REPLY"));
		// The callbackAction extra names the action that the reply is sent on.
		Intent ask = new Intent("com.garmerex.android.sqzctrl.GET_ID").putExtra("callbackAction", "test.ID_REPLY");
		new SqzCtrlReceiver().onReceive(context, ask);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// Without the ID permission, no reply is delivered.
		assertEquals(0, got.size());
		// The same intent is sent again after the grant, so the permission is the only thing that
		// changed.
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.garmerex.android.sqzctrl.permission.ID");
		new SqzCtrlReceiver().onReceive(context, ask);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(1, got.size());
		// The reply carries SqueezeControl.MAC in its "mac" extra.
		assertEquals(SqueezeControl.MAC, got.get(0).getStringExtra("mac"));
	}
}
