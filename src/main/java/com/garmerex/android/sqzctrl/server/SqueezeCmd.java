package com.garmerex.android.sqzctrl.server;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpException;

import android.util.Log;

import com.garmerex.android.sqzctrl.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SqueezeCmd
{
    static boolean DEBUG = false;
    static final String TAG = SqueezeCmd.class.getSimpleName();
    public short connectFlag = 0;

    public int refreshDelay = 0;
    // Types of listeners
    static final List<String> _listenerTypes = Arrays.asList("serverstatus", "playerstatus", "menustatus", 
            "displaystatus", "connect", "position", "volume", "error", "altplayerstatus", "request");
	
    static final int TYPE_SERVER = 0;
    static final int TYPE_PLAYER_STATUS = 1;
    static final int TYPE_MENU_STATUS = 2;
    static final int TYPE_DISPLAY_STATUS = 3;
    static final int TYPE_CONNECT = 4;
    static final int TYPE_POSITION = 5;
    static final int TYPE_VOLUME = 6;
    static final int TYPE_ERROR = 7;

    private RequestCallback playerStatusUpdateCallback = new SqueezeCmd$1(this);
		
    static class DefaultThreadFactory implements ThreadFactory
    {
        int _priority;
        DefaultThreadFactory(int priority)
        {
            _priority = priority;
        }

        public Thread newThread(Runnable runnable)
        {
            Thread t = new Thread(runnable);
            t.setPriority(_priority);
            return t;
        }
    }

    // Thread management
    private final ExecutorService _cachedThreadPool = Executors.newCachedThreadPool(new DefaultThreadFactory(Thread.NORM_PRIORITY - 2));
    final ExecutorService _fixedThreadPool = Executors.newFixedThreadPool(5, new DefaultThreadFactory(Thread.NORM_PRIORITY - 1));
    final ScheduledExecutorService _positionTimer = Executors.newScheduledThreadPool(1);

    Runnable _notifyPositionChange = new SqueezeCmd$2(this);
    
    String _clientId = null;        // INVARIANT: initially null and set to non-null only on handshake, reset on disconnect

    private int _requestId = 0;
    Map _requests = new Hashtable();
    Map _requestRetParams = new Hashtable();

    /**
     * Slot indexes equal TYPE_SERVER..TYPE_DISPLAY_STATUS, which refreshListener relies on.
     */
    Object[] _statusHolder = new Object[4];         // 0=server status, 1=player status, 2=menu status, 3=display status

    String _address = "";
    private String _port = "9000";
    private boolean _isSSL = false;

    @SuppressWarnings("unchecked")
    private ArrayList[] _listeners = {
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
        new ArrayList<NotifyQueue>(),
    };
    
    boolean _hasPlaylist = false;        

    private int _volumeStep = 2;

    long _approxPosition = 0;

    // Connection related elements
    HttpClient _httpClient;
    BayeuxClient _cometClient;        // INVARIANT: initially null, can be set to non-null on creation of comet client, reset after unsubscribe is requested
    boolean _connected = false;            // INVARIANT: initially false, can be set to true only on server handshake
    boolean _connecting = false;
    protected Message _connectMessage = null;    // INVARIANT: initially null, set on server connect message, reset on disconnect

    // State variables used for creating requests to the server;
    String _username;
    String _password;
    ScheduledFuture _positionTask;
    boolean _subscribed = false;
    boolean _disconnectNotify;

    // Client setting variables used to create connection
    boolean _ignoreHandshakeError = false;
    boolean _useLogin = false;
    String _uuid = null;
    String _mac = null;
    int _maxNetworkDelay = 20000;
    String _idString = "";
    String _currentPlayer;        // INVARIANT: initially null, set on player selection, reset on disconnect
    Map _currentTrack;
	
    private int _type;

    private SqueezeCmd.ConnectErrorListener _connectErrorListener = null;
    int _retryConnect = 2;        
    private Runnable processConnect = new Runnable()
    {
        @Override
		public void run()
        {
        	String during = "of unknown cause";
            try
            {
                BayeuxClient cometClient;
                synchronized(SqueezeCmd.this)
                {
                    _connected = false;

                    // disconnect may have been called already !
                    if (!_connecting) return;
                }

                // Each stage updates `during` so the catch block logs and reports where the
                // connect failed.
                during = "of failure during handshake";
                new SqueezeCmd$3(SqueezeCmd.this).run();
                // SqueezeCmd$3 clears the client and reports a client set-up failure itself.
                cometClient = _cometClient;
                if (cometClient == null) return;

                // Wait for the handshake listener to assign the client id
                long waited = 0;
                // Poll every 100 ms until the handshake listener sets _clientId. Stop early if
                // handshake errors are ignored, or if reset swapped out the client. Otherwise give
                // up after _maxNetworkDelay; with the default 20000 ms that is at most 200 sleeps.
                while (_clientId == null && !_ignoreHandshakeError && _cometClient == cometClient
                        && waited < _maxNetworkDelay)
                {
                    Thread.sleep(100);
                    waited += 100;
                }

                during = "of failure after handshake";
                // A reset during the wait cleared _cometClient, so this attempt was cancelled on
                // purpose. Return quietly rather than report a connect error for it.
                if (_cometClient != cometClient) return;
                if (_clientId == null)
                {
                    Log.e(TAG, "no clientId: " + _address);
                    // A connect error listener that returns true takes over recovery. Only when it
                    // declines, or none is set, is the state reset with abort=true.
                    if (!doConnectError(0, "Failed handshake for " + _address))
                        reset(true);
                    return;
                }

                synchronized(SqueezeCmd.this)
                {
                    _connected = true;
                    _connecting = false;
                }

                if (DEBUG) Log.i(TAG, "Connect successful for " + _address);

                // Subscribe before the first request so its reply finds the response listener
                // attached.
                subscribe();

                // Get basic server status
                requestServerStatus();
            } catch (Exception ex)
            {
                Log.e(TAG, "Connection failed for " + _address + " during " + during, ex);
                if (!doConnectError(0, "Connection error for " + _address + " during " + during))
                    reset(true);
            }
        }
    };

    private Runnable fetchServerStatus = new SqueezeCmd$4(this);

    ClientSessionChannel.MessageListener handshakeListener = new ClientSessionChannel.MessageListener()
    {
        @Override
        public void onMessage(ClientSessionChannel channel, Message message)
        {
            // Setting _clientId is what releases the wait loop in processConnect.
            if (Boolean.TRUE.equals(message.get("successful")))
                _clientId = (String)message.get("clientId");
            else if (!_ignoreHandshakeError)
                errorFunc("Handshake failed");
        }
    };

    ClientSessionChannel.MessageListener connectListener = new ClientSessionChannel.MessageListener()
    {
        @Override
        public void onMessage(ClientSessionChannel channel, Message message)
        {
            // Only the first successful connect message is kept and announced. Later ones are
            // ignored until reset clears _connectMessage, so "connected" fires once per
            // connection.
            if (Boolean.TRUE.equals(message.get("successful")) && _connectMessage == null)
            {
                _connectMessage = message;
                notifyListeners(TYPE_CONNECT, "connected", message);
            }
        }
    };

    ClientSessionChannel.MessageListener disconnectListener = new ClientSessionChannel.MessageListener()
    {
        @Override
        public void onMessage(ClientSessionChannel channel, Message message)
        {
            // Reacts only once connected. A disconnect message during the handshake phase does not
            // reset here.
            if (_connected)
                reset(false);
        }
    };

    ClientSessionChannel.MessageListener metaListener = new ClientSessionChannel.MessageListener()
    {
        @Override
        public void onMessage(ClientSessionChannel channel, Message message)
        {
            // Any unsuccessful meta message that SqzCmdClient has not handed on becomes a generic
            // error. A missing "error" field is reported as the text "null".
            if (!Boolean.TRUE.equals(message.get("successful")) && !_ignoreHandshakeError)
                errorFunc(String.valueOf(message.get("error")));
        }
    };

    ClientSessionChannel.MessageListener responseListener = new ClientSessionChannel.MessageListener()
    {
        @Override
        public void onMessage(ClientSessionChannel channel, Message message)
        {
            // Hand request responses to the callback registered in prepareRequest
            Object id = message.get("channel");
            Object data = message.get("data");
            // Subscription replies (serverstatus, <kind>/<playerId>) fill the status holders and
            // go to the listeners of their type; player ones only for the current player.
            String prefix = "/" + _clientId + "/slim/";
            String sub = String.valueOf(id).startsWith(prefix) ? String.valueOf(id).substring(prefix.length()) : "";
            String pid = sub.substring(sub.indexOf('/') + 1);
            if (sub.equals("serverstatus"))
            {
                _statusHolder[TYPE_SERVER] = new ServerStatus((Map)data);
                notifyListeners(TYPE_SERVER, "", _statusHolder[TYPE_SERVER]);
                return;
            }
            if (!sub.startsWith("request/") && sub.indexOf('/') > 0)
            {
                if (!pid.equals(_currentPlayer)) return;
                if (sub.startsWith("playerstatus/"))
                    playerStatusUpdateCallback.onSuccess(data, null);
                else if (sub.startsWith("menustatus/"))
                    notifyListeners(TYPE_MENU_STATUS, pid, _statusHolder[TYPE_MENU_STATUS] = data);
                else if (sub.startsWith("displaystatus/"))
                    notifyListeners(TYPE_DISPLAY_STATUS, pid, _statusHolder[TYPE_DISPLAY_STATUS] = new DisplayStatus((Map)data));
                return;
            }
            // Both entries are removed when the reply arrives, so a callback fires at most once
            // per request. Replies with no registered callback are ignored.
            RequestCallback callback = (RequestCallback)_requests.remove(id);
            Object param = _requestRetParams.remove(id);
            if (callback != null)
            {
                callback.onSuccess(data, param);
            }
        }
    };

    private RequestCallback trackExtraInfoCallback = new SqueezeCmd$10(this);
	
    public SqueezeCmd(int type)
    {
        _type = type;
        org.eclipse.jetty.util.log.Log.setLog(new AndroidLogger());
    }
	
    private Map buildCmdReq(String response, String request, Object... params)
    {
    	Map msg = new HashMap();
        if (DEBUG) Log.i(TAG, "building request: "+Arrays.deepToString(new Object[]{request,params}));
    	// The request pairs the player id ("" for server-level) with the parameter array. Replies
    	// go to the response channel.
    	msg.put("request", new Object[] {request,params});
    	msg.put("response", response);
    	return msg;
    }
    
    /**
     * From the given response channel, the command and command parameters,
     * build the JSON Map for publishing to LMS-server.
     */
    final Map buildCmdRequest(String response, String request, Object... params)
    {
    	return buildCmdReq("/"+_clientId+response, request, params);
    }
    
    @SuppressWarnings("unchecked")
	final void clearCometListeners(BayeuxClient cometClient)
    {
        if (cometClient == null) return;

        // Each removal has its own try, so a failure on one channel does not skip the rest.
        try { cometClient.getChannel("/meta/handshake").removeListener(handshakeListener); } catch (Exception e) {}
        try { cometClient.getChannel("/meta/connect").removeListener(connectListener); } catch (Exception e) {}
        try { cometClient.getChannel("/meta/disconnect").removeListener(disconnectListener); } catch (Exception e) {}
        try { cometClient.getChannel("/meta/*").removeListener(metaListener); } catch (Exception e) {}
    }
    
    /**
     * Copy a subset of tags from the source map into
     * the destination.<br/>
     * NOTE operates on a synchronized on the destination
     * @param dest destination map
     * @param src source map
     */
    static void copyTrackExtraInfo(Map dest, Map src)
    {
    	// Keys missing from src are written as null into dest.
    	synchronized(dest)
    	{
	    	dest.put("album_id", src.get("album_id"));
	        dest.put("artist_id", src.get("artist_id"));
	        dest.put("genre_id", src.get("genre_id"));
	        dest.put("tracknum", src.get("tracknum"));
	        dest.put("year", src.get("year"));
	        dest.put("samplesize", src.get("samplesize"));
	        dest.put("bitrate", src.get("bitrate"));
	        dest.put("samplerate", src.get("samplerate"));
    	}
    }
    
    /**
     * Perform the connection error callback if any.
     * @return true if the callback responds true, false
     * otherwise.
     */
    final boolean doConnectError(int code, String msg)
    {
    	return _connectErrorListener != null ? _connectErrorListener.onConnectError(this, code, msg) : false;
    }
    
    final void errorFunc(String error)
    {
        Log.e(TAG, "General Error: " + _address + " " + error);
        notifyListeners(TYPE_ERROR, "generic", error == null ? "" : error);
    }
        
    final void getCurrentTrackExtraInfo()
    {
        // Requires a connection and a track_id inside the current track's "params" map; otherwise
        // nothing is sent.
        if (!_connected || _currentTrack == null || !_currentTrack.containsKey("params") ||
                !((Map)_currentTrack.get("params")).containsKey("track_id")) return;
        sendCurrentPlayerCmd(trackExtraInfoCallback, "songinfo", 0, 11, 
                "track_id:" + ((Map)_currentTrack.get("params")).get("track_id"), "tags:epstyIrT");
    }
    
    final synchronized void notifyListeners(int which, String id, Object data)
    {
        if (_listeners[which] != null)
        {
            for (Object q : _listeners[which])
                ((NotifyQueue)q).put(id, data);
        }
    }
    
    /**
     * Method resets the state variables and disconnects all channel-listeners,
     * removes the cometd client and removes the connected-client id
     * from register in lms-server.
     */
    final void reset(boolean abort)
    {
        if (DEBUG) Log.i(TAG, "reset");
        _connectMessage = null;
        
        if (_positionTask != null) _positionTask.cancel(true);
       	_positionTask = null;

        _requests.clear();
        _requestRetParams.clear();
        
        String clientId = null;
        BayeuxClient cometClient = null;
        synchronized(this)
        {
            // The client is taken out under the same lock processConnect uses. A connect in
            // progress then sees the swap and stops instead of publishing on a dropped client.
            if (_cometClient != null)
            {
                cometClient = _cometClient;
                _cometClient = null;
            }
            _connecting = false;
        }
                		
        _useLogin = false;
        _connected = false;
        _hasPlaylist = false;
        _currentPlayer = null;
        _currentTrack = null;
        _approxPosition = 0;
        _retryConnect = 2;

        // Request ids restart at 0 for each connection. Channels stay distinct because they also
        // carry the new client id.
        _requestId = 0;

        _statusHolder[TYPE_SERVER] = _statusHolder[TYPE_PLAYER_STATUS] = _statusHolder[TYPE_MENU_STATUS] = _statusHolder[TYPE_DISPLAY_STATUS] = null;

        clientId = _clientId;
        _clientId = null;
        
        if (cometClient != null)
        {
            unsubscribe(cometClient, clientId);

            // Close the comet client off the calling thread
            new SqueezeCmd$11(this, cometClient, _httpClient).start();
        }
        else
        {
            // Without a client, listeners get "aborted" or "disconnected" here; SqueezeCmd$11
            // sends "disconnected" once a client is closed.
            // _disconnectNotify suppresses one "disconnected" notice and is then cleared.
            if (abort)
            {
                if (DEBUG) Log.i(TAG, "reset abort");
                notifyListeners(TYPE_CONNECT, "aborted", "");
            }
            else 
            {
                if (!_disconnectNotify)
                    notifyListeners(TYPE_CONNECT, "disconnected", "");
                _disconnectNotify = false;
            }
        }
    }

    /**
     * Set the volume of the current player. A value of 'vol' can be given
     * or we can modify the current value if vol starts with + or -.
     * 
     * @param vol
     *            can be a number for absolute volume or +number or -number for
     *            relative volume
     */
    private void setVol(String vol, RequestCallback callBack)
    {
        if (_currentPlayer != null)
            sendCurrentPlayerCmd(callBack, "mixer", "volume", vol);
    }
    
    /**
     * Subscribe the current client to the server. This means the specific events
     * from the server will be sent to this client.
     */
    final void subscribe()
    {
        if (_cometClient != null)
        {
            if (DEBUG) Log.i(TAG, "subscribe to /" + _clientId + "/**");
            _cometClient.batch(new SqueezeCmd$18(this));
        }
    }

    final void subscribePlayer(final String playerId)
    {
        // The player's status replies come on "/<clientId>/slim/playerstatus/<playerId>", its
        // menu and display status on menustatus/ and displaystatus/.
    	_fixedThreadPool.submit(new SqueezeCmd$17(this, playerId));
    }
    
    final synchronized void unsubscribe(BayeuxClient cometdClient, String clientId)
    {
        // Acts only once per subscription. _subscribed is cleared even when the id is blank and no
        // channel is touched.
        if (_subscribed)
        {
            if (clientId != null && !clientId.trim().isEmpty())
            {
            	if (DEBUG) Log.i(TAG, "unsubscribe from /" + clientId + "/**");
            	ClientSessionChannel channel = cometdClient.getChannel("/"+ clientId + "/**");
                if (channel != null) channel.removeListener(responseListener);
            }
        	_subscribed = false;
        }
    }
    
    private void unsubscribePlayer(final String player)
    {
        // The playlist flag is cleared at once on the caller's thread; the unsubscribe message is
        // published later from the pool.
        _hasPlaylist = false;
    	_fixedThreadPool.submit(new SqueezeCmd$16(this, player));
    }
    
    private void updateVolume(int incr)
    {
        PlayerStatus pstat = getCurrentPlayerStatus();

        if (pstat != null)
        {
            // Keep the cached volume in 0..100 so listeners see an estimate before the server
            // replies, e.g. 98 + 5 gives 100.
            long vol = pstat.mixerVolume + incr;

            if (vol > 100)
                vol = 100;
            else if (vol < 0)
                vol = 0;
            
            pstat.mixerVolume = vol;
        }
    }

    public synchronized NotifyQueue addListener(int type, SqueezeCmd.MessageListener listener, String 
            id)
    {
        if (listener == null) 
            throw new IllegalArgumentException("Listener is undefined");
        List listeners = _listeners[type];
        if (listeners == null)
            throw new IllegalArgumentException("Illegal listener type");
        NotifyQueue notify = new NotifyQueue(type, listener, id);
        if (listeners.contains(notify)) return null;

        
        // Refresh listener with latest state
        refreshListener(type, notify);
                
        listeners.add(notify);
        _cachedThreadPool.submit(notify);
		return notify;
    }
    
    public synchronized void clearListeners(int which)
    {
        // Any negative value clears all nine listener lists; otherwise only the given type is
        // cleared.
        if (which < 0)
        {
            // Clear all types
            for (Object q : _listeners[0])
                ((NotifyQueue)q).cleanup();
            _listeners[0].clear();

            for (Object q : _listeners[1])
                ((NotifyQueue)q).cleanup();
            _listeners[1].clear();

            for (Object q : _listeners[2])
                ((NotifyQueue)q).cleanup();
            _listeners[2].clear();

            for (Object q : _listeners[3])
                ((NotifyQueue)q).cleanup();
            _listeners[3].clear();

            for (Object q : _listeners[4])
                ((NotifyQueue)q).cleanup();
            _listeners[4].clear();

            for (Object q : _listeners[5])
                ((NotifyQueue)q).cleanup();
            _listeners[5].clear();

            for (Object q : _listeners[6])
                ((NotifyQueue)q).cleanup();
            _listeners[6].clear();

            for (Object q : _listeners[7])
                ((NotifyQueue)q).cleanup();
            _listeners[7].clear();

            for (Object q : _listeners[8])
                ((NotifyQueue)q).cleanup();
            _listeners[8].clear();
        }
        else if (_listeners[which] != null)
        {
            for (Object id : _listeners[which])
                ((NotifyQueue)id).cleanup();
            _listeners[which].clear();
        }
    }
	
    /**
     * Subscribe and connect to server
     * @param login whether to connect with the username and password
     */
	public void connect(boolean login)
    {
    	_useLogin = login;
    	// All of MAC, UUID and id string must be set and the address non-empty; otherwise this
    	// throws.
    	if (_mac == null || _uuid == null || _idString == null || _address.isEmpty()) 
    		throw new IllegalArgumentException();
    	
        synchronized(SqueezeCmd.this)
        {
            if (_cometClient != null || _connecting) return;
            _connecting = true;
        }
        _connectMessage = null;
        _ignoreHandshakeError = false;
        _fixedThreadPool.submit(processConnect);
    }

    public boolean currentTrackHasDuration()
    {
        PlayerStatus pstat = getCurrentPlayerStatus();
        return pstat != null && pstat.duration >= 0;
    }
    
    public void destroy()
    {
    	// Reset first so the disconnect is started. Then queues are cleaned up, and the pools are
    	// shut down last, interrupting queued tasks.
    	reset(false);
    	clearListeners(-1);
    	_fixedThreadPool.shutdownNow();
    	_cachedThreadPool.shutdownNow();
    	_positionTimer.shutdownNow();
    }
    
    /**
     * Simply calls {@link #reset(boolean)} with abort=false.
     */
    public void disconnect()
    {
        if (DEBUG) Log.i("SqueezeCmd", "disconnected "+_address);
        reset(false);
    }

    public void enableSSL(boolean ssl)
    {
        _isSSL = ssl;
    }

    public void forcePause(RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "pause", 1);
    }

    public String getAddress()
    {
        return _address;
    }

    public String getCurrentPlayerId()
    {
        return _currentPlayer;
    }

    public PlayerStatus getCurrentPlayerStatus()
    {
        return isPlayerReady() ? (PlayerStatus)_statusHolder[TYPE_PLAYER_STATUS] : null;
    }

    public Map getCurrentTrack()
    {
        // Read once: a status update may clear the current track meanwhile.
        Map track = _currentTrack;
        if (track == null) return null;
        // Copy under the map's own lock, the same one copyTrackExtraInfo takes, so the caller
        // never sees a half-merged track.
        synchronized(track)
        {
        	return new HashMap(track);
        }
    }

    public String getIdString()
    {
        return _idString;
    }

    public String getMAC()
    {
        return _mac;
    }

    public int getMaxNetworkDelay()
    {
        return _maxNetworkDelay;
    }

    public Map getNextTrack()
    {
        PlayerStatus pstatus = getCurrentPlayerStatus();        
        return pstatus == null || pstatus.itemLoop == null ||
                pstatus.itemLoop.length < 2 || pstatus.itemLoop[1] == null ? null : 
                    new HashMap((Map)pstatus.itemLoop[1]);
    }

    public String getPassword()
    {
        return _password;
    }

    public String getPort()
    {
        return _port;
    }

    public ServerStatus getServerStatus()
    {
        return (ServerStatus)_statusHolder[TYPE_SERVER];
    }

    public long getTrackPosition()
    {
        return _approxPosition;
    }
	
    public int getType()
    {
        return _type;
    }

    public String getUUID()
    {
        return _uuid;
    }
	
    public String getUrl()
    {
        String scheme = _isSSL ? "https" : "http";
        return scheme + "://" + _address + (_port.isEmpty() ? "" : ":"+_port);
    }

    public boolean getUseLogin()
    {
        return _useLogin;
    }

    public String getUsername()
    {
        return _username;
    }
    
    public long getVolume()
    {
        PlayerStatus pstatus = getCurrentPlayerStatus();
        // Returns -1 when there is no player status.
        return pstatus != null ? pstatus.mixerVolume : -1;
    }
    
    public boolean hasCurrentTrack() 
    {
    	return _currentTrack != null;
    }

    public boolean isConnected()        {    return _connected;    }

    public boolean isMuting()
    {
        PlayerStatus pstatus = getCurrentPlayerStatus();
        // A negative mixer volume is treated as muted.
        return pstatus != null && pstatus.mixerVolume < 0;
    }

    public boolean isPlayerReady()
    {
        return _statusHolder[TYPE_PLAYER_STATUS] != null;
    }

    public boolean isPlaying()
    {
        String mode = null;
        if (_hasPlaylist && _currentPlayer != null)
        {
            if (_statusHolder[TYPE_PLAYER_STATUS] != null)
            	mode = ((PlayerStatus)_statusHolder[TYPE_PLAYER_STATUS]).mode;
            else if (_statusHolder[TYPE_DISPLAY_STATUS] != null && ((DisplayStatus)_statusHolder[TYPE_DISPLAY_STATUS]).display != null)
            	mode = ((DisplayStatus)_statusHolder[TYPE_DISPLAY_STATUS]).display.playMode;
        }
        return "play".equals(mode);
    }

    public boolean isSSL()
    {
        return _isSSL;
    }
    
    public void jumpFwd(RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "button", "jump_fwd");
    }
	
    public void jumpRew(RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "button", "jump_rew");
    }

    public void pause(RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "pause");
    }
	
    public void play(RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "play");
    }
	
    public void playlistClear(RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)            
            sendCurrentPlayerCmd(callback, "playlist", "clear");
    }

    public void playlistControl(String cmd, RequestCallback callback, Object... args)
    {
        if (_currentPlayer != null)
        {
        	List objs = new ArrayList();
        	objs.add("playlistcontrol");
        	// "play" is sent as a load that starts at index 0. Any other cmd becomes "cmd:<cmd>",
        	// with extra args appended after it.
        	if (cmd.equals("play")) 
        	{
        		objs.add("cmd:load");
        		objs.add("play_index:0");
        	}
        	else objs.add("cmd:"+cmd);
        	objs.addAll(Arrays.asList(args));
        	sendCurrentPlayerCmd(callback, objs.toArray());
        }
    }

    public void playlistDeleteTrack(int index, RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "playlist", "delete", index);
    }

    public void playlistDeleteTrack(String track_id, RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            playlistControl("delete", callback, "track_id:"+track_id);
    }
	
    public void playlistDeleteTracks(int[] indexes, RequestCallback callback)
    {
        if (!_hasPlaylist || _currentPlayer == null || indexes == null) return;
        // Delete from highest to lowest index
        Arrays.sort(indexes);
        List cmdMsgs = new ArrayList();
        for (int i = indexes.length - 1; i >= 0; i--)
        	cmdMsgs.add(prepareRequest(_currentPlayer, null,
                    callback, "playlist", "delete", indexes[i]));
        sendCmdBatch(cmdMsgs, callback);
    }

    public void playlistDeleteTracks(Object[] track_ids, RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            playlistControl("delete", callback, "track_id:"+Utils.join(track_ids, ","));
    }
	
    public void playlistMoveTrack(int from, int to, RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "playlist", "move", from, to);
    }

    public void playlistPlayTrack(int index, RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "playlist", "index", index);
    }

    public void playlistSave(String name, RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "playlist", "save", name);
    }

    /**
     * Prepare a server request
     * @param playerId the player id to execute request, set to "" for server-level request
     * @param param object to be passed as last parameter to callback's notify method
     * @param callback callback for the request
     * @param params request parameters
     */
    public synchronized Map prepareRequest(String playerId, Object param, RequestCallback callback, Object... params)
    {
        // Each request gets its own reply channel, e.g. client id "abc" and the first request give
        // "/abc/slim/request/0". The callback and param are stored under that channel. A param is
        // kept only when a callback is given.
        String randId = "/"+_clientId+"/slim/request/" + _requestId++;
        if (callback != null)
        {
            _requests.put(randId, callback);
            if (param != null) _requestRetParams.put(randId, param);
        }
        return buildCmdReq(randId, playerId, params);
    }
    
    public void refreshListener(int type, NotifyQueue notify)
    {
        // Types 0-3 share their index with _statusHolder. Higher types read no holder entry and
        // replay from other fields. Volume -1 means no player status, so nothing is sent. Error
        // and later types have no replay.
        Object cachedStatus = type < _statusHolder.length ? _statusHolder[type] : null;
        switch (type)
        {
        case TYPE_SERVER:
            if (cachedStatus != null) notify.put("", cachedStatus);            break;
        case TYPE_PLAYER_STATUS:    
        	if (cachedStatus != null) notify.put(_currentPlayer, cachedStatus); 
        					break;
        case TYPE_MENU_STATUS:
            if (cachedStatus != null) notify.put(_currentPlayer, cachedStatus);            break;
        case TYPE_DISPLAY_STATUS:
            if (cachedStatus != null) notify.put(_currentPlayer, cachedStatus); break;
        case TYPE_CONNECT:
            if (_connectMessage != null) notify.put("connected", _connectMessage); break;
        case TYPE_POSITION:        
            if (_currentPlayer != null) notify.put(_currentPlayer, _approxPosition);            break;
        case TYPE_VOLUME:
            long vol = getVolume();
            if (vol != -1) notify.put("volume", vol);            break;
        }
    }
    
    public synchronized void removeListener(int which, NotifyQueue id)
    {
        if (_listeners[which] != null && id != null)
        {
            _listeners[which].remove(id);
            id.cleanup();
        }
    }

    public void requestServerStatus()
    {
        // Get server status (version, etc)
        _fixedThreadPool.submit(fetchServerStatus);
    }

    public void selectPlayer(String player)
    {
        // Reselecting the same player is skipped only while it has a playlist. Otherwise the old
        // player is unsubscribed before the new one is subscribed and its status requested.
        if (!_connected || _hasPlaylist && player != null && player.equals(_currentPlayer))
            return;
        
        if (_currentPlayer != null)
            unsubscribePlayer(_currentPlayer);

        _currentPlayer = player;
        subscribePlayer(player);
        updatePlayerStatus();
    }

    /**
     * Execute a command on the specified player.
     * @param player the player id, or "" for server level commands
     * @param callback callback to get the state from the server saved
     * @param params command parameters
     */
    public void sendCmd(String player, RequestCallback callback, Object... params)
    {
    	sendCmd(player, null, callback, params);
    }
    
    /**
     * Execute a command on the specified player.
     * @param player playerid or "" for global command
     * @param param parameter that gets passed to callback's notify method
     * @param callback callback to get the state from the server saved
     * @param params command parameters
     */
    @SuppressWarnings("unchecked")
    public void sendCmd(final String player, final Object param, final RequestCallback callback, final Object... params)
    {
     	 if (DEBUG) Log.i(TAG, "Sending command: "+player+" :: "+Arrays.deepToString(params));
    	 _fixedThreadPool.submit(new SqueezeCmd$12(this, params, player, param, callback));
    }
    
    /**
     * Execute multiple prepared requests as one batch.
     * @param requestCmds requests created with {@link #prepareRequest}
     * @param callback callback for the requests
     */
    @SuppressWarnings("unchecked")
    public void sendCmdBatch(final List requestCmds, final RequestCallback callback)
    {
    	if (requestCmds == null) return;
    	// Requests are published in list order.
    	_fixedThreadPool.submit(new SqueezeCmd$13(this, callback, requestCmds));
    }
    
    /**
     * Execute a command on the current player.
     */
    public void sendCurrentPlayerCmd(RequestCallback callback, Object... params)
    {
        if (_currentPlayer != null)
            sendCmd(_currentPlayer, null, callback, params);
    }

    /**
     * Execute a command on the current player.
     * @param param parameter to pass to callback's notify method
     */
    public void sendCurrentPlayerCmd(Object param, RequestCallback callback, Object... params)
    {
        if (_currentPlayer != null)
            sendCmd(_currentPlayer, param, callback, params);
    }

    /**
     * Execute a "global" command on the server.
     */
    public void sendServerCmd(RequestCallback callback, Object... params)
    {
        sendCmd("", null, callback, params);
    }

    /**
     * Execute a "global" command on the server.
     * @param param parameter to pass to callback's notify method
     */
    public void sendServerCmd(Object param, RequestCallback callback, Object... params)
    {
        sendCmd("", param, callback, params);
    }

    /**
     * Set the server address, the address as text like server.example or the ip address as text like
     * 203.0.113.10.
     *
     * @param address
     *            the address
     */
    public void setAddress(String address)
    {
    	// Null becomes empty, and an empty address makes connect() throw.
    	if (address != null)
    		_address = address.trim();
    	else _address = "";
    }

    public void setConnectErrorListener(ConnectErrorListener listener)
    {
        _connectErrorListener = listener;
    }

    public void setIdString(String idString)
    {
        _idString = idString;
    }

    public void setMAC(String mac)
    {
        _mac = mac;
    }

    public void setMaxNetworkDelay(int ms)
    {
        _maxNetworkDelay = ms;
    }

    public void setMuting(boolean isMuting, RequestCallback callback)
    {
        if (_currentPlayer != null)
            sendCurrentPlayerCmd(callback, "mixer", "muting", isMuting ? 1 : 0);
    }

    public void setPassword(String password)
    {
        _password = password;
    }
    
    /**
     * Set the server port, the port as text like 9000 or an empty string for no port.
     *
     * @param port
     *            empty string or a text like 9000
     */
	public void setPort(String port) {
		// Null becomes empty, and an empty port is left out of the URL.
		if (port != null)
			_port = port.trim();
		else _port = "";
	}

    /** Set track position in milliseconds
     * @param pos_ms in milliseconds
     */
    public void setTrackTime(double pos_ms, RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
        {
        	// Cancel the old ticker so only one timer advances the estimated position.
        	if (_positionTask != null) _positionTask.cancel(true);
			
            _approxPosition = (long)pos_ms;
			// The server takes seconds, e.g. 90500 ms is sent as "90.5".
			sendCurrentPlayerCmd(callback, "time",
			        Double.valueOf(pos_ms / 1000.0).toString());
			
			// The first tick runs at once with no delay, then every 1000 ms. While playing,
			// position 90500 is therefore reported as 91500 right away.
			_positionTask = _positionTimer.scheduleAtFixedRate(_notifyPositionChange,
			        0, 1000L, TimeUnit.MILLISECONDS);
        }
    }
    
    public void setUUID(String uuid)
    {
        _uuid = uuid;
    }
    
	public void setUsername(String username) {
		_username = username;
	}

	public void setVolume(int vol, RequestCallback callback, boolean silent)
    {
        if (isPlayerReady())
            getCurrentPlayerStatus().mixerVolume = vol;
        
        setVol(Integer.valueOf(vol).toString(), callback);

        // silent=true updates the cache and the server but skips the volume notification.
        if (!silent)
        	notifyListeners(TYPE_VOLUME, "volume", getVolume());
    }

	public void stop(RequestCallback callback)
    {
        if (_hasPlaylist && _currentPlayer != null)
            sendCurrentPlayerCmd(callback, "stop");
    }

    /**
     * Method attempts to subscribe for periodic updates from server on the
     * status of the given players.
     * @param callback gets subscribe errors
     * @param playerIds the players
     * @param offset first playlist entry of each status
     * @param length number of playlist entries of each status
     */
    public void subscribePlayerStatus(final RequestCallback callback, final String[] playerIds,
            final int offset, final int length)
    {
    	_fixedThreadPool.submit(new SqueezeCmd$14(this, callback, playerIds, offset, length));
    }

    /**
     * Method attempts to cancel any subscriptions for periodic event updates
     * from the server for current player
     */
    public void unSubscribeCurrentPlayer()
    {
        if (_connected)
        {  
            if (_currentPlayer != null) unsubscribePlayer(_currentPlayer);
            // The server status in slot 0 is kept; only player-related slots are cleared.
            _statusHolder[TYPE_PLAYER_STATUS] = _statusHolder[TYPE_DISPLAY_STATUS] = _statusHolder[TYPE_MENU_STATUS] = null;
            _currentPlayer = null;
        }
    }

    /**
     * Method attempts to cancel the subscriptions of subscribePlayerStatus
     * for the given players.
     */
    public void unsubscribePlayerStatus(final RequestCallback callback, final String[] playerIds)
    {
    	_fixedThreadPool.submit(new SqueezeCmd$15(this, callback, playerIds));
    }

    public void updatePlayerStatus()
    {
        if (_connected)
        {
        	// Menu and display status are dropped while player status is kept until the new reply
        	// arrives.
        	_statusHolder[TYPE_MENU_STATUS] = null;
        	_statusHolder[TYPE_DISPLAY_STATUS] = null;
        	// Request new player status
            sendCurrentPlayerCmd(
                playerStatusUpdateCallback,
                "status", "-", 4, "menu:menu", "useContextMenu:1");
        }
    }

    public void volumeDown(int step, RequestCallback callback)
    {
    	// A step of zero or less falls back to the default step of 2.
    	if (step <= 0) step = _volumeStep;
         
    	updateVolume(-step);
    	// The server gets a relative change, e.g. "-2". The local estimate was already adjusted
    	// above.
    	setVol("-"+step, callback);
        
    	notifyListeners(TYPE_VOLUME, "volume", getVolume());
    }

    public void volumeUp(int step, RequestCallback callback)
    {
    	if (step <= 0) step = _volumeStep;

    	updateVolume(step);
	    setVol("+"+step, callback);
    	
    	notifyListeners(TYPE_VOLUME, "volume", getVolume());
    }

    public static abstract class RequestCallback
    {
        public abstract void onSuccess(Object result, Object param);

        public abstract boolean onFailure(Object result, Object param);

        public void cancel() {
        }
    }

    public interface MessageListener
    {
        void notify(int type, String id, Object data, SqueezeCmd sender);
    }

    public interface ConnectErrorListener
    {
        boolean onConnectError(SqueezeCmd server, int statusCode, String reasonPhrase);
    }

    /**
     * Queues the events of one listener and hands them to it in order on a pool thread.
     */
    public class NotifyQueue implements Runnable
    {
        public final SqueezeCmd server = SqueezeCmd.this;
        public final int type;
        final MessageListener _listener;
        private final LinkedBlockingQueue<Object[]> _queue = new LinkedBlockingQueue<Object[]>();
        private volatile boolean _running = true;

        NotifyQueue(int type, MessageListener listener, String id)
        {
            this.type = type;
            _listener = listener;
        }

        public void put(String id, Object data)
        {
            if (_running) _queue.offer(new Object[] {id, data});
        }

        public void cleanup()
        {
            _running = false;
            _queue.clear();
            _queue.offer(new Object[0]);
        }

        public void run()
        {
            try
            {
                while (_running)
                {
                    Object[] event = _queue.take();
                    if (_running && event.length == 2)
                        _listener.notify(type, (String)event[0], event[1], server);
                }
            } catch (InterruptedException e) {}
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof NotifyQueue && ((NotifyQueue)o)._listener == _listener;
        }

        @Override
        public int hashCode()
        {
            return _listener.hashCode();
        }
    }

    /**
     * The comet client of one connection. HTTP failures such as 401 go to the connect error
     * listener; the first other failure while connected is reported as "connection_broken".
     * Either way the meta failures that follow are not reported again as errors, and a handshake
     * wait ends.
     */
    public static class SqzCmdClient extends BayeuxClient
    {
        private final SqueezeCmd _owner;

        public SqzCmdClient(SqueezeCmd owner, String url, ClientTransport transport, ClientTransport... transports)
        {
            super(url, transport, transports);
            _owner = owner;
        }

        @Override
        public void onFailure(Throwable x, Message[] messages)
        {
            if (x instanceof HttpException)
            {
                if (!_owner.doConnectError(((HttpException)x).getStatus(), ((HttpException)x).getReason()))
                    _owner.reset(true);
            }
            else if (_owner._connected)
            {
                // Reported once; the app reconnects from there.
                _owner._connected = false;
                _owner.notifyListeners(TYPE_ERROR, "connection_broken", x.toString());
            }
            _owner._ignoreHandshakeError = true;
        }
    }
}
