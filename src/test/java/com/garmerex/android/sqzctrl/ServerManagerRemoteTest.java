package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerRemoteTest extends ServerManagerTestBase {

	@Test
	public void remotePlayButtonPausesThePlayer() throws Exception {
		startServer(null);
		bindService();
		playAlbum();
		// What the notification and widget play buttons send.
		context.sendBroadcast(new Intent(ServerManager.REMOTE_PLAY));
		awaitStatus("pause");
	}

	@Test
	public void mediaButtonPausesThePlayer() throws Exception {
		startServer(null);
		bindService();
		playAlbum();
		// Only the key-up event of play/pause is sent, and onReceive is called directly rather
		// than through the system.
		new SqzCtrlReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		// The receiver starts the service with MEDIA_PLAY_PAUSE; hand that start to the service.
		Intent start = shadowOf((Application) context).getNextStartedService();
		assertEquals(ServerManager.MEDIA_PLAY_PAUSE, start.getAction());
		// The flags are 0 and the start id is 1.
		controller.withIntent(start).startCommand(0, 1);
		awaitStatus("pause");
	}
}
