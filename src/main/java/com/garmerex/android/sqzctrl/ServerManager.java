/*
 * Android service that keeps two connections to music servers open, one to a local server and one
 * to the account server (default host mysqueezebox.com), and tracks the players each one reports.
 * It finds local servers by scanning the Wi-Fi broadcast addresses, picks or switches the current
 * server and player, and reports each change as local broadcasts carrying the EVENT_SERVER_MANAGER
 * category. State shared with other classes lives in static fields: the current local server, the
 * found-server list and the remote display data. onCreate builds the two connections and registers
 * their listeners before connect() can use them. connect() and disconnect() both go through
 * reset(), and a pending disconnect blocks player selection until its events arrive.
 */
package com.garmerex.android.sqzctrl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garmerex.android.sqzctrl.download.SongDownloadManager;
import com.garmerex.android.sqzctrl.network.FindServers;
import com.garmerex.android.sqzctrl.network.WakeOnLan;
import com.garmerex.android.sqzctrl.server.DisplayStatus;
import com.garmerex.android.sqzctrl.server.PlayerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.ConnectErrorListener;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.MessageListener;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.NotifyQueue;
import com.garmerex.android.sqzctrl.server.SqueezeCmd.RequestCallback;
import com.google.analytics.tracking.android.bm;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Registered in onCreate as the connect-error listener of both connections, so onConnectError
 * handles failures from the local and the account server alike.
 */
public class ServerManager extends Service implements ConnectErrorListener {
	/**
	 * Action names for broadcasts through the local broadcast manager; every one sent by this
	 * class also gets EVENT_SERVER_MANAGER as a category, so a receiving filter must list that
	 * category too or the intent does not match.
	 */
	public static final String SERVER_MESSAGE = "com.garmerex.android.sqzctrl.SERVER_MESSAGE";
	public static final String CONNECTION_BROKEN = "com.garmerex.android.sqzctrl.CONNECTION_BROKEN";
	public static final String SERVER_CONNECTED = "com.garmerex.android.sqzctrl.SERVER_CONNECTED";
	public static final String SERVER_SWITCH_ERROR = "com.garmerex.android.sqzctrl.SERVER_SWITCH_ERROR";
	public static final String SERVER_CONNECTING = "com.garmerex.android.sqzctrl.SERVER_CONNECTING";
	public static final String SERVER_DISCONNECT = "com.garmerex.android.sqzctrl.SERVER_DISCONNECT";
	public static final String CONNECT_ERROR = "com.garmerex.android.sqzctrl.CONNECT_ERROR";
	public static final String NO_SERVER = "com.garmerex.android.sqzctrl.NO_SERVER";
	public static final String NO_PLAYER = "com.garmerex.android.sqzctrl.NO_PLAYER";
	public static final String HAVE_PLAYER = "com.garmerex.android.sqzctrl.HAVE_PLAYER";
	public static final String DISCOVERY_ERROR = "com.garmerex.android.sqzctrl.DISCOVERY_ERROR";
	public static final String DISCOVERY_SUCCESS = "com.garmerex.android.sqzctrl.DISCOVERY_SUCCESS";
	public static final String LOGIN_REQ = "com.garmerex.android.sqzctrl.LOGIN_REQ";
	public static final String EXIT = "com.garmerex.android.sqzctrl.EXIT";
	public static final String ERROR = "com.garmerex.android.sqzctrl.SERVER_ERROR";
	public static final String PLAYER_STATUS = "com.garmerex.android.sqzctrl.PLAYER_STATUS";
	public static final String DISPLAY_STATUS = "com.garmerex.android.sqzctrl.DISPLAY_STATUS";
	public static final String REFRESH_STATUS = "com.garmerex.android.sqzctrl.SEND_STATUS";
	public static final String PLAYER_CHANGED = "com.garmerex.android.sqzctrl.PLAYER_CHANGED";
	public static final String PLAYER_CHANGING = "com.garmerex.android.sqzctrl.PLAYER_CHANGING";
	public static final String PLAYER_SELECTED = "com.garmerex.android.sqzctrl.PLAYER_SELECTED";
	public static final String LOGIN = "com.garmerex.android.sqzctrl.LOGIN";
	public static final String MYSB_REG = "com.garmerex.android.sqzctrl.MYSB_REG";
	public static final String MYSB_REG_SUCCESS = "com.garmerex.android.sqzctrl.MYSB_REG_SUCCESS";
	public static final String REMOTE_CLOSE = "com.garmerex.android.sqzctrl.REMOTE_CLOSE";
	public static final String REMOTE_DISCONNECT = "com.garmerex.android.sqzctrl.REMOTE_DISCONNECT";
	public static final String REMOTE_CONNECT = "com.garmerex.android.sqzctrl.REMOTE_CONNECT";
	public static final String REMOTE_UPDATE = "com.garmerex.android.sqzctrl.REMOTE_UPDATE";
	public static final String REMOTE_VOLDN = "com.garmerex.android.sqzctrl.REMOTE_VOLDN";
	public static final String REMOTE_VOLUP = "com.garmerex.android.sqzctrl.REMOTE_VOLUP";
	public static final String REMOTE_REW = "com.garmerex.android.sqzctrl.REMOTE_REW";
	public static final String REMOTE_PLAY = "com.garmerex.android.sqzctrl.REMOTE_PLAY";
	public static final String REMOTE_FWD = "com.garmerex.android.sqzctrl.REMOTE_FWD";
	public static final String ACTIVITY_EXIT = "com.garmerex.android.sqzctrl.ACTIVITY_EXIT";
	public static final String EVENT_SERVER_MANAGER = "com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER";
	public static final String MEDIA_PLAY_PAUSE = "com.garmerex.android.sqzctrl.MEDIA_PLAY_PAUSE";
	public static final String MEDIA_FWD = "com.garmerex.android.sqzctrl.MEDIA_FWD";
	public static final String MEDIA_REW = "com.garmerex.android.sqzctrl.MEDIA_REW";
	public static final String MEDIA_VOLUME_UP = "com.garmerex.android.sqzctrl.MEDIA_VOLUME_UP";
	public static final String MEDIA_VOLUME_DOWN = "com.garmerex.android.sqzctrl.MEDIA_VOLUME_DOWN";
	public static final String RCVD_PLAYER_LIST = "com.garmerex.android.sqzctrl.RCVD_PLAYER_LIST";
	public static final String RCVD_SERVER_STATUS = "com.garmerex.android.sqzctrl.RCVD_SERVER_STATUS";
	public static final String SETTING = "com.garmerex.android.sqzctrl.SETTING";
	/**
	 * Unlike the surrounding constants, these two are extra keys, read by onStartCommand from an
	 * intent whose action is SETTING.
	 */
	public static final String SETTING_EXT_ACTIVITY = "SETTING_EXT_ACTIVITY";
	public static final String SETTING_TABLET_MODE = "SETTING_TABLET_MODE";
	public static final String LAUNCH_EXT_ACTIVITY = "com.garmerex.android.sqzctrl.LAUNCH_EXT_ACTIVITY";
	public static final String NO_NETWORK = "com.garmerex.android.sqzctrl.NO_NETWORK";
	public static final String UPDATE_WIDGET = "com.garmerex.android.sqzctrl.UPDATE_WIDGET";
	public static final String UPDATE_EXTERNAL_REMOTE = "com.garmerex.android.sqzctrl.UPDATE_EXTERNAL_REMOTE";
	/**
	 * Type codes given to the SqueezeCmd constructors and used to choose a connection or list in
	 * getServer, getPlayerList, addListener and getPlayerInfo; currentServerType stays -1 until a
	 * player or source is chosen.
	 */
	public static final int LOCAL_SERVER = 0;
	public static final int MYSB_SERVER = 1;

	/**
	 * Static, so static helpers such as showCoverArtInList and handleDisplayStatus can read
	 * preferences; it is loaded lazily and set to null in onDestroy, so the next onCreate loads it
	 * again.
	 */
	static SharedPreferences _appPrefs;
	/**
	 * One pool of five threads per process that runs discovery scans and Wake-on-LAN sends off the
	 * main thread; being static, it outlives a single service instance.
	 */
	static final ScheduledExecutorService _sExec = 
			Executors.newScheduledThreadPool(5);
	/**
	 * Guarded by synchronizing on the list itself: FindServerReturn replaces its contents after
	 * each scan, and onConnectError reads it under the same lock.
	 */
	public static volatile ArrayList<ServerInfo> foundServerList =
			new ArrayList<ServerInfo>();
	/**
	 * The first server of the most recent scan that found any; an empty scan leaves it unchanged.
	 */
	public static volatile ServerInfo lastFoundServerInfo = null;
	/**
	 * Both maps are loaded from JSON preferences in onCreate and keyed by name + address + port of
	 * a server; savedLogins values are maps with "username" and "password", defaultPlayers values
	 * are player ids.
	 */
	public static volatile HashMap savedLogins = null;
	public static volatile HashMap defaultPlayers = null;
	/**
	 * Servers the user saved; the preference "selectedServer" holds an index into this array, and
	 * -1 means a discovered server is in use.
	 */
	public static volatile ServerInfo[] serverList = null;
	public static volatile int currentServerType = -1;
	/**
	 * A clone of the chosen local server, with saved login and default player laid over it by
	 * updateCurrentLocalServer.
	 */
	static volatile ServerInfo currentLocalServerInfo = null;
	/**
	 * Set when a connect finds no usable server; the next discovery result then either reports
	 * NO_SERVER or connects to the first server it found.
	 */
	static volatile boolean _noServerFlag = false;
	/**
	 * True from the first scan started by connect() until its result arrives; while it holds,
	 * onConnectError only sets _noServerFlag and leaves the decision to that result.
	 */
	static volatile boolean _firstDiscovery = false;
	private static final String TAG = "ServerManager";
	/**
	 * The order matters: handleDisplayStatus switches on the index, so "song" is 0, "icon" 1,
	 * "mixed" 2, while "popupplay" (3) and unknown types (-1) fall to the default branch.
	 */
	private static final List DisplayTypes = Arrays.asList("song","icon","mixed","popupplay"); 	
	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that first loads
	 * this class.
	 */
	private static final Handler _mHandler = new Handler();
	/**
	 * Set in onCreate when the player app is launched waiting for an address; connect() sends that
	 * address once and clears it.
	 */
	static boolean _connectPlayer = false;
	/**
	 * Shared display state read by the remote helper, the notification and the widget; reset,
	 * processTrackInfo and the background setters write it.
	 */
	static RemoteInfo _dashInfo = new RemoteInfo();
	/**
	 * connect() moves READY to INIT, disconnect() puts it back to READY, and selectPlayer(String,
	 * String) keeps its value across its own disconnect.
	 */
	static AutoLoadState autoLoadState = AutoLoadState.READY;
	
