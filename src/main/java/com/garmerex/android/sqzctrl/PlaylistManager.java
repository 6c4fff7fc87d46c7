/*
 * Keeps a local copy of one Squeezebox player's playlist as static state and acts on the player
 * through the server's current connection. Player status messages arrive in notify, which sizes
 * _tracks to the reported count using empty null slots. Those slots are filled page by page:
 * PageLoadHelper calls onRequestData, which sends a "status" request, and _playlistReturn formats
 * each returned entry into its slot. Every read and write of _tracks goes through rwl, and changes
 * reach the UI as local broadcasts. The constructor must run before the static methods, because it
 * sets _lbm, _plHelper and _mService.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garmerex.android.sqzctrl.server.PlayerStatus;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements both listener interfaces, so one instance takes page-load callbacks from _plHelper
 * and status messages from the service.
 */
public class PlaylistManager implements PageLoadHelper.Listener, SqueezeCmd.MessageListener {
	private final static int MAX_REQUEST_COUNT = 100;
	
	/**
	 * Category added to most broadcasts sent here; EventReceiver acts only on intents that carry
	 * it.
	 */
	public final static String EVENT_PLAYLIST_MANAGER = "com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER";

	/**
	 * Listener handles returned by addListener and kept so cleanup can remove them.
	 */
	private static SqueezeCmd.NotifyQueue _localListener;	
	private static SqueezeCmd.NotifyQueue _mysbListener;
	static ServerManager _mService;
	/**
	 * Playlist length from the last player status; it can differ from _tracks.size() while slots
	 * are being added or removed.
	 */
	static int _count = 0;
	static PageLoadHelper _plHelper;
	/**
	 * -1 means there is no current entry; deletions above the current entry shift it down.
	 */
	private static int _currIndex = -1;
	/**
	 * Playlist timestamp from the last status; when a status carries a different value,
	 * PLAYLIST_CHANGE is sent.
	 */
	private static double _currTimeStamp = 0.0;
	private static double _currDuration = 0.0;
	private static HashMap _actions = null;
	/**
	 * One slot per playlist position; a null slot has not been loaded yet.
	 */
	static final ArrayList _tracks = new ArrayList();
	final static ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	/**
	 * Holds one token for each local delete or reorder; notify takes one token per timestamp
	 * change to mark that change as local.
	 */
	private final static ConcurrentLinkedQueue _changeQueue = new ConcurrentLinkedQueue();
	private IntentFilter _intentFilter;
	static LocalBroadcastManager _lbm;
	
	protected static final String TAG = "PlaylistManager";

	public static final String PLAYLIST_CHANGE = "com.garmerex.android.sqzctrl.PLAYLIST_CHANGE";
	public static final String TRACK_CHANGE = "com.garmerex.android.sqzctrl.TRACK_CHANGE";
	public static final String UPDATE_TRACK = "com.garmerex.android.sqzctrl.UPDATE_TRACK";
	public static final String PLAYLIST_SIZE_CHANGE = "com.garmerex.android.sqzctrl.PLAYLIST_SIZE_CHANGE";
	public static final String PLAYLIST_RETURN = "com.garmerex.android.sqzctrl.PLAYLIST_RETURN";
	public static final String REORDER = "com.garmerex.android.sqzctrl.REORDER";
	public static final String DELETE = "com.garmerex.android.sqzctrl.DELETE";
	public static final String ERROR = "com.garmerex.android.sqzctrl.ERROR";
	public static final String RELOAD_PLAYLIST = "com.garmerex.android.sqzctrl.RELOAD_PLAYLIST";
	public static final String CLEAR = "com.garmerex.android.sqzctrl.CLEAR";
	public static final String DURATION_CHANGE = "com.garmerex.android.sqzctrl.DURATION_CHANGE";
	
