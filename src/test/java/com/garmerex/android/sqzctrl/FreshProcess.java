package com.garmerex.android.sqzctrl;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The static state a new app process starts without. All test classes share one JVM, so a test's
 * set-up calls {@link #reset()}: otherwise the support library's broadcast manager keeps the first
 * test's Application and every receiver earlier tests left registered, and ServerManager keeps the
 * settings and servers of the test before.
 */
public final class FreshProcess {
	public static void reset() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Classes that keep the broadcast manager in a static of their own.
		PlaylistManager._lbm = null;
		PlaylistFragment._lbm = null;
		for (Field f : new Field[] { ToastProvider.class.getDeclaredField("localBroadcastManager"),
				com.garmerex.android.sqzctrl.download.SongDownloadManager.class.getDeclaredField("_lbm") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		ServerManager._appPrefs = null;
		ServerManager.serverList = null;
		ServerManager.savedLogins = null;
		ServerManager.defaultPlayers = null;
		ServerManager.currentLocalServerInfo = null;
		ServerManager.lastFoundServerInfo = null;
		ServerManager.foundServerList.clear();
		ServerManager.currentServerType = -1;
		ServerManager._noServerFlag = false;
		ServerManager._firstDiscovery = false;
		ServerManager._connectPlayer = false;
		ServerManager._dashInfo = new RemoteInfo();
		ServerManager.autoLoadState = ServerManager.AutoLoadState.READY;
	}
}