	SharedPreferences.Editor _appPrefsEditor;
	LocalBroadcastManager _bManager;
	/**
	 * The connection whose player is selected; reset sets it to null and selectPlayer sets it
	 * again, so media commands in onStartCommand are ignored until a player is chosen.
	 */
	SqueezeCmd _currentSB;
	boolean _isBound;
	SqueezeCmd _localSB;
	NotifyQueue _localSBDisplayStatusListener;
	NotifyQueue _localSBPlayerStatusListener;
	NotifyQueue _localSBServerStatusListener;
	MenuManager _menuManager;
	SqueezeCmd _mySB;
	NotifyQueue _mySBDisplayStatusListener;
	NotifyQueue _mySBPlayerStatusListener;
	SharedPreferences.Editor _mySBPrefsEditor;
	NotifyQueue _mySBServerStatusListener;
	NotificationProvider _notificationProvider;
	PlaylistManager _playlistManager;
	RemoteControlHelper _remoteHelper;
	private SharedPreferences _mySBPrefs;
	private ServerInfo _selectedServerPrefs;
	private bm _tracker;
	private final IBinder mBinder = new LocalBinder(this);
	private ScheduledFuture _discoveryTask = null;
	private FindServers _findServers = null;
	/**
	 * Guarded by rwl. The insertion order a LinkedHashMap keeps is what findSelectedPlayer relies
	 * on when it falls back to the first player of a list.
	 */
	Map<String,PlayerInfo> _localSBPlayerList = 
			new LinkedHashMap<String,PlayerInfo>();
	Map<String,PlayerInfo> _mySBPlayerList = 
			new LinkedHashMap<String,PlayerInfo>();
	Map<String,PlayerInfo> _otherPlayerList = 
			new LinkedHashMap<String,PlayerInfo>();
	ServerVersion _serverVersion = new ServerVersion();
	/**
	 * buildPlayerChoiceList assigns a new list rather than clearing this one, and getPlayerChoices
	 * hands out whichever list is current.
	 */
	ArrayList<Map<String,String>> _playerChoices = 
			new ArrayList<Map<String,String>>();
	private ChoiceComparator plyrChoiceComp = new ChoiceComparator(this);
	/**
	 * Holds the player being moved between servers; state 0 means no switch, and reset clears it
	 * back to 0.
	 */
	SwitchingSource _switchingSource = new SwitchingSource();
	/**
	 * Set to 2 by a switch to the account server and to 0 by reset.
	 */
	int _refreshCount = 0;
	ScheduledFuture _refreshTask = null;
	/**
	 * Bit 1 is what isMySBReg tests; reset clears all bits.
	 */
	int _mySBRegStatFlags = 0;
	/**
	 * OR of the connectFlag values (1 local, 2 account server) of the connections started in the
	 * current connect round; reset sets it to 0.
	 */
	int _connectFlags = 0;
	private ServerInfo _localServer = null;
	/**
	 * Read lock for lookups in the three player maps, write lock for clearing them in reset and
	 * switchSource.
	 */
	final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	/*
	 * Listeners registered by the manager; they are removed in onDestroy.
	 */
	private ArrayList<NotifyQueue> _listeners = new ArrayList<NotifyQueue>();
	/**
	 * Set to 2 by disconnect(); while it is above 0, selectPlayer(String) returns at once.
	 */
	int _disconnectCalled = 0;
	String _currPlayerId = null;
	/**
	 * Set from onStartCommand; when true, onUnbind waits 60 s instead of 10 s before stopping the
	 * service.
	 */
	boolean _extActivity = false;
	boolean _tabletMode = false;

	/**
	 * Posted by onUnbind and removed by onBind, onRebind and onDestroy; the _isBound check stops
	 * the service only if no client bound again while the delay ran.
	 */
	private Runnable stopTask = new Runnable() {
		public void run() {
			if(!_isBound) {
				Log.d(TAG,"stopping after unbind");
				stopSelf();
			}
		}
	};
	
	/**
	 * Handlers and receivers are built here; onCreate registers them with the two connections and
	 * the broadcast managers.
	 */
	private MessageListener _serverStatusHandler = new ServerManager$2(this);

	Runnable _refreshLocalServerStatus = new ServerManager$3(this);

	/**
	 * activityExitReceiver, statusRequestReceiver, loginReceiver and mySBRegSuccessReceiver go to
	 * the local broadcast manager, remoteReceiver to the context; onDestroy unregisters each in
	 * the same way.
	 */
	private BroadcastReceiver activityExitReceiver = new ServerManager$4(this);

	private BroadcastReceiver statusRequestReceiver = new ServerManager$5(this);

	private BroadcastReceiver loginReceiver = new ServerManager$6(this);

	private BroadcastReceiver mySBRegSuccessReceiver = new ServerManager$7(this);

	private BroadcastReceiver remoteReceiver = new ServerManager$8(this);
	
	private MessageListener _errorHandler = new ServerManager$9(this);
	
	private MessageListener _connectHandler = new ServerManager$10(this);
	
	private MessageListener _positionHandler = new ServerManager$11(this);
	
	private MessageListener _playerStatusHandler = new ServerManager$12(this);

	/**
	 * Player ids to unmute or resume later; unmuteAllPlayers and resumeAllPlayers drain them under
	 * the set's own lock, and muteAllPlayers and pauseAllPlayers hold that same lock while sending
	 * their queries.
	 */
	HashSet _unmuteSet = new HashSet();
	HashSet _resumeSet = new HashSet();
	boolean _wasPlaying = false;
	boolean _wasMuted = false;
	/**
	 * reset unregisters it by listening with LISTEN_NONE.
	 */
	PhoneStateListener phoneStateListener = new ServerManager$13(this);
	
