/*
 * Volatile snapshot of connection state, track details, background fields and artwork, shared
 * across threads; it starts in CONNECT with empty text and placeholder art.
 */
package com.garmerex.android.sqzctrl;

public class RemoteInfo {
	public volatile States state = States.CONNECT;
	public volatile String title = "", artist = "", album = "";
	public volatile long trackIndex = 0, trackCount = 0;
	public volatile double progress = 0, duration = 0;
	public volatile boolean isPlaying = false;
	public volatile int bg = R.drawable.bg_default, bgDarkness = 255;
	public volatile String bgPath = "";
	/**
	 * Each holds a drawable id or a URL String, which RemoteControlHelper tells apart with
	 * instanceof.
	 */
	public volatile Object albumArt = R.drawable.artwork_noart, albumArtLarge = R.drawable.artwork_noart_large; 

	public enum States {NORMAL, NOPLAYER, RECONNECT, CONNECT, CONNECTING, NO_BGCONNECT, NOSERVER};
}
