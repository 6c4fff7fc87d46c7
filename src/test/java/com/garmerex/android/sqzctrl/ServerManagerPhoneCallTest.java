/*
 * Checks that a ringing call pauses playback and that returning to idle resumes it, with the pause
 * option on and an album playing.
 */
package com.garmerex.android.sqzctrl;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerPhoneCallTest extends ServerManagerTestBase {

	@Test
	public void ringingPausesAndIdleResumes() throws Exception {
		// This is set before bindService because the service reads its settings when it is
		// created.
		prefs.edit().putBoolean("pauseOnPhoneCall", true).apply();
		startServer(null);
		bindService();
		playAlbum();
		TelephonyManager phone = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// The call state is changed through the telephony shadow; the test then waits for the
		// player to report pause.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		awaitStatus("pause");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		awaitStatus("play");
	}
}