	/**
	 * Any type other than LOCAL_SERVER or MYSB_SERVER throws IllegalArgumentException;
	 * isConnected(int) catches it and answers false.
	 */
	public SqueezeCmd getServer(int type) {
		switch(type) {
		case LOCAL_SERVER : return _localSB;
		case MYSB_SERVER : return _mySB;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Only a discovered server loses its login here; a user-defined entry keeps the credentials
	 * that were saved with it.
	 */
	public static void clearCurrentLocalServerLogins() {
		if(currentLocalServerInfo != null
				&& !currentLocalServerInfo.userDefined) {
			currentLocalServerInfo.username = null;
			currentLocalServerInfo.password = null;
			currentLocalServerInfo.saveLogin = false;
		}
	}

	/**
	 * Stores a clone, not the caller's object, then applies the default preferences, saved login
	 * and default player to that clone.
	 */
	public static void setCurrentLocalServer(Context ctx, ServerInfo localServer) {
		if(localServer == null) currentLocalServerInfo = null;
		else {
			currentLocalServerInfo = (ServerInfo) localServer.clone();
			updateCurrentLocalServer(ctx);
		}
	}

	/**
	 * Only discovered servers take these values; user-defined ones keep their own. Both lookups
	 * use the key name + address + port, so name "den", address "srv", port "9000" gives
	 * "densrv9000".
	 */
	public static void updateCurrentLocalServer(Context ctx) {
		if(currentLocalServerInfo != null 
				&& !currentLocalServerInfo.userDefined) {
			if(_appPrefs == null)
				_appPrefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			// App-wide defaults: 20000 for the network delay and true for cover art in lists when
			// the preference is unset.
			currentLocalServerInfo.maxNetworkDelay = 
					_appPrefs.getInt("defaultMaxNetworkDelay", 20000);
			currentLocalServerInfo.showCoverArtInList = 
					_appPrefs.getBoolean("defaultShowArtInList", true);
			checkForSavedLogin(currentLocalServerInfo);
			// A missing default player becomes the sentinel "-1", which connect() and
			// isCurrentPlayerDefault compare against; when defaultPlayers itself is null, the
			// field is left as it was.
			if(defaultPlayers != null) {
				currentLocalServerInfo.defaultPlayer = (String) defaultPlayers
						.get(currentLocalServerInfo.name + currentLocalServerInfo.address 
								+ currentLocalServerInfo.port);
				if(currentLocalServerInfo.defaultPlayer == null) 
					currentLocalServerInfo.defaultPlayer = "-1";
			}
		}
		
	}
	
	/**
	 * Either fills username and password and sets saveLogin, or clears all three, so no earlier
	 * login survives a lookup that misses.
	 */
	private static void checkForSavedLogin(ServerInfo curServer) {
		HashMap curLogin = null;
		if(savedLogins != null) {
			// Saved logins are keyed by name + address + port
			curLogin = (HashMap) savedLogins
					.get(curServer.name + curServer.address + curServer.port);
		}
		if(curLogin != null){
			curServer.username = (String) curLogin.get("username");
			curServer.password = (String) curLogin.get("password");
			curServer.saveLogin = true;
		} else {
			curServer.username = null;
			curServer.password = null;
			curServer.saveLogin = false;
		}
	}

	/**
	 * Two nulls count as equal; otherwise ServerInfo.equals decides, and a null current server
	 * never equals a non-null one.
	 */
	public static boolean isEqualCurrentLocalServer(ServerInfo server) {
		boolean isEqual = false;
		if(currentLocalServerInfo != null) {
			isEqual = currentLocalServerInfo.equals(server);
		} else if(server == null) isEqual = true;
		
		return isEqual;
	}

	/**
	 * Returns an empty string rather than null when no local server is set;
	 * getCurrentLocalServerName does the same.
	 */
	public static String getCurrentLocalServerAddress() {
		return currentLocalServerInfo != null? 
				currentLocalServerInfo.address : "";
	}
	
	public static String getCurrentLocalServerName() {
		return currentLocalServerInfo != null ? 
				currentLocalServerInfo.name : "";
	}
	
	/**
	 * Falls back to "?" when the package lookup fails; onCreate builds the connections' id strings
	 * with it.
	 */
	private String getVersionNumber() {
		String version = "?";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package name not found", e);
		}
		return version;
	}
	
	/**
	 * Does nothing before onCreate has set the tracker.
	 */
	private void sendEvent(String category, String action, String label, long value) {
		if(_tracker != null)
			_tracker.a(category, action, label, Long.valueOf(value));
	}
	
	/**
	 * Clears per-session state but leaves both connections open; connect() calls it before a fresh
	 * attempt, and disconnect(), onConnectError on 401 and onDestroy call it as well.
	 */
	final void reset() {
		TelephonyManager __tm =
				(TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
		
		if(__tm != null) __tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		_noServerFlag = false;
		_refreshCount = 0;
		// Locks this, the same monitor the synchronized methods use, so cancelling and clearing
		// the refresh task is not interleaved with them.
		synchronized (this) {
			if(_refreshTask != null) {
				_refreshTask.cancel(true);
				_refreshTask = null;
			}
		}
		_dashInfo.title = "";
		_dashInfo.artist = "";
		_dashInfo.progress = 0;
		_dashInfo.isPlaying = false;
		// A NOSERVER state is kept so the "no server" display survives the reset; any other state
		// returns to CONNECT.
		if(_dashInfo.state != RemoteInfo.States.NOSERVER)
			_dashInfo.state = RemoteInfo.States.CONNECT;

		SqueezeControl.imageLoader.stop();
        // A null player id selects the default background settings, and force makes the remote,
        // notification and widget redraw even if the values match.
        setRemotePlayerBackground(null, true, true);
        _switchingSource.clear();
        _playlistManager.reset();
		_menuManager.reset();
        _connectFlags = 0;
        _currPlayerId = null;
        // Under the write lock, so a reader such as findSelectedPlayer never sees some maps
        // cleared and others not.
        rwl.writeLock().lock();
        try {
			_playerChoices.clear();
			_localSBPlayerList.clear();
			_mySBPlayerList.clear();
			_otherPlayerList.clear();
        } finally {
			rwl.writeLock().unlock();
        }
        _mySBRegStatFlags = 0;
		// local is compared as a number and mysb as a string, so they reset to 0 and ""
		// respectively.
		_serverVersion.local = 0;
		_serverVersion.mysb = "";
		_currentSB = null;
	}

	/**
	 * Builds three sections in order: local, other servers, then MySB. The first entry of each
	 * section carries a "divider" header. The reply threads of both connections call this, so
	 * one build runs at a time: each fills the list it has just put in place.
	 */
	final synchronized void buildPlayerChoiceList() {
		Map<String,String> item;
		ArrayList<Map<String,String>> choiceList = 
				new ArrayList<Map<String,String>>();
		Collection<PlayerInfo> source;

		_playerChoices = new ArrayList<Map<String,String>>();
		rwl.readLock().lock();
		try {
			// With no local players, the stored local selection falls back to "-1" so a later
			// lookup does not match a stale id.
			if(_localSBPlayerList.size() > 0) {
				choiceList.clear();
				source = _localSBPlayerList.values();
				for (PlayerInfo plyrInfo : source) {
					item = new HashMap<String,String>();
					item.put("name",plyrInfo.name);
					item.put("id",plyrInfo.id);
					choiceList.add(item);
				}
				Collections.sort(choiceList, plyrChoiceComp);
				choiceList.get(0).put("divider", currentLocalServerInfo.name);
				_playerChoices.addAll(choiceList);
			} else if(currentLocalServerInfo != null) {
				currentLocalServerInfo.selectedPlayer = "-1";
			}
			if(_otherPlayerList.size() > 0) {
				choiceList.clear();
				source = _otherPlayerList.values();
				for (PlayerInfo plyrInfo : source) {
					item = new HashMap<String,String>();
					item.put("name",plyrInfo.name);
					item.put("id",plyrInfo.id);
					item.put("server",plyrInfo.serverName);
					choiceList.add(item);
				}
				// The comparator sorts by server first, so players of one server sit together; the
				// loop below marks the first of each run. Entries (B,x), (A,z), (A,y) sort to
				// (A,y), (A,z), (B,x), and (A,y) and (B,x) get dividers.
				Collections.sort(choiceList, plyrChoiceComp);
				String prevServer = null, dividerLabel;
				for(Map<String,String> playerItem : choiceList) {
					dividerLabel = playerItem.get("server");
					if(null == prevServer 
							|| !prevServer.equals(dividerLabel)) {
						playerItem.put("divider", dividerLabel);
						prevServer = dividerLabel;
					}
				}
				_playerChoices.addAll(choiceList);
			}
			// The account server's section always uses the fixed header "MySqueezebox"; an empty
			// list puts "-1" as the selected player into the account preferences editor.
			if(_mySBPlayerList.size() > 0) {
				choiceList.clear();
				source = _mySBPlayerList.values();
				for (PlayerInfo plyrInfo : source) {
					item = new HashMap<String,String>();
					item.put("name",plyrInfo.name);
					item.put("id",plyrInfo.id);
					choiceList.add(item);
				}
				Collections.sort(choiceList, plyrChoiceComp);
				choiceList.get(0).put("divider","MySqueezebox");
				_playerChoices.addAll(choiceList);
			} else {
				_mySBPrefsEditor.putString("selectedPlayer", "-1");
			}
		} finally {
			rwl.readLock().unlock();
		}
	}

	/**
	 * Order of choice: newPlayer when given; else playerId in the local list, then in the account
	 * list, recording the hit as that server's selection; else the stored local selection or the
	 * first local player; else the stored account selection or the first account player. Both
	 * lists empty yields null.
	 */
	final PlayerInfo findSelectedPlayer(PlayerInfo newPlayer, String playerId) {
		PlayerInfo selPlayer = null;
		rwl.readLock().lock();
		try {
			if(newPlayer == null) {
				selPlayer = _localSBPlayerList.get(playerId);
				if(selPlayer == null) {
					selPlayer = _mySBPlayerList.get(playerId);
					if(selPlayer != null)
						_mySBPrefsEditor.putString("selectedPlayer", 
								selPlayer.id);
				}
				else
					currentLocalServerInfo.selectedPlayer = selPlayer.id;
			} else selPlayer = newPlayer;
			if(selPlayer == null) {
				if(_localSBPlayerList.size() > 0) {
					selPlayer = _localSBPlayerList.get(currentLocalServerInfo.selectedPlayer);
					if(selPlayer == null) {
						// The loop takes the first value in insertion order and stops, then
						// records it so the next call finds it directly.
						for (PlayerInfo plyrInfo : _localSBPlayerList.values()) {
							selPlayer = plyrInfo;
							break;
						}
						currentLocalServerInfo.selectedPlayer = selPlayer.id;
					}
				} else if(_mySBPlayerList.size() > 0) {
					selPlayer = 
							_mySBPlayerList.get(_mySBPrefs.getString("selectedPlayer", "-1"));
					if(selPlayer == null) {
						for (PlayerInfo plyrInfo : _mySBPlayerList.values()) {
							selPlayer = plyrInfo;
							break;
						}
						_mySBPrefsEditor.putString("selectedPlayer", 
								selPlayer.id);
					}
				}
			}
		} finally {
			rwl.readLock().unlock();
		}

		return selPlayer;
	}
	
	/**
	 * Per-player settings win unless absent or their bg is -1, in which case the defaults from
	 * preferences are used; the remote is redrawn only when a value changed or force is set.
	 */
	final void setRemotePlayerBackground(String playerId, boolean force, boolean updateView) {
		PlayerBgInfo playerBg = 
				playerId != null ? (PlayerBgInfo) SqueezeControl.playerBgSettings.get(playerId) : null;
		boolean updateRemote = false;
		
		int darken, bg; String bgPath;
		if(playerBg == null || playerBg.bg == -1) {
			darken = _appPrefs.getInt("defaultDarkenBg", 0);
			bg = _appPrefs.getInt("defaultBg", 
					1);
			bgPath = _appPrefs.getString("defaultCustomBg", null);
		} else {
			darken = playerBg.darken;
			bg = playerBg.bg;
			bgPath = playerBg.path;
		}
		// darken is a percentage turned into an alpha value: darken 40 gives 255 - 0.4 * 255 =
		// 153, darken 0 gives 255 and darken 100 gives 0.
		darken = (int) (255 - darken/(float)100 * 255);
		// bg is an index into BG_CHOICES and is replaced by the entry stored there.
		bg = SqueezeControl.BG_CHOICES[bg];
		bgPath = "file://" + bgPath;
		if(_dashInfo.bgDarkness != darken || _dashInfo.bg != bg 
				|| !bgPath.equals(_dashInfo.bgPath) || force)
			updateRemote = true;
		_dashInfo.bgDarkness = darken;
		_dashInfo.bg = bg;
		_dashInfo.bgPath = bgPath;
		if(updateRemote) {
			_remoteHelper.updateRemote(updateView);
			_notificationProvider.notifyChanged();
			WidgetProvider.notifyChange(this, _dashInfo);
		}
	}

	/**
	 * Copies the event's track data into _dashInfo and returns true when anything the remote shows
	 * changed. A null event or missing fields become empty strings, and no artwork selects the
	 * default resources.
	 */
	static boolean processTrackInfo(PlayerStatus status, Map event, String server) {
		String trackTitle, trackArtist, trackAlbum;
		Object trackArtwork;
		if(event != null) {
			trackTitle = (String) event.get("track");
			trackArtist = (String) event.get("artist");
			trackAlbum = (String) event.get("album");
	 		trackArtwork = Utils.getIcon(server, event, 
					SqueezeControl.iconSize, SqueezeControl.iconSize, null);
		} else {
			trackTitle = trackArtist = trackAlbum = null;
			trackArtwork = null;
		}

		boolean updateCurView;
		if(trackTitle == null) trackTitle = "";
		if(trackArtist == null) trackArtist = "";
		if(trackAlbum == null) trackAlbum = "";
		if(trackArtwork == null) {
			// Default artwork resources
			trackArtwork = 2130837646;
			_dashInfo.albumArtLarge = 2130837644;
		} else 
			_dashInfo.albumArtLarge = 
				Utils.getIcon(server, event, 
					SqueezeControl.largeArtSize, SqueezeControl.largeArtSize, null);
		
		// A state other than NORMAL also counts as a change, so the first track after connecting
		// redraws even if its text matches what was shown.
		if(!trackTitle.equals(_dashInfo.title) 
				|| !trackArtist.equals(_dashInfo.artist)
				|| !trackArtwork.equals(_dashInfo.albumArt) 
				|| !trackAlbum.equals(_dashInfo.album)
				|| _dashInfo.state != RemoteInfo.States.NORMAL
				|| status.playlistTracks != _dashInfo.trackCount
				|| status.playlistCurIndex != _dashInfo.trackIndex
				|| status.duration != _dashInfo.duration)
				updateCurView = true;
		else updateCurView = false;

		_dashInfo.state = RemoteInfo.States.NORMAL;
		_dashInfo.title = trackTitle;
		_dashInfo.artist = trackArtist;
		_dashInfo.album = trackAlbum;
		_dashInfo.albumArt = trackArtwork;
		_dashInfo.trackCount = status.playlistTracks;
		_dashInfo.trackIndex = status.playlistCurIndex;
		_dashInfo.duration = status.duration;
		return updateCurView;
	}
	
	/**
	 * With currentServerType still -1, the switch matches no case and the answer stays true.
	 */
	public static boolean showCoverArtInList() {
		boolean show = true;
		
		switch(currentServerType) {
		case LOCAL_SERVER : show = currentLocalServerInfo.showCoverArtInList;
			break;
		case MYSB_SERVER : show = _appPrefs.getBoolean("mySBShowCoverArtInList", true);
			break;
		}
		
		return show;
	}
	
	public ServerInfo getSelectedServerInfo() {
		return _selectedServerPrefs;
	}

	/**
	 * A 401 means the server asked for credentials: the state is reset and a login request is
	 * broadcast. For other errors on a discovered server, or with no server set, the choice is to
	 * wait for the first scan, move to a newly found server, show a connect error when saved
	 * servers exist or the account server failed while enabled, or else report that no server was
	 * found. A user-defined server always gets the connect error. Returns true in every case.
	 */
	@Override
	public boolean onConnectError(SqueezeCmd server, int statusCode, 
			String reasonPhrase) {
		boolean showConnError = false, showNoServer = false;
		
		if(statusCode == 401) {
			reset();
			// Drops the refused attempt, so the connect with the login starts a new one.
			server.disconnect();
			_bManager.sendBroadcast(new Intent(LOGIN_REQ)
					.addCategory(EVENT_SERVER_MANAGER));
		} else {
			// The lock keeps the list and lastFoundServerInfo from changing under this check while
			// a scan result is being stored.
			synchronized(foundServerList) {
				if(currentLocalServerInfo == null || 
						!currentLocalServerInfo.userDefined) {
					if(_firstDiscovery) {
						_noServerFlag = true;
					}else if(foundServerList.size() > 0
							&& !isEqualCurrentLocalServer(lastFoundServerInfo)) {
						// The last scan found a server other than the one that failed, so it
						// becomes current and connect() starts again with it.
						setCurrentLocalServer(this, lastFoundServerInfo);
						connect(null, null);
					} else if((serverList != null && serverList.length > 0)
							|| server.getType() == MYSB_SERVER && 
							_appPrefs.getBoolean("useMySB", false)) 
					{
						// Show error msg when have a saved local server or mysb server
						showConnError = true;
					} else showNoServer = true; 
				} else showConnError = true;
				
			}
			
			// The no-server case also marks the remote as NOSERVER, which reset keeps until a
			// connect succeeds.
			if(showNoServer) {
				Log.e(TAG, "No Server Found");
				_bManager.sendBroadcast(new Intent(NO_SERVER)
						.addCategory(EVENT_SERVER_MANAGER));
				_dashInfo.state = RemoteInfo.States.NOSERVER;
				disconnect();
			}
			
			if(showConnError) {
				Log.e(TAG, "Connect Error");
				String error;
				// A status of 0 carries no HTTP code, so a fixed message stands in; otherwise code
				// and reason are joined, such as "404 Not Found".
				if(statusCode == 0)
					error = "Undefined Error. Most likely the connection " +
							"timed out.";
				else
					error = statusCode + " " + reasonPhrase;
				_bManager.sendBroadcast(new Intent(CONNECT_ERROR)
						.addCategory(EVENT_SERVER_MANAGER)
						.putExtra("message", error)
						.putExtra("serverType", server.getType()));
				disconnect();
			}
		}
		
		return true;
	}

	/*
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		// Setup order matters: preferences and saved servers first, then the current local server,
		// then the two connections with their identity, then their listeners, receivers and
		// helpers that reference them.
		super.onCreate();
		EasyTracker.getInstance().setContext(this);
        _tracker = EasyTracker.getTracker();	

		// Sent as a global broadcast to the separate player app.
		sendBroadcast(
				new Intent("com.garmerex.android.sbplayer.CHECK_STATE"));
		
		// Only loaded when null, so a value already set by a static helper in the same process is
		// reused.
		if(_appPrefs == null) 
			_appPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
		_appPrefsEditor = _appPrefs.edit();
		_mySBPrefs = getSharedPreferences("mySBPrefs", 0);
		_mySBPrefsEditor = _mySBPrefs.edit();
		_bManager = LocalBroadcastManager.getInstance(this);
		// Saved servers, logins and default players, then the current server: the selected
		// user-defined entry, otherwise the last server used.
		if(serverList == null) {
			// The JSON array parses to Object[], copied into a ServerInfo[]; the static lists are
			// loaded once per process because of the null checks.
			Object[] saved = (Object[]) JSON.parse(_appPrefs.getString("serverList", "[]"));
			serverList = Arrays.copyOf(saved, saved.length, ServerInfo[].class);
		}
		if(savedLogins == null)
			savedLogins = (HashMap) JSON.parse(_appPrefs.getString("savedLogins", "{}"));
		if(defaultPlayers == null)
			defaultPlayers = (HashMap) JSON.parse(_appPrefs.getString("defaultPlayers", "{}"));
		if(currentLocalServerInfo == null) {
			int selected = _appPrefs.getInt("selectedServer", -1);
			// A valid index selects a saved server; otherwise the last used server is restored
			// from JSON, and the stored "null" parses to null, which leaves no current server.
			if(selected > -1 && selected < serverList.length)
				setCurrentLocalServer(this, serverList[selected]);
			else
				setCurrentLocalServer(this, 
						(ServerInfo) JSON.parse(_appPrefs.getString("lastServerInfo", "null")));
		}
		SongDownloadManager.init(this, this);

		// Only the account connection gets an address and port here; the local one receives them
		// in setLocalSBConnectionInfo at connect time.
		_mySB = new SqueezeCmd(MYSB_SERVER);
		_localSB = new SqueezeCmd(LOCAL_SERVER);
		_mySB.setAddress(_mySBPrefs.getString("address", 
				"mysqueezebox.com"));
		_mySB.setPort(_mySBPrefs.getString("port", "9000"));
		_mySB.setUUID(_appPrefs.getString("uuid", ""));
		_mySB.setMAC(_appPrefs.getString("mac", ""));
		_mySB.setIdString("Squeeze Control Android/" + getVersionNumber());
		_mySB.setConnectErrorListener(this);
		// connectFlag values 2 and 1 are distinct bits, so _connectFlags can hold both connections
		// at once.
		_mySB.connectFlag = 2;
		_mySB.refreshDelay = 2 * 1000;	// 2 sec refresh
		_localSB.setUUID(_appPrefs.getString("uuid", ""));
		_localSB.setMAC(_appPrefs.getString("mac", ""));
		_localSB.setIdString("Squeeze Control Android/" + getVersionNumber());
		_localSB.setConnectErrorListener(this);
		_localSB.connectFlag = 1;
		_localSB.refreshDelay = 1 * 1000;	// 1 sec refresh

		// register persistent event handlers
		_listeners.add(_mySB.addListener(4, _connectHandler, TAG));
		// These six queues are kept in fields as well as in _listeners; every queue in _listeners
		// is removed in onDestroy before the connections are destroyed.
		_mySBServerStatusListener = _mySB.addListener(0, _serverStatusHandler, TAG);
		_mySBPlayerStatusListener = _mySB.addListener(1, _playerStatusHandler, TAG);
		_mySBDisplayStatusListener = _mySB.addListener(3, _playerStatusHandler, TAG);
		_listeners.add(_mySBServerStatusListener);
		_listeners.add(_mySBPlayerStatusListener);
		_listeners.add(_mySBDisplayStatusListener);
		_listeners.add(_mySB.addListener(5, _positionHandler, TAG));
		_listeners.add(_mySB.addListener(7, _errorHandler, TAG));
		_listeners.add(_localSB.addListener(4, _connectHandler, TAG));
		_localSBServerStatusListener = _localSB.addListener(0, _serverStatusHandler, TAG);
		_localSBPlayerStatusListener = _localSB.addListener(1, _playerStatusHandler, TAG);
		_localSBDisplayStatusListener = _localSB.addListener(3, _playerStatusHandler, TAG);
		_listeners.add(_localSBServerStatusListener);
		_listeners.add(_localSBPlayerStatusListener);
		_listeners.add(_localSBDisplayStatusListener);
		_listeners.add(_localSB.addListener(5, _positionHandler, TAG));
		_listeners.add(_localSB.addListener(7, _errorHandler, TAG));
		
		_menuManager = new MenuManager(this, this);
		_playlistManager = new PlaylistManager(this, this); 
		// Will be triggered when registration to mysb is successful
		IntentFilter regFilter = new IntentFilter(MYSB_REG_SUCCESS);
		regFilter.addCategory(EVENT_SERVER_MANAGER);
		_bManager.registerReceiver(mySBRegSuccessReceiver, regFilter);
		// Will be triggered when user has attempted to login for connection
		IntentFilter loginFilter = new IntentFilter(LOGIN);
		loginFilter.addCategory(EVENT_SERVER_MANAGER);
		_bManager.registerReceiver(loginReceiver, loginFilter);
		IntentFilter statusFilter = new IntentFilter(REFRESH_STATUS);
		statusFilter.addCategory(EVENT_SERVER_MANAGER);
		statusFilter.addAction(UPDATE_EXTERNAL_REMOTE);
		_bManager.registerReceiver(statusRequestReceiver, statusFilter);
		IntentFilter exitFilter = new IntentFilter(ACTIVITY_EXIT);
		exitFilter.addCategory(EVENT_SERVER_MANAGER);
		_bManager.registerReceiver(activityExitReceiver, exitFilter);
		IntentFilter remoteFilter = new IntentFilter(REMOTE_UPDATE);
		remoteFilter.addAction(REMOTE_VOLDN);
		remoteFilter.addAction(REMOTE_VOLUP);
		remoteFilter.addAction(REMOTE_REW);
		remoteFilter.addAction(REMOTE_PLAY);
		remoteFilter.addAction(REMOTE_FWD);
		remoteFilter.addAction(REMOTE_CLOSE);
		// Registered on the context rather than the local manager, so intents sent with the global
		// sendBroadcast reach it.
		registerReceiver(remoteReceiver, remoteFilter);
		_remoteHelper = new RemoteControlHelper(this, _appPrefs, _dashInfo);
		_notificationProvider = new NotificationProvider(this, _dashInfo, _appPrefs);
		/*
         * 	Auto-launch Squeezeplayer if turned on.
         */
        try
        {
            // getPackageInfo throws NameNotFoundException when the player app is not installed;
            // the empty catch then skips the launch.
            if(null != getPackageManager().getPackageInfo
            		("com.garmerex.android.sbplayer", PackageManager.GET_META_DATA) &&
            		_appPrefs.getBoolean("autoLaunchPlayer", false))
            {
            	Intent intent = new Intent("com.garmerex.android.sbplayer.LAUNCH");
            	
            	// The player is told to wait, and _connectPlayer makes the next connect() send it
            	// the server address.
            	if(SqueezeControl.autoConnect && 
            			_appPrefs.getBoolean("launchSBPWithAddress", false)) {
            		intent.putExtra("waitForAddress", true);
            		_connectPlayer = true;
            	}
            	sendBroadcast(intent);
            }
        }
        catch(PackageManager.NameNotFoundException nnfe){}
	}
	
	@Override
	public void onDestroy() {
		Log.d("ServerManager", "onDestroy");
		// A stop posted by onUnbind must not run once the service is already being destroyed.
		_mHandler.removeCallbacks(stopTask);
		_mySBServerStatusListener = null;
		_localSBServerStatusListener = null;
		_mySBPlayerStatusListener = null;
		_localSBPlayerStatusListener = null;
		_mySBDisplayStatusListener = null;
		_localSBDisplayStatusListener = null;
		// Each queue knows its connection and type, so removal needs no lookup; the list is
		// cleared afterwards.
		for(NotifyQueue entry : _listeners) {
			entry.server.removeListener(entry.type, entry);
		}
		_listeners.clear();
		_notificationProvider.hideNotification();
		// Discovery and the per-session state stop before the connections are destroyed and set to
		// null; isConnected() returns false from then on.
		stopDiscovery();
		reset();
		_mySB.destroy();
		_localSB.destroy();
		_mySB = null;
		_localSB = null;
		_playlistManager.cleanup();
		_menuManager.cleanup();
		SongDownloadManager.cleanup();
		_bManager.unregisterReceiver(activityExitReceiver);
		_bManager.unregisterReceiver(statusRequestReceiver);
		_bManager.unregisterReceiver(loginReceiver);
		_bManager.unregisterReceiver(mySBRegSuccessReceiver);
		unregisterReceiver(remoteReceiver);
		stopSelf();
		// Cleared so a later onCreate reloads preferences instead of keeping those of this
		// instance.
		_appPrefs = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "bind");
		// Binding cancels any stop that onUnbind scheduled.
		_isBound = true;
		_mHandler.removeCallbacks(stopTask);
		return mBinder;
	}

