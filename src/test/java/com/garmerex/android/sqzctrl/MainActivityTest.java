/*
 * Checks two outcomes of starting the main activity: with the default set-up it connects and shows
 * the server's home menu, and with a refused licence it shows the unlicensed dialog.
 */
package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

import com.garmerex.android.sqzctrl.dialog.UnlicensedDialog;

import java.util.concurrent.Callable;

public class MainActivityTest extends AppTestBase {

	@Test
	public void connectsAndShowsTheServersHomeMenu() throws Exception {
		assertTrue(awaitHomeMenu().isShown());
		assertTrue(activity._mService.isConnected());
	}

	@Test
	public void refusedLicenceShowsTheUnlicensedDialog() throws Exception {
		UnlicensedDialog dialog = (UnlicensedDialog) await(new Callable<Object>() {
			public Object call() {
				return activity.getFragmentManager().findFragmentByTag("unlicensed");
			}
		});
		assertTrue(dialog.getDialog().isShowing());
		// The dialog's title is read through the AlertDialog shadow and must equal the string
		// resource.
		assertEquals(activity.getString(R.string.unlicensed_dialog_title),
				shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString());
	}
}