    /**
     * Receives the answer to each page request made in onRequestData.
     */
    private static SqueezeCmd.RequestCallback _playlistReturn = new SqueezeCmd.RequestCallback() {
		@Override
		public boolean onFailure(Object key, Object data) {
			String errDetail = "Error retrieving current playlist";
			if(key != null)
				errDetail += ": " + key.toString();
			Log.e(TAG, errDetail);
			
			_lbm.sendBroadcast(new Intent(ERROR)
			.addCategory(EVENT_PLAYLIST_MANAGER)
			.putExtra("message", errDetail));
			return false;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onSuccess(Object result, Object data) {
			try {				
				// If the playlist became empty while the request was pending, the result is
				// dropped.
				if(_count != 0) {				
					SqueezeCmd sc = _mService.getCurrentConnection();
					if(sc != null) {
						Object[] al = (Object[])((Map)result).get("playlist_loop");
						// Position of the first returned entry, so entry j goes into slot index+j;
						// for example index 100 puts j=3 into slot 103.
						int index = ((Number)data).intValue();
						
						String url = sc.getUrl();
	
						int resultSize;
	
						rwl.writeLock().lock();
						try {
							if(al != null)
								resultSize = al.length;
							else
								resultSize = 0;
							for(int j = 0; j < resultSize; j++) {
								Map map = (Map)al[j];
								// A null entry becomes a blank placeholder marked noAction, so the
								// UI shows an empty row it cannot act on.
								if(map == null) {
									// Empty slot: put in a blank object.
									map = new HashMap();
									map.put("song_title", "");
									map.put("song_subtitle", "");
									map.put("song_tertiarytitle", "");
									map.put("noAction", 1);
									_tracks.set(index+j, map);
								}
								else {
									if(formatItem(url, map, index+j) == true) {
										// Appends when the list is still shorter than the target
										// slot and tells _plHelper about the new row; otherwise it
										// overwrites the slot.
										if(_tracks.size() <= index+j) {
											_tracks.add(map);
											_plHelper.add(false);
										}
										else
											_tracks.set(index+j,map);
									}
								}
							}
						}
						catch(Exception e) {
							Log.e(TAG, "", e);
						}
						finally {
							rwl.writeLock().unlock();
						}
						
						// Sent after the write lock is released.
						_lbm.sendBroadcast(new Intent(PLAYLIST_RETURN)
						.addCategory(EVENT_PLAYLIST_MANAGER));					
					}
				}
			}
			catch(Exception e) {
				Log.e(TAG, "Error building playlist:", e);
				_lbm.sendBroadcast(new Intent(ERROR)
				.addCategory(EVENT_PLAYLIST_MANAGER)
				.putExtra("message", ("Error building current playlist: " + e.toString())));
			}			
		}
    };
    
    /**
     * _lbm and _plHelper are created only once and shared by later instances, but each new
     * instance replaces _mService and both listener handles.
     */
    public PlaylistManager(Context context, ServerManager sm) {
		if(_lbm == null)
			_lbm = LocalBroadcastManager.getInstance(context);
		if(_plHelper == null)
			_plHelper = new PageLoadHelper(this, MAX_REQUEST_COUNT);		

		// Setup the broadcast receiver for catching intents from SqueezeControl activities
		_intentFilter = new IntentFilter();
		_intentFilter.addCategory(PlaylistManager.EVENT_PLAYLIST_MANAGER);
		_intentFilter.addAction(RELOAD_PLAYLIST);
		_lbm.registerReceiver(EventReceiver,_intentFilter);	    	    	
    	
	    // Set service handle		
		_mService = sm;
		
	    // Add listener for receiving messages
		_localListener = _mService.addListener(0, 1, this, TAG);
		_mysbListener = _mService.addListener(1, 1, this, TAG);				
    }
    
	/**
	 * Undoes the constructor: unregisters the receiver, empties the list and drops the listeners.
	 * Static methods that use _mService need a new constructor call after this.
	 */
	public void cleanup() {
		_lbm.unregisterReceiver(EventReceiver);
		
		empty();
		
		if(_localListener != null)
			_mService.removeListener(_localListener);
		_localListener = null;
		
		if(_mysbListener != null)
			_mService.removeListener(_mysbListener);
		_mysbListener = null;
		_mService = null;
		_actions = null;
	}
	
	/**
	 * If the local list is empty the album is sent with "play", which starts it; otherwise it is
	 * sent with "add".
	 */
	public static void addAlbum(String id) {
		if(id != null && !id.isEmpty()) {
			SqueezeCmd sc = _mService.getCurrentConnection();
			if(sc != null && sc.isPlayerReady()) {
				if(getCount() == 0)
					_mService.getCurrentConnection().playlistControl("play", null, "album_id:" + id);
				else
					 _mService.getCurrentConnection().playlistControl("add", null, "album_id:" + id);
			}
		}
	}
	
	public static void addTrack(String id) {
		if(id != null && !id.isEmpty()) {
			SqueezeCmd sc = _mService.getCurrentConnection();
			if(sc != null && sc.isPlayerReady()) {
				if(getCount() == 0)
					_mService.getCurrentConnection().playlistControl("play", null, "track_id:" + id);
				else
					_mService.getCurrentConnection().playlistControl("add", null, "track_id:" + id);						
			}
		}
	}
	

	
	/**
	 * Only asks the server; the local list is cleared when a later status reports the new count.
	 */
	public static void clearPlaylist() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null)
			sc.playlistClear(null);
	}

	/**
	 * Removes the row locally first and then asks the server. The queued token makes the timestamp
	 * change caused by this delete count as local. _count and _currIndex change only when the
	 * removed slot was loaded: with current index 5, deleting 2 moves it to 4.
	 */
	@SuppressWarnings("unchecked")
	public static void deleteTrack(int index) {

		rwl.writeLock().lock();
		try {
			Map map = (Map)_tracks.remove(index);
			
			_plHelper.remove(index);
			if(map != null) {
				if(index < _currIndex)
					_currIndex--;
				_count--;
			}
		}
		finally {
			rwl.writeLock().unlock();
		}
		
		_mService.getCurrentConnection().playlistDeleteTrack(index, null);
		
		_changeQueue.add(true);
		_lbm.sendBroadcast(new Intent(DELETE)
		.addCategory(EVENT_PLAYLIST_MANAGER));								
	}

	/**
	 * Sorts the indexes ascending and removes from the highest down, so each removal leaves the
	 * lower indexes still valid. For example, [2,7,4] becomes [2,4,7], and 7, 4 and 2 are removed
	 * in that order. The sorted array is also the one sent to the server.
	 */
	@SuppressWarnings("unchecked")
	public static void deleteTracks(int indeces[]) {
		if(indeces != null) {
			rwl.writeLock().lock();
			try {
				Arrays.sort(indeces);
				for(int i = indeces.length-1;i >= 0;i--) {
					int id = indeces[i];
					Map map = (Map)_tracks.remove(id);
					_plHelper.remove(id);
					if(map != null) {
						if(id < _currIndex)
							_currIndex--;
						_count--;
					}
				}
			}
			finally {
				rwl.writeLock().unlock();
			}
			
			_mService.getCurrentConnection().playlistDeleteTracks(indeces, null);
			
			_changeQueue.add(true);
			_lbm.sendBroadcast(new Intent(DELETE)
			.addCategory(EVENT_PLAYLIST_MANAGER));								
		}
	}
	
	/**
	 * Clears pending tokens first, so an old local token cannot mark the next server change as
	 * local. This size broadcast has no category.
	 */
	public static void empty() {
		_changeQueue.clear();
		rwl.writeLock().lock();
		try {
			_tracks.clear();
			_plHelper.clear();
			_count = 0;
			_lbm.sendBroadcast(new Intent(PLAYLIST_SIZE_CHANGE)
			.putExtra("size", 0));
		}
		finally {
			rwl.writeLock().unlock();			
		}
		_currIndex = -1;
	}
	
	/**
	 * Fills in the display fields of a raw server entry. For example, title "A", no trackartist,
	 * artist "B" and album "C" give subtitle "B - C" and text "A\nB - C". A duration is replaced
	 * by its string form and removed if absent, params records the slot index, and four icon sizes
	 * are added. The only return is true.
	 */
	static boolean formatItem(String url, Map item, int index) {
		String title = (String)item.get("title");
		item.put("song_title", title);
		String sub = (String)item.get("trackartist");
		if(sub == null)
			sub = (String)item.get("artist");
		String album = (String)item.get("album");
		String text = "";
		if(sub != null)
			text += sub;
		if(album != null) {
			if(sub != null)
				text += " - ";
			text += album;
		}
		
		item.put("song_subtitle", text);
		item.put("text", title + (text.isEmpty() ? "" : ("\n" + text)));

		Object dur = item.get("duration");
		if(dur != null) {
			item.put("duration", Utils.durationToString(Utils.getDouble(dur, 0d)));
		}
		else
			item.remove("duration");
		
		String tertiary = ContentHelper.buildAudioInfoText(item);
		
		if(tertiary.isEmpty() == false)
			item.put("song_tertiarytitle", tertiary);
		else
			item.put("song_tertiarytitle","");		

		Map params;
		if(item.containsKey("params"))
			params = (Map)item.get("params");
		else {
			params = new HashMap();
			item.put("params", params);
		}
		params.put("playlist_index", index);

		item.put("coverArt", Utils.getIcon(url, item, SqueezeControl.largeArtSize, SqueezeControl.largeArtSize, null));
		item.put("mediumArt", Utils.getIcon(url, item, SqueezeControl.mediumArtSize, SqueezeControl.mediumArtSize, null));								
		item.put("icon", Utils.getIcon(url, item, SqueezeControl.iconSize, SqueezeControl.iconSize, null));
		item.put("bigIcon", Utils.getIcon(url, item, SqueezeControl.bigIconSize, SqueezeControl.bigIconSize, null));
		
		return true;
	}
	
	public static void fwd() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && sc.isPlayerReady())
			sc.jumpFwd(null);		
	}
	
	/**
	 * The actions map from the last status; null before the first status and after cleanup.
	 */
	public static HashMap getActions() {
		return _actions;
	}
	
	/**
	 * Size of the local list, including unloaded null slots.
	 */
	public static int getCount() {
		int count;
		rwl.readLock().lock();
		try {
			count = _tracks.size();
		}
		finally {
			rwl.readLock().unlock();
		}
		return count;
	}
	
	public static double getCurrDuration() {
		return _currDuration;
	}
	
	public static int getCurrIndex() {
		return _currIndex;
	}

	// Returns the current track as reported by the current connection.
	public static Map getCurrentTrack() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		return (sc != null ? sc.getCurrentTrack() : null);		
	}
	
	// Returns the next track in the playlist as reported by the current connection.
	public static Map getNextTrack() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		return (sc != null ? sc.getNextTrack() : null);
	}
	
	/**
	 * Returns null both for an unloaded slot and for an index out of range; the out-of-range case
	 * is also logged as a warning.
	 */
	public static Map getTrack(int index) {
		Map track = null;
		rwl.readLock().lock();
		try {
			track = (Map)_tracks.get(index);
		}
		catch(Exception e) {
			Log.w(TAG, "getTrack error: " + e.getMessage());
		}
		finally {
			rwl.readLock().unlock();
		}
		return track;
	}
	
	/**
	 * Appends newCount null slots to _tracks and to _plHelper. With clear set, it first drops
	 * everything, which forces every row to be requested again. Each caller shown holds the write
	 * lock.
	 */
	private static void growTracks(int newCount, boolean clear) {
		if(clear) {
			_tracks.clear();
			_plHelper.clear();
		}
		_tracks.addAll(Arrays.asList(new Object[newCount]));
		_plHelper.growList(newCount, 0);
	}

	public static boolean haveCurrentTrack() {
		boolean result = false;
		if(_mService.isConnected()) {
			SqueezeCmd sc = _mService.getCurrentConnection();
			if(sc != null)
				result = sc.hasCurrentTrack();
		}
		return result;
	}
	
	/**
	 * Uses the server-reported count, not the local list size.
	 */
	public static boolean havePlaylist() {
		rwl.readLock().lock();
		try {
			return _count > 0;
		}
		finally {
			rwl.readLock().unlock();
		}
	}	
	
	/**
	 * Same as addTrack, but a non-empty playlist gets "insert" instead of "add".
	 */
	public static void insertTrack(String id) {
		if(id != null && !id.isEmpty()) {
			SqueezeCmd sc = _mService.getCurrentConnection();
			if(sc != null && sc.isPlayerReady()) {
				if(getCount() == 0)
					_mService.getCurrentConnection().playlistControl("play", null, "track_id:" + id);
				else
					 _mService.getCurrentConnection().playlistControl("insert", null, "track_id:" + id);
			}
		}
	}
	
	public static boolean isPlaying() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		return (sc != null && sc.isPlayerReady() ? sc.isPlaying() : false);		
	}

	/**
	 * Turns a page number into a slot range. For example, pageSize 50 and basePage 2 give 100 to
	 * 150, and _count 120 cuts the range to 100 to 120. The list grows by the missing slots, and
	 * its new size is broadcast before the page load starts.
	 */
	public static void onAcquirePage(long basePage, int pageSize, boolean getLastPage) {
		if(basePage < 0)
			return;
		int start,end;
		start = (int)(pageSize * basePage);
		end = (int)(pageSize * (basePage + 1));
		if(end > _count)
			end = _count;

		rwl.writeLock().lock();
		try {
			
			// Extend list if necessary
			if(end > _tracks.size()) { 
				growTracks(end-_tracks.size(), false);
				_lbm.sendBroadcast(new Intent(PlaylistManager.PLAYLIST_SIZE_CHANGE)
				.putExtra("size", _tracks.size()));
			}									
			
			_plHelper.loadPage(start, end, getLastPage);
		}
		finally {
			rwl.writeLock().unlock();
		}		
	}
	
	public static void pause() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && sc.isPlayerReady())
			sc.forcePause(null);		
	}
	
	public static void play() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && sc.isPlayerReady())
			sc.play(null);		
	}
	
	public static void playPause() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && sc.isPlayerReady())
			sc.pause(null);	
	}	

	public static void playTrack(int index) {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && sc.isPlayerReady())
			sc.playlistPlayTrack(index, null);	
	}
	
	public static void poke() {
		poke(null);
	}
	
	/**
	 * Sends the current index and timestamp again without oldTimeStamp; addTag adds a second
	 * category so only some receivers act on it.
	 */
	public static void poke(String addTag) {
		Intent intent = new Intent(PLAYLIST_CHANGE)
		.addCategory(EVENT_PLAYLIST_MANAGER)
		.putExtra("index", _currIndex)
		.putExtra("newTimeStamp", _currTimeStamp);
		if(addTag != null)
			intent.addCategory(addTag);
		_lbm.sendBroadcast(intent);
	}

	/**
	 * Lets callers hold the read lock across several getTrack calls; every readLock needs a
	 * matching readUnlock.
	 */
	public static void readLock() {
		rwl.readLock().lock();	
	}
	
	public static void readUnlock() {
		rwl.readLock().unlock();	
	}
	
	// Updates the entire list
	public static void reload()
	{
		// Dropping pending tokens stops an old local edit from marking the next change as local.
		_changeQueue.clear();
		rwl.writeLock().lock();
		try {
			// Replaces every cached entry with _count null slots, so all pages are fetched again.
			growTracks(_count,true);			
		}
		finally {
			rwl.writeLock().unlock();
		}		
	}
	
	// Moves a track to a new position in the playlist
	@SuppressWarnings("unchecked")	
	public static void reorder(int to, int from)
	{
		if(to == from)
			return;
		else if(to <= -1 || to >= _tracks.size())
			return;
		
		rwl.writeLock().lock();
		try {
			_mService.getCurrentConnection().playlistMoveTrack(from, to, null);
			// Update the local list in parallel with the server request
			Map map = (Map)_tracks.remove(from);
			List sub = _tracks.subList(to,_tracks.size());
			ArrayList tmp = new ArrayList(sub);
			sub.clear();
			_tracks.add(map);
			_tracks.addAll(tmp);
		}
		finally {
			rwl.writeLock().unlock();
		}		
		
		// Token so the server change that follows is marked isLocal.
		_changeQueue.add(true);
		_lbm.sendBroadcast(new Intent(REORDER)
		.addCategory(EVENT_PLAYLIST_MANAGER));										
	}
    
	public static void rew() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && sc.isPlayerReady())
			sc.jumpRew(null);		
	}	
	
    public static void savePlaylist(String name) {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null) 
			sc.playlistSave(name, null);		
	}	
    
	public static void stop() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && sc.isPlayerReady())
			sc.stop(null);		
	}
    
    // Replaces the entry at the current index with the connection's current track.
    // Returns true if the track information changed.
    @SuppressWarnings("unchecked")
	private boolean updateCurrentTrack() {    
    	// Acts only when the connection has a current track, the current index is inside the list
    	// and that slot is already loaded.
    	boolean result = false;
    	SqueezeCmd sc = _mService.getCurrentConnection();
    	if(sc.hasCurrentTrack() == true) {
			rwl.writeLock().lock();
			try {    	
				// Check that the index is valid
				if(_currIndex > -1 && _currIndex < _tracks.size()) {
					Map previousTrack = (Map)_tracks.get(_currIndex);
					if(previousTrack != null) {

						// Update saved current track while we're here
						Map track = sc.getCurrentTrack();
						String url = sc.getUrl();
						result = updateTrackItem(track, previousTrack, url);
						// The loaded slot is replaced by the connection's current track map after
						// updateTrackItem has filled in its display fields.
						_tracks.set(_currIndex, track);						
					}
				}
			}
			finally {			
				rwl.writeLock().unlock();
			}
    	}
		return result;		
    }

    @SuppressWarnings("unchecked")
	private static boolean updateTrackItem(Map track, Map previousTrack, String url)
    {
		// Returns true if the text, the playlist index, the cover art or the medium art differ
		// from the previous entry.
		boolean result = true;
		String text = (String)track.get("text");
		if(text == null)
			text = "";
		String prevText = (String)previousTrack.get("text");
		if(prevText == null)
			prevText = "";
		result = !text.equals(prevText);
		// Text with two or more lines is split into title and subtitle; otherwise the whole text
		// becomes the title.
		String[] lines = text.split("\n");
		if(lines.length > 1 && lines[1] != null) { 
			track.put("song_title", lines[0]);
			track.put("song_subtitle", lines[1]);
		}
		else
			track.put("song_title", text);
		String tertiary = ContentHelper.buildAudioInfoText(track);
		if(tertiary.isEmpty() == false)
			track.put("song_tertiarytitle", tertiary);		

		// Check if something has changed which will require updating
		// the playlist index
		if(track.containsKey("params") && previousTrack.containsKey("params")) {
			Map prevParams = (Map)previousTrack.get("params");
			// params is copied before changing it, so the change applies to the copy stored in
			// track.
			HashMap params = new HashMap((Map)track.get("params"));
			track.put("params", params);
		
			// If the current track has index set to zero, then make it
			// consistent with the one which will be displayed
			int index1 = Utils.getInt(params.get("playlist_index"),0);
			int index2 = Utils.getInt(prevParams.get("playlist_index"),0);
			if(index1 != index2)
				result = true;
			// An index of 0 takes the previous entry's index. For example, 0 against a previous 7
			// marks a change and stores 7.
			if(index1 == 0) {
				params.put("playlist_index", index2);
			}		
		}
		
		Object icon;
		icon = Utils.getIcon(url, track, SqueezeControl.largeArtSize, SqueezeControl.largeArtSize, null);
		track.put("coverArt", icon);
		if(icon.equals(previousTrack.get("coverArt")) == false)
			result = true;
		icon = Utils.getIcon(url, track, SqueezeControl.mediumArtSize, SqueezeControl.mediumArtSize, null);
		track.put("mediumArt", icon);
		if(icon.equals(previousTrack.get("mediumArt")) == false)
			result = true;
		track.put("icon", Utils.getIcon(url, track, SqueezeControl.iconSize, SqueezeControl.iconSize, null));
		
		// If nothing changed, the previous entry's contextItems are kept on the new map.
		if(result == false) {
			track.put("contextItems", previousTrack.get("contextItems"));				
		}

		return result;    	
    }
    
	/**
	 * Works in order: handle a count change, then a timestamp change, then a change of current
	 * index or duration, and finally check whether the track details changed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void notify(int category, String id, Object data, SqueezeCmd caller) {

		SqueezeCmd sc = _mService.getCurrentConnection();
		if(sc != null && id.equals(sc.getCurrentPlayerId())) {

			int count;
			double timeStamp, timeSave;
			boolean refresh = false;
			boolean sizeChanged = false;
			PlayerStatus ps = ((PlayerStatus)data);
			
			_actions = (HashMap)ps.base.get("actions");
			timeStamp = ps.playlistTimestamp;			
			count = (int)ps.playlistTracks;

			// Check for count change
			// In the case of a count change, all tracks invalidated
			// and reloaded from the server. This is cheaper than trying
			// to recognize changes and selectively updating the local copy.
			rwl.writeLock().lock();
			try {
				// On a count change, every cached entry is dropped and the list is rebuilt with
				// empty slots.
				if(_count != count) {
					growTracks(count, true);
					sizeChanged = true;
				}
				_count = count;
			}
			finally {
				rwl.writeLock().unlock();
			}

			// Check if timestamp changed
			if(_currTimeStamp != timeStamp) {
				_currIndex = (int)ps.playlistCurIndex;	// New current index
				timeSave = _currTimeStamp;
				_currTimeStamp = timeStamp;
				
				// Common intent for both local and remote change
				Intent pcIntent = new Intent(PLAYLIST_CHANGE)
					.addCategory(EVENT_PLAYLIST_MANAGER)
					.putExtra("index", _currIndex)
					.putExtra("oldTimeStamp", timeSave)
					.putExtra("newTimeStamp", timeStamp);

				// Each local edit queues one token and is expected to cause one timestamp change,
				// so taking one token here pairs the two.
				Object changeFlag = _changeQueue.poll();
				if(changeFlag == null) {
					// There is no entry in the queue meaning there
					// was no local change in progress.
					pcIntent.putExtra("isLocal", false);
					rwl.writeLock().lock();
					try {
						if(_count != count) {
							growTracks(count, true);
						}
						_count = count;
					}
					finally {
						rwl.writeLock().unlock();
					}
				}
				else {				
					// Local change. Send notification that the change is final,
					// but do nothing else as the local list should be up to date.
					pcIntent.putExtra("isLocal", true);
				}
				_lbm.sendBroadcast(pcIntent);
				refresh = true;
			}

			// Handle any changes to the current track
			//
			if(sc.hasCurrentTrack() == true) {
				double oldDuration = getCurrDuration();
				_currDuration = ps.duration;
				
				// Index and duration changes are checked only when the playlist itself did not
				// change in this status.
				if(refresh == false) {
					int index = (int)ps.playlistCurIndex;				
					if(_currIndex != index) {
						// Set TrackCurrent
						int oldIndex = _currIndex;
						_currIndex = index;
						updateCurrentTrack();
	
						// Send broadcast that the current track has changed						
						_lbm.sendBroadcast(new Intent(TRACK_CHANGE)
						.addCategory(EVENT_PLAYLIST_MANAGER)
						.putExtra("index", index)
						.putExtra("oldIndex", oldIndex));
						refresh = true;
					}
					else if(getCurrDuration() != oldDuration) {
						updateCurrentTrack();
						_lbm.sendBroadcast(new Intent(DURATION_CHANGE)
						.addCategory(EVENT_PLAYLIST_MANAGER)
						.putExtra("duration", getCurrDuration())
						.putExtra("index", _currIndex));							
						refresh = true;
					}
				}
			}
			else
				_currDuration = 0d;
			
			// If the main playlist wasn't updated then check if track information has changed.
			if(refresh == false) {
				// UPDATE_TRACK is sent only when the current row's displayed details differ from
				// the loaded ones.
				if(updateCurrentTrack() == true) {
					_lbm.sendBroadcast(new Intent(UPDATE_TRACK)							
					.addCategory(EVENT_PLAYLIST_MANAGER)
					.putExtra("index", _currIndex));
				}
				else if(sizeChanged) {
					// Send a list size change notification. Useful when there
					// was a deletion from the list but the item returned at the
					// current index hasn't changed.
					_lbm.sendBroadcast(new Intent(PLAYLIST_SIZE_CHANGE)
					.putExtra("size", count));
				}
			}
		}
	}
	
	@Override
	public void onPreload(int index) {
		// Starts loading the row's icon image in advance, but only if the slot is loaded and its
		// icon is a String.
		HashMap item = (HashMap)_tracks.get(index);
		if(item != null) {
			Object icon = item.get("icon");
			if(icon instanceof String) {			
				SqueezeControl.imageLoader.loadImage((String)icon, SqueezeControl.iconImageSize, SqueezeControl.artworkIconOptions,null);
			}
		}
	}
	
	@Override
	public void onRequestData(int start, int end) {
		// Requests status entries from start to end; start is also passed along so _playlistReturn
		// can place the results, and the tags string chooses which fields each entry returns.
		_mService.getCurrentConnection().sendCurrentPlayerCmd(start, _playlistReturn, "status", start, end, "tags:AlcKdIrTx");		
	}
	
	/**
	 * Besides emptying the list, it zeroes the timestamp and duration so the next status with a
	 * non-zero value counts as a change.
	 */
	public void reset() {
		empty();
		_currTimeStamp = 0.0;
		_currDuration = 0d;
	}

	/**
	 * Handles RELOAD_PLAYLIST from other screens by calling reload.
	 */
	private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Set<String> cats = intent.getCategories();
			String action = intent.getAction();
			
			// Ensure intent is for the playlist manager
			if(cats.contains(EVENT_PLAYLIST_MANAGER)) {
				if(action.equals(RELOAD_PLAYLIST)) {
					reload();
				}
			}
		}
	};
}