    @Override
    public boolean onUnbind(Intent intent)
    {
    	Log.d(TAG, "unbind");
    	_isBound = false;
    	// With "bgConnected" on (default true) and a live connection, the service keeps running
    	// and shows a notification; otherwise it schedules its own stop. Returning true makes
    	// Android call onRebind for later binds.
    	if(_appPrefs.getBoolean("bgConnected", true) && isConnected())
        	_notificationProvider.showNotification();
        else if(_extActivity) {
        	/*
        	 * Delay shutdown of server manager longer if the dashboard is used
        	 * externally.
        	 */
        	_mHandler.postDelayed(stopTask, 
        			60 * 1000); //60s
        } else {
        	_mHandler.postDelayed(stopTask, 
        			10 * 1000); //10s
        }
    	
    	return true;
    }

	@Override 
	public void onRebind(Intent intent) { 
		Log.d(TAG, "rebind");
		// A client is binding to the service with bindService()
		_isBound = true;
		_mHandler.removeCallbacks(stopTask);
    	_notificationProvider.hideNotification();
    	// Rebinding re-evaluates the media-button preference and connection state, registering or
    	// unregistering as needed.
    	registerMediaButtons();
    }

	/**
	 * Media buttons are only registered when the preference is on and a connection is live; in
	 * every other case they are unregistered.
	 */
	public void registerMediaButtons() {
		if(_appPrefs.getBoolean("useMediaButtons", false) && isConnected()) {
			_remoteHelper.registerMediaButtons();
		} else {
			_remoteHelper.unregisterMediaButtons();
		}
	}

	/**
	 * Turns a display message from the server into a toast, or a plain notification text when
	 * "useNotifications" is on.
	 */
	static void handleDisplayStatus(Context ctx, DisplayStatus status,
			boolean ensureServer, String server) {
		switch(DisplayTypes.indexOf(status.display.type)) {
		// Song displays show nothing here.
		case 0: // song type
			break;
		// Icon and mixed displays are shown only for the "add" and "favorite" styles and only with
		// text; array text supplies a title at index 0 and a second line at index 1.
		case 1: //icon type
		case 2: //mixed type
			// Display song add messages.
			if((!status.display.style.equals("add") 
					&& !status.display.style.equals("favorite")) 
					|| status.display.text == null)
				return;
			if(status.display.text instanceof Object[]) {
				// The regex "\\\\n" matches a literal backslash followed by n, not a newline, so
				// the two-character sequence in "Added\nSong" becomes "Added Song".
				if(_appPrefs.getBoolean("useNotifications", false)){
					String mText = Utils.join((Object[]) status.display.text, " ");
					if(mText != null)
						ToastProvider.showToast(ctx, _mHandler, 
							mText.replaceAll("\\\\n", " "));
				}
				else {
					Object icon = 
							Utils.getIcon(server, status.display.map, 
							SqueezeControl.iconSize, SqueezeControl.iconSize, null);
					ToastProvider.showCustomToast(ctx, _mHandler, ensureServer,
							(String) ((Object[]) status.display.text)[0], 
							icon,
							(String) ((Object[]) status.display.text)[1]);
				}
			} else {
				if(_appPrefs.getBoolean("useNotifications", false))
					ToastProvider.showToast(ctx, _mHandler, 
						status.display.text.toString().replaceAll("\\\\n", " "));
				else
					ToastProvider.showCustomToast(ctx, _mHandler, ensureServer,
							status.display.text.toString().replaceAll("\\\\n", " "),
							null, null);
			}
			break;
		// Covers "popupplay" and any type not in DisplayTypes; every such message with text is
		// shown, arrays passed whole to the custom toast.
		default:
			if(status.display.text != null) {
			 	// Display all other messages as toast.
				if(status.display.text instanceof Object[]) {
					if(_appPrefs.getBoolean("useNotifications", false)){
						String mText = Utils.join((Object[]) status.display.text, " ");
						if(mText != null)
							ToastProvider.showToast(ctx, _mHandler, 
								mText.replaceAll("\\\\n", " "));
					}
					else ToastProvider.showCustomToast(ctx, _mHandler, ensureServer,
							(Object[]) status.display.text);
				} else {
					if(_appPrefs.getBoolean("useNotifications", false))
						ToastProvider.showToast(ctx, _mHandler, 
							status.display.text.toString().replaceAll("\\\\n", " "));
					else ToastProvider.showCustomToast(ctx, _mHandler, 
							ensureServer,
							status.display.text.toString().replaceAll("\\\\n", " "),
							null, null);
				}
			}
		}
	}

	public boolean menuNodeExists(String nodeId) {
		return _menuManager.nodeExists(nodeId);
	}

	/**
	 * A single scan with no repetition; its result goes to FindServerReturn like the repeating
	 * scan's does.
	 */
	public synchronized void discoverServer() {
		if(!haveNetwork()) {
			_bManager.sendBroadcast(new Intent(NO_NETWORK)
					.addCategory(EVENT_SERVER_MANAGER));
			return;
		}
		InetAddress[] bcastAddrs;
		try {
			// A null result means no broadcast address could be found; it is turned into a
			// SocketException so the catch below sends a single ERROR broadcast for every failure.
			bcastAddrs = getBroadcastAddresses();
			if(bcastAddrs == null)
				throw new SocketException("Wifi is not available. " +
						"Server discovery will only work over Wifi.");
			_sExec.schedule(
					new FindServers(bcastAddrs, 2 * 1000, 
					new FindServerReturn(_bManager, this)), 
					0, TimeUnit.MILLISECONDS);					
		} catch (IOException e1) {
			e1.printStackTrace();
			_bManager.sendBroadcast(new Intent(ERROR)
					.addCategory(EVENT_SERVER_MANAGER)
					.putExtra("message", e1.getMessage()));
		}
	}
	
	/**
	 * Start server discovery now and repeat it every 58 seconds.
	 */
	public synchronized void startDiscovery() {
		// Each call replaces any running scan: the old future is cancelled with interruption and
		// the old scanner stopped before a new one is made.
		InetAddress[] bcastAddrs;
		
		if(_discoveryTask != null)
			_discoveryTask.cancel(true);
		if(_findServers != null)
			_findServers.stop();
		if(!haveNetwork()) {
			_bManager.sendBroadcast(new Intent(NO_NETWORK)
					.addCategory(EVENT_SERVER_MANAGER));
			return;
		}
		try {
			bcastAddrs = getBroadcastAddresses();
			if(bcastAddrs == null)
				throw new SocketException("Wifi is not available. " +
						"Server discovery will only work over Wifi.");
			// The scanner is given 2 * 1000 + 500 = 2500, where the one-shot scan uses 2000.
			_findServers = new FindServers(bcastAddrs, 
					2 * 1000 + 500, 
					new FindServerReturn(_bManager, this));
			// scheduleWithFixedDelay runs the first scan at once and waits 58000 ms after each run
			// ends before starting the next.
			_discoveryTask = 
					_sExec.scheduleWithFixedDelay(
							_findServers, 0, 
							(60 - 2) * 1000, 
							TimeUnit.MILLISECONDS);
					
		} catch (IOException e1) {
			e1.printStackTrace();
			_bManager.sendBroadcast(new Intent(ERROR)
					.addCategory(EVENT_SERVER_MANAGER)
					.putExtra("message", e1.getMessage()));
		}
	}

	public synchronized void stopDiscovery() {
		// cancel(false) lets a scan already running finish; only later runs are prevented.
		if(_discoveryTask != null)
			_discoveryTask.cancel(false);
		if(_findServers != null)
			_findServers.stop();
		_findServers = null;
		_discoveryTask = null;
		// Clearing this stops onConnectError from deferring to a scan that will no longer report.
		_firstDiscovery = false;
	}

	public synchronized boolean isDiscoveryRunning() {
		return _discoveryTask != null;
	}

	/**
	 * Get the broadcast addresses of the Wifi network, used for server
	 * discovery and Wake On Lan.
	 * 
	 * @return an array of broadcast addresses, or null if none was found.
	 * @throws IOException
	 *             if the Wifi hardware cannot be accessed or an interface
	 *             lookup fails
	 */
	private InetAddress[] getBroadcastAddresses() throws IOException {
		// Tries the DHCP info first; only when it is unavailable does it look up the interface of
		// the Wi-Fi address and collect its broadcast addresses.
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        if(wifi == null) 
        	throw new IOException("Cannot access Wifi hardware");
	
        // Any exception from getDhcpInfo is swallowed so the interface lookup below can still run.
        DhcpInfo dhcp = null;
        try {
        	dhcp = wifi.getDhcpInfo();
        }catch(Exception e){}

        if(dhcp == null) {
	        int ipAddr = wifi.getConnectionInfo().getIpAddress();
	        // Only nonzero Wi-Fi addresses are looked up; 0 means none.
	        if(ipAddr != 0) {
				NetworkInterface iface = 
						NetworkInterface.getByInetAddress(Utils.intToInetAddr(ipAddr));
				if(iface != null) {
					List<InterfaceAddress> intAddrs =
							iface.getInterfaceAddresses();
					if(intAddrs != null) {
						List<InetAddress> bcastAddrs =
								new ArrayList<InetAddress>();
						// getBroadcast returns null for addresses without one, such as IPv6, so
						// those are skipped; an empty result falls through to null.
						for (InterfaceAddress intAddr : intAddrs) {
							InetAddress bcastAddr = intAddr.getBroadcast();
							if(bcastAddr != null)
								bcastAddrs.add(bcastAddr);
						}
						if(!bcastAddrs.isEmpty())
							return bcastAddrs.toArray(
									new InetAddress[bcastAddrs.size()]);						
					}
				}
	        }
        } else {
			int netMask = dhcp.netmask;
			int address = dhcp.ipAddress;
			int broadcast = (address & netMask) | ~netMask;
			
            return new InetAddress[]{Utils.intToInetAddr(broadcast)};
        }

        return null;
	}

	/**
	 * False both with no active network and with one that is not yet connected.
	 */
	private boolean haveNetwork() {
	    ConnectivityManager conMan =
	    		(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
	    if(activeNetwork == null) return false;
	    return activeNetwork.isConnected();
	}

	/**
	 * Copies _localServer's address, port, SSL flag and delay into the local connection, so
	 * _localServer must be set first. Credentials come from the arguments, then from a saved
	 * login, else none; the choice also sets the process-wide default Authenticator.
	 */
	private boolean setLocalSBConnectionInfo(final String user, final String pass) {
		boolean localLogin;
		_localSB.setMAC(_appPrefs.getString("mac", ""));
		_localSB.setAddress(_localServer.address);
		_localSB.setPort(_localServer.port);
		_localSB.enableSSL(_localServer.isSSL);
		// A negative delay selects 20000 instead.
		_localSB.setMaxNetworkDelay(
				_localServer.maxNetworkDelay >= 0 ?
				_localServer.maxNetworkDelay : 20 * 1000);
		if(null != user) {
			_localSB.setUsername(user);
			_localSB.setPassword(pass);
			localLogin = true;
			Authenticator.setDefault(new ServerManager$14(this, user, pass));
		}
		else if(currentLocalServerInfo.saveLogin) {
			_localSB.setUsername(currentLocalServerInfo.username);
			_localSB.setPassword(currentLocalServerInfo.password);
			localLogin = true;
			Authenticator.setDefault(new ServerManager$15(this));
		} else {
			Authenticator.setDefault(null);
			localLogin = false;
		}
		// Marks the local connection as started in this round whatever the login outcome.
		_connectFlags |= _localSB.connectFlag;
		return localLogin;
	}

	/**
	 * Decides which of the two connections should be open from "useMySB" and "useLocal", and
	 * connects when that differs from what is open, when the local server changed, or when
	 * credentials are given. A call with credentials re-sends only the local connection and does
	 * not reset.
	 */
	public void connect(String user, String pass) {
		if(!haveNetwork()) {
			_bManager.sendBroadcast(new Intent(NO_NETWORK)
					.addCategory(EVENT_SERVER_MANAGER));
			return;
		}
		// Only READY moves to INIT, so a connect during an ongoing load keeps the later state.
		if(autoLoadState == AutoLoadState.READY)
			autoLoadState = AutoLoadState.INIT;
		boolean changed = user != null;
		boolean useMysb = _appPrefs.getBoolean("useMySB", false);
		boolean useLocal = _appPrefs.getBoolean("useLocal", true);
		// Either preference disagreeing with the connection's actual state counts as a change; for
		// example "useMySB" on while the account connection is down.
		if((useMysb && !_mySB.isConnected()) || (!useMysb && _mySB.isConnected()))
			changed = true;
		if((useLocal && !_localSB.isConnected()) || (!useLocal && _localSB.isConnected()))
			changed = true;
		boolean localLogin = false, mySBConnect = false, localConnect = false;
		
		// With credentials the server is not re-checked, so a login retry goes to the same local
		// server that asked for it.
		if(currentLocalServerInfo != null) {
			if(user == null && (_localServer == null 
					|| currentLocalServerInfo.id != _localServer.id 
					|| currentLocalServerInfo.changed)) {
				// Selected local server changed: leave the one connected to, and remember it.
				if(_localServer != null && _localSB.isConnected())
					_localSB.disconnect();
				_localServer = currentLocalServerInfo;
				currentLocalServerInfo.changed = false;
				// The server list and the new current server are saved so onCreate can restore
				// them on a later start.
				_appPrefsEditor
					.putString("serverList", JSON.toString(serverList))
					.putString("lastServerInfo", JSON.toString(currentLocalServerInfo))
					.apply();
				if(useLocal) changed = true;
			}
		} else {
			_localServer = null;
		}
		
		// Nothing is left to connect: both connections close, and _noServerFlag lets the next scan
		// result connect to a found server.
		if(!useMysb && (!useLocal || _localServer == null)) {
			disconnect();
			_noServerFlag = true;
		} else {
			// State 0 is a normal connect; states 1 and 3 reconnect only the local side for a
			// source switch; state 2 starts nothing here because its disconnect is still pending.
			if(_switchingSource.state == 0) {
				if(changed) {
					// Checked before reset, so an empty address aborts with an error broadcast and
					// leaves the current session as it is.
					if(useLocal && _localServer != null && 
							(_localServer.address == null
								|| _localServer.address.isEmpty())) {
						_bManager.sendBroadcast(new Intent(ERROR)
							.addCategory(EVENT_SERVER_MANAGER)
							.putExtra("serverName", _localServer.name)
							.putExtra("message", getString(2131099737)));
						return;
					}
					// Only a connect without credentials resets the session and starts the account
					// connection, and only when that connection is not already open.
					if(user == null) {
						reset();
						_bManager.sendBroadcast(new Intent(SERVER_CONNECTING)
							.addCategory(EVENT_SERVER_MANAGER));
						_dashInfo.state = RemoteInfo.States.CONNECTING;
						WidgetProvider.notifyChange(this, _dashInfo);
						if(useMysb && !_mySB.isConnected()) {
							Log.d(TAG,"connect mysb");
							String mac = _appPrefs.getString("mac", ""); 
							_mySB.setMAC(mac);
							_connectFlags |= _mySB.connectFlag;
							mySBConnect = true;
						}
					}
					if(useLocal && _localServer != null) {
						// The wake packet is sent before the connection attempt, but the attempt
						// does not wait for the server to wake.
						if(_localServer.wakeOnLan)
							sendWakeOnLan(_localServer);
						localLogin = setLocalSBConnectionInfo(user, pass);
						Log.d(TAG,"connect " + _localSB.getAddress() 
								+ ":" + _localSB.getPort());
						localConnect = true;
					}
					if(_connectPlayer) {
						_connectPlayer = false;
						String serverName = null;
						// When both are in use, the local address wins because it is assigned
						// last.
						if(useMysb)
							serverName = "mysqueezebox.com";
						if(useLocal && _localServer != null)
							serverName = _localServer.address;
						sendBroadcast(new Intent("com.garmerex.android.sbplayer.CONNECT")
		        				.putExtra("address", serverName));						
					}
				}
			} else if(_switchingSource.state == 1 || _switchingSource.state == 3) {
				localLogin = setLocalSBConnectionInfo(user, pass);
				Log.d(TAG,"switch to " + _localSB.getAddress() 
						+ ":" + _localSB.getPort());
				localConnect = true;
			}
		}
		// Allow discovery to autoconnect to a server if needed.
		if(_discoveryTask == null 
				&& useLocal) {
			_bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER")
					.putExtra("visible", true));
			// The first connect with local servers enabled starts repeating discovery so a found
			// server can be used. If no scan could start, such as without Wi-Fi, the flag and
			// spinner are turned off at once.
			_firstDiscovery = true;
			startDiscovery();
			if(!isDiscoveryRunning()) {
				_firstDiscovery = false;
				_bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER")
						.putExtra("visible", false));
			}
		}
				
		// With both connections starting, a default player on each side sets that side's
		// selection; the app-wide selection is then "-1" when both have defaults, or the one
		// side's default otherwise.
		if(localConnect && mySBConnect) {
			String mysbDefPlyr = _mySBPrefs.getString("defaultPlayer", "-1"); 
			if(!"-1".equals(_localServer.defaultPlayer) 
					&& !"-1".equals(mysbDefPlyr)) {
				_localServer.selectedPlayer = _localServer.defaultPlayer;
				_mySBPrefsEditor.putString("selectedPlayer", 
						mysbDefPlyr).apply();
				_appPrefsEditor.putString("selectedPlayer", "-1").apply();
			} else if(!"-1".equals(_localServer.defaultPlayer))
			{	//Local default player found so set this as the default.
				_localServer.selectedPlayer = _localServer.defaultPlayer;
				_appPrefsEditor.putString("selectedPlayer", 
						_localServer.selectedPlayer).apply();
			} else if(!"-1".equals(mysbDefPlyr))
			{	//MySB default player found so set this as the default.
				_mySBPrefsEditor.putString("selectedPlayer", mysbDefPlyr).apply();
				_appPrefsEditor.putString("selectedPlayer", mysbDefPlyr).apply();
			}
			// The local connection passes whether a login was set up; the account connection is
			// always started with false.
			_localSB.connect(localLogin);
			_mySB.connect(false);
		} else if(localConnect) {
			// A local default overrides the stored selection, and the app-wide selection is
			// written only when the result is not "-1".
			if(!"-1".equals(_localServer.defaultPlayer))
				_localServer.selectedPlayer = _localServer.defaultPlayer;
			if(!"-1".equals(_localServer.selectedPlayer))
				_appPrefsEditor.putString("selectedPlayer", 
							_localServer.selectedPlayer).apply();
			_localSB.connect(localLogin);
		} else if(mySBConnect) {
			// Likewise for the account server alone: its default, when set, replaces the stored
			// selection before both preferences are updated.
			String mysbDefPlyr = _mySBPrefs.getString("defaultPlayer", "-1"); 
			String mysbSelPlyr = _mySBPrefs.getString("selectedPlayer", "-1");
			if(!"-1".equals(mysbDefPlyr)) {
				_mySBPrefsEditor.putString("selectedPlayer", mysbDefPlyr).apply();
				mysbSelPlyr = mysbDefPlyr;
			}
			if(!"-1".equals(mysbSelPlyr))
				_appPrefsEditor.putString("selectedPlayer", 
						mysbSelPlyr).apply();
			_mySB.connect(false);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart after the process was killed delivers a null intent, which is
		// ignored.
		if(intent != null) {
		String action = intent.getAction();
		
		if(SETTING.equals(action)) {
			if(intent.hasExtra(SETTING_EXT_ACTIVITY)) {
				_extActivity = intent.getBooleanExtra(
					SETTING_EXT_ACTIVITY,false);
				if(_extActivity) _bManager.sendBroadcast(new Intent(LAUNCH_EXT_ACTIVITY)
					.addCategory(EVENT_SERVER_MANAGER));
			}
			if(intent.hasExtra(SETTING_TABLET_MODE)) {
				_tabletMode = intent.getBooleanExtra(
					SETTING_TABLET_MODE,false);
			}
		} else if(MEDIA_PLAY_PAUSE.equals(action)) {
			// Play/pause doubles as a connect request when no player is ready; the other media
			// actions do nothing in that case.
			if(_currentSB == null || !_currentSB.isConnected() || !_currentSB.isPlayerReady())
				connect(null, null);
			else
				_currentSB.pause(null);
		} else if(MEDIA_FWD.equals(action)) {
			if(_currentSB != null && _currentSB.isConnected() && _currentSB.isPlayerReady())
				_currentSB.jumpFwd(null);
		} else if(MEDIA_REW.equals(action)) {
			if(_currentSB != null && _currentSB.isConnected() && _currentSB.isPlayerReady())
				_currentSB.jumpRew(null);
		} else if(MEDIA_VOLUME_UP.equals(action)) {
			if(_currentSB != null && _currentSB.isConnected() && _currentSB.isPlayerReady())
				_currentSB.volumeUp(_appPrefs.getInt("volumeStep", 2), null);
		} else if(MEDIA_VOLUME_DOWN.equals(action)) {
			if(_currentSB != null && _currentSB.isConnected() && _currentSB.isPlayerReady())
				_currentSB.volumeDown(_appPrefs.getInt("volumeStep", 2), null);
		} else if(REMOTE_CONNECT.equals(action)) {
			if(!isConnected())
				connect(null, null);
		} else if(REMOTE_DISCONNECT.equals(action)) {
			disconnect();
		} else if(UPDATE_WIDGET.equals(action)) {
			WidgetProvider.notifyChange(this, _dashInfo);
		}
		} 
		
		// START_STICKY asks Android to recreate the service after it is killed.
		return Service.START_STICKY;
	}
	
	/**
	 * Prefers the connection of the selected player, then whichever one is connected, local first;
	 * null when neither is.
	 */
	public SqueezeCmd getCurrentConnection() {
		SqueezeCmd currentConn;
		
		if(_currentSB != null) {
			currentConn = _currentSB;
		} else if(_localSB.isConnected()) 
			currentConn = _localSB;
		else if(_mySB.isConnected())
			currentConn = _mySB;
		else
			currentConn = null;
		
		return currentConn;
	}

	/**
	 * Also false once onDestroy has set the connections to null.
	 */
	public boolean isConnected() {
	    return _localSB != null && _mySB != null && 
	    		(_localSB.isConnected() || _mySB.isConnected());
    }

	public void disconnect() {
		// Counted from the request on, so the wait for both "disconnected" events starts here.
		_disconnectCalled = 2;
		// Discovery is stopped before reset so no scan result reconnects during the teardown.
		_notificationProvider.hideNotification();
		stopDiscovery();
		reset();
		// The connections close on a background thread, so the broadcast below is sent before they
		// have actually closed.
		new ProcessDisconnect(this).execute();
		_bManager.sendBroadcast(new Intent(SERVER_DISCONNECT)
				.addCategory(EVENT_SERVER_MANAGER));
		// Set after the broadcast; selectPlayer(String, String) saves and restores the value
		// around its call.
		autoLoadState = AutoLoadState.READY;
	}

	private void sendWakeOnLan(ServerInfo serverInfo) {
		if(!haveNetwork()) {
			_bManager.sendBroadcast(new Intent(NO_NETWORK)
					.addCategory(EVENT_SERVER_MANAGER));
			return;
		}
		// A server without a MAC address is skipped silently, with no broadcast.
		if(serverInfo.macAddr == null ||
				serverInfo.macAddr.trim().isEmpty()) return;
		try {
			InetAddress[] bcastAddrs = getBroadcastAddresses();
			if(bcastAddrs == null)
				throw new SocketException("Local network is not available. " +
						"Wake On Lan will only work on the local network.");
			_sExec.schedule(
					new WakeOnLan(serverInfo.macAddr, bcastAddrs), 
					0, TimeUnit.MILLISECONDS);
		} catch (IOException e1) {
			_bManager.sendBroadcast(new Intent(ERROR)
					.addCategory(EVENT_SERVER_MANAGER)
					.putExtra("message", e1.getMessage()));
		}
	}

	public List getHomeMenuList() {
		return _menuManager.getHomeMenuList();
	}

	public String getMenuNodeName(String nodeId) {
		return _menuManager.getNodeName(nodeId);
	}

	public void cleanupMenu() {
		_menuManager.cleanup();
	}

	public ArrayList getMenuList(String searchTerm) {
		return _menuManager.getList(searchTerm);
	}

	public void resetMenu() {
		_menuManager.reset();
	}

	public ArrayList removeItemFromHome(Map itemPara) {
		return _menuManager.removeItemFromHome(itemPara);
	}

	public void reorderHomeMenu(int from, int to) {
		_menuManager.reorderHomeMenu(from, to);
	}

	public void deletePlayerHomeMenuList() {
		_menuManager.deletePlayerHomeMenuList();
	}
	
	public void deleteDefaultHomeMenuList() {
		_menuManager.deleteDefaultHomeMenuList();
	}
	
	public void saveDefaulHomeMenuList() {
		PlayerInfo plyrInfo = getCurrentPlayerInfo();
		// Copies the current player's stored home menu (key "<id>_menu", default "[]") into
		// "default_home_menu".
		String homeItems = _appPrefs.getString(plyrInfo.id + "_menu", "[]");
		if(homeItems != null) {
			_appPrefs.edit().putString("default_home_menu", homeItems)
				.apply();
		}
	}
	
	public void refreshMenu(String searchTerm, Object...item) {
		_menuManager.refreshItems(searchTerm, -1, item);
	}

	public void setRemoteBg(int bg, String bgPath) {
		boolean updateRemote = true;
		
		// A null path is stored as an empty string so the equality check and later comparisons
		// work; unlike setRemotePlayerBackground, this does not redraw the remote helper.
		if(bgPath == null)
			bgPath = "";
		if(_dashInfo.bg == bg && bgPath.equals(_dashInfo.bgPath))
			updateRemote = false;
		_dashInfo.bg = bg;
		_dashInfo.bgPath = bgPath;
		if(updateRemote) {
			_notificationProvider.notifyChanged();
			WidgetProvider.notifyChange(this, _dashInfo);
		}
	}

	public void setRemoteBgDarken(float darkness) {
		// darkness is a fraction from 0 to 1: 0.25 gives 255 - 63.75 = 191.25, truncated to 191.
		int bgDarkness = (int) (255 - darkness * 255);
		boolean updateRemote = true;
		
		if(_dashInfo.bgDarkness == bgDarkness)
			updateRemote = false;
		_dashInfo.bgDarkness = bgDarkness;
		if(updateRemote) {
			_notificationProvider.notifyChanged();
			WidgetProvider.notifyChange(this, _dashInfo);
		}
	}
	
	/**
	 * A copy of foundServerList taken under its lock: a discovery scan clears and refills the list
	 * on the pool thread, so readers iterate the copy.
	 */
	public static ArrayList<ServerInfo> copyFoundServers() {
		synchronized(foundServerList) {
			return new ArrayList<ServerInfo>(foundServerList);
		}
	}

	/**
	 * Looks in a copy of the found servers for a name match and switches to the first match; no
	 * match leaves everything unchanged.
	 */
	public void selectPlayer(String playerId, String serverName) {
		for(ServerInfo serverInfo : copyFoundServers()) {
			if(!serverInfo.name.equals(serverName)) continue;
			// disconnect() sets the load state to READY, so it is saved and restored around the
			// call.
			AutoLoadState currLoadStat = autoLoadState;
			disconnect();
			autoLoadState = currLoadStat;
			setCurrentLocalServer(this, serverInfo);
			SharedPreferences.Editor prefs = _appPrefs.edit();
			// -1 tells onCreate that the current server was discovered rather than taken from the
			// saved list.
			prefs.putInt("selectedServer", -1);
			prefs.putString("selectedPlayer", playerId);
			prefs.apply();
			connect(null,null);
			break;
		}
	}
	
	public ServerVersion getServerVersion() {
		return _serverVersion;
	}
	
	/**
	 * Tests bit 1 of the flags, which reset clears.
	 */
	public boolean isMySBReg() {
		return (_mySBRegStatFlags & 1) > 0;
	}
	
	public boolean havePlayer() {
		return _currPlayerId != null;
	}
	
	public List getPlayerChoices() {
		return _playerChoices;
	}
	
	/**
	 * Unknown types give false instead of an exception.
	 */
	public boolean isConnected(int type) {
		boolean isConnected = false; 
		
		try {
			isConnected = getServer(type).isConnected();
		} catch(IllegalArgumentException err) {}
		
		return isConnected;
	}
	
	/**
	 * Switches the active player: the local list is checked before the account list, and an
	 * unknown id or the player already current on the same connection leaves everything as it is.
	 */
	public void selectPlayer(String playerId) {
		// A disconnect is still being processed, so selections are ignored until its events count
		// this down.
		if(_disconnectCalled > 0) return;
		PlayerInfo selPlayer = null;
		rwl.readLock().lock();
		try {
			selPlayer = _localSBPlayerList.get(playerId);
			if(selPlayer == null) 
				selPlayer = _mySBPlayerList.get(playerId);
			if(selPlayer == null) return;
			if(_currentSB != null && _currentSB.getCurrentPlayerId() != null
					&& _currentSB.getCurrentPlayerId().equals(selPlayer.id)
					&& selPlayer.server == _currentSB)
				return;
		} finally {
			rwl.readLock().unlock();
		}
		
		SqueezeCmd prevServer;
		Log.d("ServerManager", "Changing Player to " + selPlayer.id + "@" + selPlayer.getServerName());
		// The previous connection stops following its player before the new one subscribes through
		// selectPlayer below.
		prevServer = _currentSB;
		_currentSB = selPlayer.server;
		currentServerType = selPlayer.server.getType();
		if(prevServer != null)
			prevServer.unSubscribeCurrentPlayer();
		_bManager.sendBroadcast(new Intent(PLAYER_CHANGING)
				.addCategory(EVENT_SERVER_MANAGER)
				.putExtra("playerId", selPlayer.id)); 
		_appPrefsEditor.putString("selectedPlayer", selPlayer.id);
		// A local player updates the local server's selection and saves the server list; an
		// account player writes the account preferences and builds a fresh ServerInfo from them.
		if(_currentSB == _localSB) {	// Only set local data
			_localServer.selectedPlayer = selPlayer.id;
			_selectedServerPrefs = _localServer;
			_appPrefsEditor
				.putString("serverList", JSON.toString(serverList));
		} else {
			_mySBPrefsEditor.putString("selectedPlayer", selPlayer.id);
			_mySBPrefsEditor.apply();
			_selectedServerPrefs = new ServerInfo(_mySBPrefs);
			_selectedServerPrefs.isMySB = true;
		}
		_appPrefsEditor.apply();
		_currentSB.selectPlayer(selPlayer.id);
		_bManager.sendBroadcast(new Intent(PLAYER_SELECTED)
				.addCategory(EVENT_SERVER_MANAGER)
				.putExtra("playerId", selPlayer.id));
		registerMediaButtons();
	}

	/**
	 * Returns the live maps, not copies, and takes no lock; unknown types get null.
	 */
	public Map getPlayerList(int serverType) {
		switch(serverType) {
		case LOCAL_SERVER :
			return _localSBPlayerList;
		case MYSB_SERVER :
			return _mySBPlayerList;
		}
		
		return null;
	}
	
	/**
	 * Moves the current player to another source. "local" means either the current local server,
	 * when coming from the account server and plyrServer equals it, or another local server; any
	 * other serverType moves it to the account server. All player lists are cleared afterwards.
	 */
	public void switchSource(String serverType, final ServerInfo plyrServer, 
			Object... cmd) {
		// Needs a selected connection and a current player found in one of the lists; otherwise
		// the call does nothing.
		if(_currentSB == null) return;
		String plyrId = _currentSB.getCurrentPlayerId();
		PlayerInfo plyrInfo  = null;
		rwl.readLock().lock();
		try {
			plyrInfo = _localSBPlayerList.get(plyrId);
			if(plyrInfo == null) 
				plyrInfo = _mySBPlayerList.get(plyrId);
			if(plyrInfo == null) return;
		} finally {
			rwl.readLock().unlock();
		}
		// Id, uuid and name are kept so the player can be recognised on the target server.
		_switchingSource.id = plyrId;
		_switchingSource.uuid = plyrInfo.uuid;
		_switchingSource.name = plyrInfo.name;

		if("local".equals(serverType)) {
			_switchingSource.to = _localSB;
			_switchingSource.cmd = cmd;
			currentServerType = LOCAL_SERVER;
			if(_currentSB == _mySB && 
					ServerManager.currentLocalServerInfo.equals(plyrServer)) {
				Log.d(TAG,"switch to current local sb");
				_currentSB.unSubscribeCurrentPlayer();
				sendEvent("Features", "Source Switch", 
						"From MySB To Current", 0L);	
				// State 3: the command goes to the current local server straight away, and the
				// player's data is cleared so it loads again.
				_switchingSource.state = 3;
				_currPlayerId = null;
				_playlistManager.reset();
				_menuManager.reset();
				_localSB.sendServerCmd(null, cmd);
			} else {
				Log.d(TAG,"switch to other local sb");
				sendEvent("Features", "Source Switch", 
						"To Other Local", 0L);	
				_switchingSource.state = 2;
				// Coming from the account server, the target becomes the current local server and
				// the local connection is closed; -1 marks it as a discovered server.
				if(_currentSB == _mySB) {
					setCurrentLocalServer(this, plyrServer);
					_localSB.disconnect();
					_appPrefsEditor.putInt("selectedServer", -1);
					_appPrefsEditor.apply();
				} else {
					// When already on a local server, the command goes to the current player
					// first. Its reply sends it again, changes the stored server and disconnects;
					// the "disconnected" event then reconnects to the new server.
					_localSB.sendCurrentPlayerCmd(cmd, new ServerManager$16(this, plyrServer), cmd);
				}
			}
		} else {
			Log.d(TAG,"switch to MySB");
			_currentSB.unSubscribeCurrentPlayer();
			sendEvent("Features", "Source Switch", 
					"To MySB", 0L);	
			currentServerType = MYSB_SERVER;
			_switchingSource.state = 3;
			_switchingSource.to = _mySB;
			_switchingSource.cmd = cmd;
			// Clearing the lists here lets them fill again from the account server.
			_refreshCount = 2;
			_playlistManager.reset();
			_menuManager.reset();
		}
		rwl.writeLock().lock();
		try {
			_localSBPlayerList.clear();
			_otherPlayerList.clear();
			_mySBPlayerList.clear();
			// Only the exact type "mysb" asks the local server for its status again.
			if("mysb".equals(serverType)){
				_currPlayerId = null;
				_localSB.requestServerStatus();
			}
		} finally {
			rwl.writeLock().unlock();
		}
	}
	
	public ServerManager.PlayerInfo getCurrentPlayerInfo() {
		PlayerInfo plyrInfo = 
				_currentSB != null ? 
						getPlayerInfo(_currentSB.getCurrentPlayerId()) : null;
		
		return plyrInfo;
	}
	
	/**
	 * Searches only the current connection's list, so an id known on the other connection returns
	 * null; with no current connection the answer is null.
	 */
	public ServerManager.PlayerInfo getPlayerInfo(String playerId) {
		PlayerInfo plyrInfo = null; 
		if(_currentSB == null) return plyrInfo;
		
		rwl.readLock().lock();
		try {
			switch(_currentSB.getType()){
			case LOCAL_SERVER :
				plyrInfo = _localSBPlayerList.get(playerId);
				break;
			case MYSB_SERVER :
				plyrInfo = _mySBPlayerList.get(playerId);
				break;
			}
		} finally {
			rwl.readLock().unlock();
		}
		return plyrInfo;
	}
	
	public boolean isCurrentPlayerDefault() {
		// getCurrentPlayerInfo takes the read lock again inside this one, which a
		// ReentrantReadWriteLock allows.
		rwl.readLock().lock();
		try {
			PlayerInfo curPlyrInfo = getCurrentPlayerInfo();
			if(curPlyrInfo == null || curPlyrInfo.id == null) return false;
			switch(_currentSB.getType()){
			case LOCAL_SERVER :
				if(currentLocalServerInfo != null)
					return curPlyrInfo.id.equals(currentLocalServerInfo.defaultPlayer);
				return false;
			case MYSB_SERVER :
				return curPlyrInfo.id.equals(_mySBPrefs
							.getString("defaultPlayer", "-1"));
			}
		} finally {
			rwl.readLock().unlock();
		}
		return false;
	}
	
	public void setCurrentPlayerDefault(boolean defaultVal) {
		// A thread holding the write lock may also take the read lock, so the getCurrentPlayerInfo
		// call below does not block.
		rwl.writeLock().lock();
		try {
			PlayerInfo curPlyrInfo = getCurrentPlayerInfo();
			if(curPlyrInfo == null || curPlyrInfo.id == null) return;
			switch(_currentSB.getType()){
			case LOCAL_SERVER :
				if(currentLocalServerInfo != null) {
					currentLocalServerInfo.defaultPlayer =
							defaultVal ? 
									curPlyrInfo.id :
									"-1";
					// The local default is stored under the key name + address + port and saved as
					// JSON; clearing removes the key rather than storing "-1".
					if(defaultPlayers != null) {
						if(defaultVal)
							defaultPlayers.put(currentLocalServerInfo.name + 
									currentLocalServerInfo.address + 
									currentLocalServerInfo.port, 
									curPlyrInfo.id);
						else
							defaultPlayers.remove(currentLocalServerInfo.name +
									currentLocalServerInfo.address + 
									currentLocalServerInfo.port);
						_appPrefsEditor.putString("defaultPlayers", JSON.toString(defaultPlayers)).apply();
					}
				}
				break;
			case MYSB_SERVER :
				_mySBPrefsEditor.putString("defaultPlayer",
						defaultVal ? 
								curPlyrInfo.id :
								"-1")
								.apply();
				break;
			}
		} finally {
			rwl.writeLock().unlock();
		}
	}
	
	public ArrayList addItemToHome(Map itemPara) {
		return _menuManager.addItemToHome(itemPara);
	}
	
	/**
	 * An unknown server type returns null and registers nothing.
	 */
	public NotifyQueue addListener(int server, int type, 
			MessageListener listener, String cmd) {
		NotifyQueue queue = null;
		switch(server) {
		case LOCAL_SERVER :
			queue = _localSB.addListener(type, listener, cmd);
			break;
		case MYSB_SERVER :
			queue = _mySB.addListener(type, listener, cmd);
			break;
		}
		
		return queue;
	}
	
	public void removeListener(NotifyQueue listener) {
		listener.server.removeListener(listener.type, listener);
	}
	
	/**
	 * Each queued id gets "mixer muting 0" from the connection whose list holds it; ids in neither
	 * list are dropped, and the set is emptied in both cases.
	 */
	public void unmuteAllPlayers() {
		ArrayList cmds = new ArrayList();
		ArrayList mysbCmds = new ArrayList();
		
		synchronized(_unmuteSet) {
			for (String playerId : (HashSet<String>) _unmuteSet) {
				if(_localSBPlayerList.containsKey(playerId)) {
					cmds.add(
						_localSB.prepareRequest(playerId, null, null, 
								"mixer", "muting", 0));
				} else if(_mySBPlayerList.containsKey(playerId)) {
					mysbCmds.add(
							_mySB.prepareRequest(playerId, null, null, 
									"mixer", "muting", 0));
				}
			}
			if(cmds.size() > 0)
				_localSB.sendCmdBatch(cmds, null);
			if(mysbCmds.size() > 0)
				_mySB.sendCmdBatch(mysbCmds, null);
			_unmuteSet.clear();
		}
	}
	
	/**
	 * As with unmute, but sending "play"; the batches go out and the set is cleared under its
	 * lock.
	 */
	public void resumeAllPlayers() {
		ArrayList cmds = new ArrayList();
		ArrayList mysbCmds = new ArrayList();
		
		synchronized (_resumeSet) {
			for (String playerId : (HashSet<String>) _resumeSet) {
				Log.i("ServerManager", "resume " + playerId);
				if(_localSBPlayerList.containsKey(playerId)) {
					cmds.add(
							_localSB.prepareRequest(playerId, null, null, 
									"play"));
				} else if(_mySBPlayerList.containsKey(playerId)) {
					mysbCmds.add(
							_mySB.prepareRequest(playerId, null, null, 
									"play"));
				}
			}
			if(cmds.size() > 0)
				_localSB.sendCmdBatch(cmds, null);
			if(mysbCmds.size() > 0)
				_mySB.sendCmdBatch(mysbCmds, null);
			_resumeSet.clear();
		}
	}

	/**
	 * Queries "mode ?" of every player while holding the resume set's lock, which resumeAllPlayers
	 * also takes.
	 */
	public void pauseAllPlayers() {
		synchronized (_resumeSet) {
			sendCommandToAllPlayers(new ServerManager$17(this), "mode", "?");
		}
	}

	/**
	 * Queries "status 0 0" of every player while holding the unmute set's lock.
	 */
	public void muteAllPlayers() {
		synchronized (_unmuteSet) {
			sendCommandToAllPlayers(new ServerManager$18(this), "status", "0", "0");
		}
	}

	/**
	 * Sends one batch per connected connection; each request carries {playerId, connection} as
	 * context for the callback. A connection with no players sends nothing.
	 */
	public void sendCommandToAllPlayers(RequestCallback callback, Object... params) {
		rwl.readLock().lock();
		
		try {
			if(_localSB.isConnected()) {
				String plyrId;
				ArrayList cmds = new ArrayList();
				for(Iterator<String> it = _localSBPlayerList.keySet().iterator(); 
						it.hasNext(); ) { 
					plyrId = it.next();
					cmds.add(_localSB.prepareRequest(plyrId, 
								new Object[]{plyrId, _localSB}, 
								callback, params));
				}
				if(cmds.size() > 0) _localSB.sendCmdBatch(cmds, null);
			}
			if(_mySB.isConnected()) {
				String plyrId;
				ArrayList cmds = new ArrayList();
				for(Iterator<String> it = _mySBPlayerList.keySet().iterator(); 
						it.hasNext(); ) { 
					plyrId = it.next();
					cmds.add(_mySB.prepareRequest(plyrId, 
								new Object[]{plyrId, _mySB}, 
								callback, params));
				}
				if(cmds.size() > 0) _mySB.sendCmdBatch(cmds, null);				
			}
		} finally {
			rwl.readLock().unlock();
		}
	}
	

	/**
	 * A player on one of the two connections, or (server null) one that the local server reports
	 * on another server.
	 */
	public static class PlayerInfo {
		/**
		 * For a player on another server, server is null and serverName holds the name that server
		 * reported.
		 */
		public String id, name, model, uuid, serverName;
		public boolean power;
		public SqueezeCmd server;

		PlayerInfo(ServerManager sm, String id, String name, String model, String uuid,
				boolean power, SqueezeCmd server) {
			this.id = id;
			this.name = name;
			this.model = model;
			this.uuid = uuid;
			this.power = power;
			this.server = server;
		}

		PlayerInfo(ServerManager sm, String id, String name, String model, boolean power,
				String serverName) {
			this.id = id;
			this.name = name;
			this.model = model;
			this.power = power;
			this.serverName = serverName;
		}

		/**
		 * The connection's address when the player is on one of the two connections, else the
		 * stored server name.
		 */
		public String getServerName() {
			return server != null ? server.getAddress() : serverName;
		}
	}

	/**
	 * Returned from onBind so clients in the same process call the service directly.
	 */
	public static class LocalBinder extends Binder {
		private final ServerManager service;

		LocalBinder(ServerManager service) {
			this.service = service;
		}

		public ServerManager getService() {
			return service;
		}
	}

	/**
	 * local is the local server's version with its dots removed; mysb is the account server's
	 * version as sent.
	 */
	public static class ServerVersion {
		/**
		 * local is 0 and mysb is "" after reset.
		 */
		public int local;
		public String mysb;
	}

	/**
	 * A player moving between servers. state 0 none; 1 reconnect the local server and poll until
	 * the player shows up; 2 disconnect pending before a switch to another local server; 3 switch
	 * to the current local server or to the account server.
	 */
	static class SwitchingSource {
		int state;
		String id, uuid, name;
		SqueezeCmd to;
		Object[] cmd;

		/**
		 * Called from reset, so every session starts with no switch in progress.
		 */
		void clear() {
			state = 0;
			id = uuid = name = null;
			to = null;
			cmd = null;
		}
	}

	/**
	 * Keeps the entries (and ids) of servers found before, announces the result, and connects to
	 * a found server when none is set or the last connect found none.
	 */
	static class FindServerReturn implements FindServers.Callback {
		private final LocalBroadcastManager _bManager;
		private final ServerManager _sm;

		FindServerReturn(LocalBroadcastManager bManager, ServerManager sm) {
			_bManager = bManager;
			_sm = sm;
		}

		/**
		 * Builds the new list in scan order but reuses the stored entry for any server equal to
		 * one already found, so later references keep pointing at the same objects.
		 */
		public void foundServers(final List servers) {
			synchronized(foundServerList) {
				ArrayList<ServerInfo> found = new ArrayList<ServerInfo>();
				for(Object server : servers) {
					int known = foundServerList.indexOf(server);
					found.add(known > -1 ? foundServerList.get(known) : (ServerInfo) server);
				}
				foundServerList.clear();
				foundServerList.addAll(found);
				// An empty scan leaves lastFoundServerInfo at the last server that was seen.
				if(!found.isEmpty())
					lastFoundServerInfo = found.get(0);
			}
			_bManager.sendBroadcast(new Intent(DISCOVERY_SUCCESS)
					.addCategory(EVENT_SERVER_MANAGER));
			// Only the first scan started by connect() hides the spinner; later repeats leave it
			// alone.
			if(_firstDiscovery) {
				_firstDiscovery = false;
				_bManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SHOW_SPINNER")
						.putExtra("visible", false));
			}
			// The scan runs on the pool; the connection state is changed on the main thread.
			_mHandler.post(new Runnable() {
				public void run() {
					// No server while _noServerFlag is set ends the session with NO_SERVER. Found
					// servers connect to the first one when no connect has succeeded or no server
					// is set, and only with "useLocal" on.
					if(servers.isEmpty()) {
						if(_noServerFlag) {
							_bManager.sendBroadcast(new Intent(NO_SERVER)
									.addCategory(EVENT_SERVER_MANAGER));
							_dashInfo.state = RemoteInfo.States.NOSERVER;
							WidgetProvider.notifyChange(_sm, _dashInfo);
							_sm.disconnect();
						}
					} else if((_noServerFlag || currentLocalServerInfo == null)
							&& _appPrefs.getBoolean("useLocal", true)) {
						setCurrentLocalServer(_sm, lastFoundServerInfo);
						_sm.connect(null, null);
					}
				}
			});
		}

		/**
		 * Scan failures are passed on as DISCOVERY_ERROR with the message; the connection state is
		 * not changed.
		 */
		public void error(String msg) {
			_bManager.sendBroadcast(new Intent(DISCOVERY_ERROR)
					.addCategory(EVENT_SERVER_MANAGER)
					.putExtra("message", msg));
		}
	}

	/**
	 * The part of disconnect() that may block: both connections disconnect off the main thread.
	 * Each "disconnected" event counts _disconnectCalled down.
	 */
	static class ProcessDisconnect extends AsyncTask<Void, Void, Void> {
		private final ServerManager _sm;

		ProcessDisconnect(ServerManager sm) {
			_sm = sm;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The local connection closes first, then the account connection.
			Log.d(TAG, "disconnecting");
			_sm._localSB.disconnect();
			_sm._mySB.disconnect();
			return null;
		}
	}

	/**
	 * Orders choice entries by server when both have one, then by name; ("A","y") comes before
	 * ("A","z"), and ("A","z") before ("B","x").
	 */
	static class ChoiceComparator
	  implements Comparator<Map>
	{
	  final ServerManager serverManager;

	  ChoiceComparator(ServerManager manager)
	  {
	    this.serverManager = manager;
	  }

	  public int compare(Map item1, Map item2) {
	    int result;
	    // Local and account entries have no "server" key and are compared by name only.
	    if ((item1.containsKey("server")) && (item2.containsKey("server"))) {
	      String svr1 = (String)item1.get("server");
	      String svr2 = (String)item2.get("server");
	      result = svr1.compareTo(svr2);
	      if (result != 0) return result;
	    }

	    String name1 = (String)item1.get("name");
	    String name2 = (String)item2.get("name");
	    result = name1.compareTo(name2);
	    return result;
	  }
	}

	/**
	 * connect() moves READY to INIT and disconnect() moves any state back to READY.
	 */
	public enum AutoLoadState
	{
	  READY, INIT, SET, USED;
	}
}
