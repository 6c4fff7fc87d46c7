/*
 * Queues tracks from the current server connection for download and relays download-service events
 * to the app as local broadcasts. init() must run first, since most other methods read the static
 * fields it fills; cleanup() unregisters the receiver and clears them. Adding songs sends a server
 * request whose callback turns each returned track map into a DownloadItem, splitting directory
 * and file name from its file URL and building cover and download URLs on the server URL, then
 * writes it to the download database in an AsyncTask. Start, stop, delete and clear requests
 * likewise run database and DownloadManager work in AsyncTasks, then broadcast a STATUS of type
 * UPDATE.
 */
package com.garmerex.android.sqzctrl.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.annotation.SuppressLint;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.garmerex.android.sqzctrl.ServerManager;
import com.garmerex.android.sqzctrl.Utils;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SongDownloadManager {
	private static final String TAG = "DownloadManager";
	
	public static final String DOWNLOAD_FILE_SYSTEM_ERROR = "download_file_system_error";
	public static final String DOWNLOAD_NETWORK_ERROR = "download_network_error";
	public static final String DOWNLOAD_INIT_ERROR = "download_init_error";
	public static final String DOWNLOAD_UNKNOWN_ERROR = "download_unknown_error";

	/**
	 * Category added to every broadcast this class sends, so a receiver can match it together with
	 * the STATUS or FETCHED_TRACKS action.
	 */
	public static final String EVENT_DOWNLOAD_MANAGER =
		"com.garmerex.android.sqzctrl.download.SongDownloadManager.EVENT_DOWNLOAD_MANAGER";
	/**
	 * Action of the status broadcasts; their int extra "type" holds one of the Status values.
	 */
	public static final String STATUS =
		"com.garmerex.android.sqzctrl.download.SongDownloadManager.STATUS";
	/**
	 * Action of the broadcast that hands a fetched track list, in the extra "tracks", to whoever
	 * listens on the category the caller supplied.
	 */
	public static final String FETCHED_TRACKS =
		"com.garmerex.android.sqzctrl.download.SongDownloadManager.FETCHED_TRACKS";

	/**
	 * START, STOP, UPDATE and FAILURE mirror the service's RUNNING, STOPPED, UPDATE and FAILURE
	 * events in EventReceiver; UPDATE is also the type the tasks below broadcast after changing
	 * the queue.
	 */
	public static final class Status {
	   public static final int START = 1;
	   public static final int STOP = 2;
	   public static final int UPDATE = 3;
	   public static final int CLEAR = 4;
	   public static final int FAILURE = 5;
	}
	
	/**
	 * Filled by init() and cleared by cleanup(); most of the code below dereferences these without
	 * null checks, so it must only run between the two calls.
	 */
	static ServerManager _mService = null;
	static Context _context = null;
	static SharedPreferences _appPrefs = null;
	static LocalBroadcastManager _lbm = null;
	static android.app.DownloadManager _downloadManager = null;
	static DownloadDatabaseHelper _dlDb = null;
	
	/**
	 * Created when the class loads and never cleared, so it stays bound to the looper of that
	 * thread; showToast and the delayed ticket removals run there.
	 */
	static Handler _mHandler = new Handler();
	
	private static final String DOWNLOAD_TAGS = "tags:ualCogdc";

	/**
	 * Each field is set only while it is null, so a second call before cleanup() keeps the first
	 * context and server manager.
	 */
	public static void init(Context context, ServerManager sm) {
		// initialize various class fields
		if (_mService == null) _mService = sm;
		if (_context == null) _context= context;
		if (_dlDb == null) _dlDb = DownloadDatabaseHelper.getInstance(context);
		if (_appPrefs == null)
			_appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (_downloadManager == null)
			_downloadManager = (android.app.DownloadManager)
					context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The receiver is registered only in the same step that creates _lbm, which keeps it to
		// one registration per init/cleanup cycle.
		if (_lbm == null) {
			_lbm = LocalBroadcastManager.getInstance(context);
			IntentFilter filter = new IntentFilter();
			filter.addCategory("com.garmerex.android.sqzctrl.download.DownloadService.EVENT_DOWNLOAD_SERVICE");
			filter.addAction("com.garmerex.android.sqzctrl.download.DownloadService.RUNNING");
			filter.addAction("com.garmerex.android.sqzctrl.download.DownloadService.STOPPED");
			filter.addAction("com.garmerex.android.sqzctrl.download.DownloadService.UPDATE");
			filter.addAction("com.garmerex.android.sqzctrl.download.DownloadService.FAILURE");
			filter.addAction("com.garmerex.android.sqzctrl.download.DownloadService.SUCCESS");
			_lbm.registerReceiver(EventReceiver, filter);
		}
	}
	
	/**
	 * Unregistering must come before _lbm is cleared, because the instance is needed for it;
	 * afterwards every field init() sets is null again, so the next init() starts from scratch.
	 */
	public static void cleanup() {
		if (_lbm != null)
			_lbm.unregisterReceiver(EventReceiver);
		
		_mService = null;
		_context = null;
		_appPrefs = null;
		_lbm = null;
		_downloadManager = null;
		_dlDb = null;
	}

	/////////////////////////////////////////////////////
	   
	private static BroadcastReceiver EventReceiver =
			new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A service event queued before cleanup() may still arrive after it.
			if (_lbm == null)
				return;
			
			// forward service events as status broadcasts
			if (action.contentEquals("com.garmerex.android.sqzctrl.download.DownloadService.RUNNING")) {
				_lbm.sendBroadcast(new Intent(STATUS)
						.addCategory(EVENT_DOWNLOAD_MANAGER)
						.putExtra("type", Status.START));
				
			} else if (action.contentEquals("com.garmerex.android.sqzctrl.download.DownloadService.STOPPED")) {
				_lbm.sendBroadcast(new Intent(STATUS)
						.addCategory(EVENT_DOWNLOAD_MANAGER)
						.putExtra("type", Status.STOP));
				
			} else if (action.contentEquals("com.garmerex.android.sqzctrl.download.DownloadService.UPDATE")) {
				_lbm.sendBroadcast(new Intent(STATUS)
						.addCategory(EVENT_DOWNLOAD_MANAGER)
						.putExtra("type", Status.UPDATE));
				
			} else if (action.contentEquals("com.garmerex.android.sqzctrl.download.DownloadService.FAILURE")) {
				// The service intent's extras are copied onto the forwarded broadcast so listeners
				// get whatever failure details the service attached.
				Intent newInt = new Intent(STATUS)
						.addCategory(EVENT_DOWNLOAD_MANAGER)
						.putExtra("type", Status.FAILURE);
				Bundle extras = intent.getExtras();
				if (extras != null)
					newInt.putExtras(extras);
				_lbm.sendBroadcast(newInt);
				
			} else if (action.contentEquals("com.garmerex.android.sqzctrl.download.DownloadService.SUCCESS")) {
				// The per-file toast defaults to on; String.valueOf turns a missing title into the
				// text "null", giving "null downloaded".
				if (_appPrefs.getBoolean("downloadEachNotify", true)) {
					showToast(
							new StringBuilder(String.valueOf(intent.getStringExtra("title")))
								.append(" downloaded").toString());
				}
			}
		}
		
	};
	   

	/////////////////////////////////////////////////////

	private static SqueezeCmd.RequestCallback _songInfoReturn =
			new SqueezeCmd.RequestCallback() {
				
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Object results, Object obj) {
			HashMap<String, Object> map = (HashMap<String, Object>) results;

			if (map != null && map.containsKey("songinfo_loop")) {
				// Each element is a map; the else-if chain reads only the first key it finds in
				// the order url, title, album, artist, compilation, id, genre, duration, type,
				// coverid, and a later element overwrites an earlier value for the same key.
				Object[] infoArray = (Object[]) map.get("songinfo_loop");
				HashMap<String, Object> item;

				String[] pathFile = null;
				String title = null;
				String album = null;
				String artist = null;
				String genre = null;
				String type = null;
				String coverid = null;
				float duration = 0.0f;
				int compilation = 0;
				// Stays -1 if the reply has no id, which yields a download URL ending in
				// "/music/-1/download".
				int id = -1;

				int size = infoArray.length;
				for (int i = 0; i < size; i++) {
					item = (HashMap<String, Object>)infoArray[i];
					if (item.get("url") != null)
						pathFile = urlToPathFilename((String) item.get("url"));
					else if (item.get("title") != null)
						title = (String) item.get("title");
					else if (item.get("album") != null)
						album = (String) item.get("album");
					else if (item.get("artist") != null)
						artist = (String) item.get("artist");
					else if (item.get("compilation") != null)
						compilation = (Utils.getInt(item.get("compilation"), 0) == 1)? 1 : 0;
					else if (item.get("id") != null)
						id = Utils.getInt(item.get("id"), -1);
					else if (item.get("genre") != null)
						genre = (String) item.get("genre");
					else if (item.get("duration") != null)
						duration = Utils.getFloat(item.get("duration"), 0.0f);
					else if (item.get("type") != null)
						type = (String) item.get("type");
					else if (item.get("coverid") != null)
						coverid = (String) item.get("coverid");
				}
				// Without a URL there is no file name, so nothing is queued; missing title or
				// other tags still produce an item with null fields.
				if (pathFile == null) {
					showToast("Error queuing song: failed to retrieve song info");
					return;
				}

				// Compilations are filed under "Various Artists" instead of the track artist.
				String artName = (compilation == 1)? "Various Artists" : artist;
				// If the connection is gone by the time the reply arrives, it is dropped without
				// any message.
				SqueezeCmd sc = _mService.getCurrentConnection();
				if (sc != null) {
					// String.valueOf turns a null server URL into the text "null" rather than
					// throwing; with coverid "a1" and id 42 the item gets
					// "<server>/music/a1/cover.jpg" and "<server>/music/42/download".
					String prefix = new StringBuilder(String.valueOf(sc.getUrl()))
							.append("/music/").toString();
					// The file name (pathFile[1]) goes first and the directory (pathFile[0]) near
					// the end; the auth string is null when the connection has no usable
					// credentials.
					DownloadItem dm = new DownloadItem(
							pathFile[1], title, artName, album, genre,
							duration,
							new StringBuilder(prefix)
								.append(coverid).append("/cover.jpg").toString(),
							type,
							new StringBuilder(prefix)
								.append(id).append("/download").toString(),
							pathFile[0], getAuthString(sc));
					// The database insert runs off the calling thread; WriteItem then toasts,
					// broadcasts UPDATE and may auto-start.
					new WriteItem().execute(dm);
				}
			} else {
				showToast("Error queuing song: failed to retrieve song info");
			}

		}

		@Override
		public boolean onFailure(Object results, Object obj) {
			showToast("Error queuing song: failed to retrieve song info");
			return true;
		}
	};


	/**
	 * The reply goes to _songInfoReturn, which queues a single item; without a current connection
	 * nothing is sent and no message is shown.
	 */
	public static void addSong(int itemId) {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if (sc != null)
			sc.sendCurrentPlayerCmd(_songInfoReturn,
					"songinfo", 0, 10, "track_id:"+itemId, DOWNLOAD_TAGS);
	}

	/////////////////////////////////////////////////////////////

	private static SqueezeCmd.RequestCallback _fetchTracksReturn =
			new SqueezeCmd.RequestCallback() {
				
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Object results, Object obj) {
			HashMap<String, Object> map = (HashMap<String, Object>) results;
			// obj is the two-element array the list requests pass: the result-map key that holds
			// the track list, then the listener category, which may be null.
			String loop_name = (String) ((Object[])obj)[0];
			String detail_intent_category = (String) ((Object[])obj)[1];

			// A reply lacking that key, as well as a null reply, shows the error toast and queues
			// nothing.
			if (map != null && map.containsKey(loop_name)) {
				Object[] infoArray = (Object[]) map.get(loop_name);

				int size = infoArray.length;
				ArrayList<HashMap<String, Object>> tracks =
						new ArrayList<HashMap<String, Object>>(size);
				for (int i = 0; i < size; i++) {
					tracks.add((HashMap<String, Object>)infoArray[i]);
				}

				// For example, an album reply with 12 tracks is queued at once, while 45 tracks
				// with a category go to the listener; addCurrentPlaylist passes a null category,
				// so its list is always queued directly.
				if (size > 20 && detail_intent_category != null) {
					// more than 20 tracks: hand the list to the listener of the category
					_lbm.sendBroadcast(
							new Intent(FETCHED_TRACKS)
							.addCategory(EVENT_DOWNLOAD_MANAGER)
							.addCategory(detail_intent_category)
							.putExtra("tracks", tracks));
				} else {
					// otherwise queue the tracks directly
					addTracks(tracks);
				}
				
			} else {
				showToast("Error queuing songs: failed to fetch song list");
			}

		}

		@Override
		public boolean onFailure(Object results, Object obj) {
			showToast("Error queuing songs: failed to fetch song list");
			return true;
		}
	};

	
	/**
	 * The four list requests share _fetchTracksReturn and differ only in command words, the key of
	 * the returned list, the id filter and the numbers 200 or 500 passed to the server.
	 */
	public static void addArtist(int itemId, String detail_intent_category) {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if (sc != null)
			sc.sendCurrentPlayerCmd(new Object[] {"titles_loop", detail_intent_category},
					_fetchTracksReturn, "tracks",
					0, 200, "artist_id:"+itemId, DOWNLOAD_TAGS);
	}
	
	public static void addAlbum(int itemId, String detail_intent_category) {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if (sc != null)
			sc.sendCurrentPlayerCmd(new Object[] {"titles_loop", detail_intent_category},
					_fetchTracksReturn, "tracks",
					0, 200, "album_id:"+itemId, DOWNLOAD_TAGS);
	}

	public static void addPlaylist(int itemId, String detail_intent_category) {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if (sc != null)
			sc.sendCurrentPlayerCmd(new Object[] {"playlisttracks_loop", detail_intent_category},
					_fetchTracksReturn,
					"playlists", "tracks",
					0, 500, "playlist_id:"+itemId, DOWNLOAD_TAGS);
	}

	/**
	 * No category is given, so _fetchTracksReturn never diverts this list to a listener.
	 */
	public static void addCurrentPlaylist() {
		SqueezeCmd sc = _mService.getCurrentConnection();
		if (sc != null)
			sc.sendCurrentPlayerCmd(new Object[] {"playlist_loop", null},
					_fetchTracksReturn, "status", 0, 500,
					DOWNLOAD_TAGS);
	}

	
	/**
	 * Builds one DownloadItem per track with a local file URL, reusing one URL prefix and auth
	 * string for the whole batch, and writes them all in a single WriteItemList task.
	 */
	public static void addTracks(ArrayList<HashMap<String, Object>> tracks) {
		ArrayList<DownloadItem> dlList = new ArrayList<DownloadItem>(tracks.size());
		
		SqueezeCmd sc = _mService.getCurrentConnection();
		if (sc != null) {
			String prefix = new StringBuilder(String.valueOf(sc.getUrl()))
					.append("/music/").toString();
			String auth = getAuthString(sc);
			
			int size = tracks.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = tracks.get(i);
				if (map.get("url") == null ||
						!map.get("url").toString().startsWith("file://"))
					continue;
	
				String []pathFile = urlToPathFilename((String) map.get("url"));
				String title = (String) map.get("title");
				String album = (String) map.get("album");
				boolean compilation = (Utils.getInt(map.get("compilation"), 0) == 1)?
						true : false;
				String artist = (compilation)? "Various Artists" : (String) map.get("artist");
				String genre = (String) map.get("genre");
				String type = (String) map.get("type");
				String coverid = (String) map.get("coverid");
				float duration = Utils.getFloat(map.get("duration"), 0.0f);
	
				// pathFile is null when the URL fails to decode, and that track is skipped without
				// a message.
				if (pathFile != null) {
					dlList.add(new DownloadItem(
							pathFile[1], title, artist, album, genre,
							duration,
							new StringBuilder(prefix)
								.append(coverid).append("/cover.jpg").toString(),
							type,
							new StringBuilder(prefix)
								.append(Utils.getInt(map.get("id"), -1))
								.append("/download").toString(),
							pathFile[0], auth));
				} // end if (pathFile)
			}
		}

		// An empty list, including when there was no connection, starts no task, so no toast,
		// UPDATE or auto-start follows.
		if (dlList.size() > 0)
			new WriteItemList().execute(dlList);
	}
	
	/////////////////////////////////////////////////////
	
	static class DeleteItem extends AsyncTask<Long, Void, Void> {
		
		@Override
		protected Void doInBackground(Long... id) {
			_dlDb.deleteItem(id[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));
		}
	}

	/**
	 * The system download is cancelled on the caller's thread before the row is deleted in the
	 * background; tickets below 0 are not passed to the DownloadManager.
	 */
	public static void deleteItem(DownloadItem item) {
		if (item.ticket > -1)
			_downloadManager.remove(item.ticket);
		new DeleteItem().execute(item.rowId);
	}

	/////////////////////////////////////////////////////
	
	static class DeleteItemById extends AsyncTask<Long, Void, Void> {
		
		@Override
		protected Void doInBackground(Long... id) {
			// Both the lookup and the cancel happen off the caller's thread; an unknown row
			// deletes nothing, yet UPDATE is still broadcast.
			DownloadItem item = _dlDb.getDownloadItemByRowId(id[0]);
			if (item != null) {
				if (item.ticket > -1)
					_downloadManager.remove(item.ticket);
				_dlDb.deleteItem(id[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));
		}
	}

	public static void deleteItem(long rowId) {
		new DeleteItemById().execute(rowId);
	}

	/////////////////////////////////////////////////////
	
	static class StartFirstItem extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void ... params) {
			// The returned count decides in onPostExecute whether the service is started.
			return _dlDb.startFirstItem();
		}

		@Override
		protected void onPostExecute(Integer rc) {
			// Zero or less starts nothing and sends neither a toast nor UPDATE.
			if (rc > 0) {
				showToast("Starting Download");
				_context.startService(new Intent(_context, DownloadService.class));
				_lbm.sendBroadcast(new Intent(STATUS)
						.addCategory(EVENT_DOWNLOAD_MANAGER)
						.putExtra("type", SongDownloadManager.Status.UPDATE));
			}
		}
	}

	static class StartItem extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long ... id) {
			// Sets the row's status to 1; unlike StartFirstItem, onPostExecute always starts the
			// service and broadcasts UPDATE.
			_dlDb.updateItemStatus(id[0], 1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			_context.startService(new Intent(_context, DownloadService.class));
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));
		}
	}

	public static void startDownload(long rowId) {
		// Any negative rowId, such as -1, starts the first queued item instead of a specific row.
		if (rowId > -1)
			new StartItem().execute(rowId);
		else
			new StartFirstItem().execute();
	}

	/////////////////////////////////////////////////////
	
	static class StopItem extends AsyncTask<Long, Void, Long> {

		@Override
		protected Long doInBackground(Long ... id) {
			// Parameters arrive as (rowId, ticket) from stopDownload; the ticket is returned so
			// onPostExecute can schedule its second removal.
			if (id[1] > -1)
				_downloadManager.remove(id[1]);
			_dlDb.stopItem(id[0]);
			return id[1];
		}

		@Override
		protected void onPostExecute(final Long ticket) {
			// The same ticket is removed again 500 ms later on the handler's thread, while UPDATE
			// is broadcast right away, before that removal.
			_mHandler.postDelayed(new Runnable() {
				public void run() {
					if (ticket > -1)
						_downloadManager.remove(ticket);
				}
			}, 500);
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));
		}
		
	}

	static class StopAll extends AsyncTask<Void, Void, long[]> {

		@Override
		protected long[] doInBackground(Void ... params) {
			// All tickets known to the database are removed in one DownloadManager call, then
			// every row is stopped.
			long[] tickets = _dlDb.getTickets();
			if (tickets.length > 0)
				_downloadManager.remove(tickets);
			_dlDb.stopAll();
			return tickets;
		}

		@Override
		protected void onPostExecute(final long[] tickets) {
			// As with StopItem, the tickets are removed a second time 500 ms later.
			_mHandler.postDelayed(new Runnable() {
				public void run() {
					if (tickets.length > 0)
						_downloadManager.remove(tickets);
				}
			}, 500);
			// The service is told through the "stopAll" extra; StopItem starts no service.
			_context.startService(new Intent(_context, DownloadService.class)
					.putExtra("stopAll", true));
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));
		}
	}

	/////////////////////////////////////////////////////
	
	public static void stopDownload(long rowId, long ticket) {
		// A non-negative rowId stops that row with its ticket; a negative one stops every row and
		// ignores the ticket argument.
		if (rowId > -1)
			new StopItem().execute(rowId, ticket);
		else
			new StopAll().execute();
	}

	/////////////////////////////////////////////////////
	
	static class ClearItems extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void ... params) {
			// Tickets are read before the rows are cleared, and the system downloads are removed
			// after.
			long[] tickets = _dlDb.getTickets();
			_dlDb.clearItems();
			if (tickets.length > 0)
				_downloadManager.remove(tickets);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));
		}

	}

	public static void clearItems() {
		new ClearItems().execute();
	}

	
	static class ClearFinishedItems extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void ... params) {
			// Unlike ClearItems, this makes no DownloadManager call.
			_dlDb.clearFinishedItems();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));
		}
	}

	public static void clearCompletedItems() {
		new ClearFinishedItems().execute();
	}

	
	/////////////////////////////////////////////////////
	
	static class WriteItem extends AsyncTask<DownloadItem, Void, String> {
		private static final String SONG_QUEUED_FOR_DOWNLOAD = "%s queued for download";
		private static final String SONG_WAS_ALREADY_QUEUED = "%s was already queued";

		@Override
		protected String doInBackground(DownloadItem ... item) {
			// rowId is read after the insert to pick the message: -1 gives "was already queued",
			// anything else "queued for download".
			_dlDb.insertItem(item[0]);

			// With "downloadQueueNotify" off (default on) null is returned and onPostExecute shows
			// no toast.
			if (item[0] != null &&
			    _appPrefs.getBoolean("downloadQueueNotify", true)) {
				return (item[0].rowId == -1)?
						String.format(SONG_WAS_ALREADY_QUEUED, item[0].title) :
						String.format(SONG_QUEUED_FOR_DOWNLOAD, item[0].title);
				
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String notifyText) {
			if (notifyText != null)
				showToast(notifyText);

			// ensure all views are updated
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));

			// auto start new items if enabled
			if (_appPrefs.getBoolean("downloadAutoStart", false))
				new StartFirstItem().execute();
		}
		
	}

	static class WriteItemList extends AsyncTask<ArrayList, Void, String> {
		private static final String NUM_SONGS_QUEUED_FOR_DOWNLOAD = "%d songs queued for download";
		private static final String NUM_SONGS_WERE_DUPLICATES = ", %d songs were duplicates";

		@SuppressLint("DefaultLocale")
		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(ArrayList... params) {
			ArrayList<DownloadItem> dlList = (ArrayList<DownloadItem>) params[0];
			int queued = 0;
			// The database is opened once around the whole batch instead of per item, and each
			// successful insert is counted.
			_dlDb.open();
			Iterator<DownloadItem> it = (Iterator<DownloadItem>) dlList.iterator();
			while (it.hasNext()) {
				if (_dlDb.insertItem(it.next()))
					queued++;
			}
			_dlDb.close();

			String notifyText = null;
			if (_appPrefs.getBoolean("downloadQueueNotify", true)) {
				notifyText = String.format(NUM_SONGS_QUEUED_FOR_DOWNLOAD, queued);
				// For example, 10 items with 7 inserted give "7 songs queued for download, 3 songs
				// were duplicates"; with all inserted only the first part is shown.
				if (queued < dlList.size())
					notifyText += String.format(NUM_SONGS_WERE_DUPLICATES, (dlList.size() - queued));
			}
			return notifyText;
		}

		@Override
		protected void onPostExecute(String notifyText) {
			if (notifyText != null)
				showToast(notifyText);

			// ensure all views are updated
			_lbm.sendBroadcast(new Intent(STATUS)
					.addCategory(EVENT_DOWNLOAD_MANAGER)
					.putExtra("type", SongDownloadManager.Status.UPDATE));

			// auto start new items if enabled
			if (_appPrefs.getBoolean("downloadAutoStart", false))
				new StartFirstItem().execute();

		}
	}

	static String[] urlToPathFilename(String location) {
		if (location == null) return null;
		
		// split drops trailing empty strings, so "///" gives an empty array and the method returns
		// null.
		String []pathFile = location.split("/");
		if (pathFile.length > 0) {
			try {
				StringBuilder path = new StringBuilder();
				for (int i = 0; i < pathFile.length-1; i++) {
					String dir = URLDecoder.decode(pathFile[i], "UTF-8");
					// Empty segments from "//" and the scheme segment ending in ":" are left out
					// of the path.
					if (dir.isEmpty() || dir.endsWith(":"))
						continue;
					path.append('/').append(dir);
				}
				// A URL with no directory part, such as "song.mp3", yields the path "/".
				if (path.length() == 0) path.append('/');
				return new String[] {
						path.toString(),
						URLDecoder.decode(pathFile[pathFile.length-1], "UTF-8")	};

			} catch (Exception e) {
				// A malformed escape makes URLDecoder throw; the error is logged and null is
				// returned, which callers treat as an unusable URL.
				Log.e(TAG, "", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns null unless both user name and password have text after trimming. For example, "u"
	 * and "p" encode "u:p" to "dTpw".
	 */
	static String getAuthString(SqueezeCmd sc) {
		String u = sc.getUsername();
		String p = sc.getPassword();
		if (u != null && p != null &&
			!u.trim().isEmpty() && !p.trim().isEmpty()) {
			// NO_WRAP keeps the encoded text on one line with no trailing newline.
			return Base64.encodeToString(String.format("%s:%s", u, p).getBytes(), Base64.NO_WRAP);
		}
		return null;
	}

	/**
	 * Posting to _mHandler lets callers on any thread ask for a toast; the toast is built and
	 * shown on the handler's thread with _context as read at that moment.
	 */
	public static void showToast(final String notifyText) {
		_mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(_context, notifyText, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Does nothing before init() or after cleanup(); otherwise asks DownloadService for its status
	 * through the "status" extra.
	 */
	public static void queryStatus() {
		if (_context != null)
			_context.startService(new Intent(_context, DownloadService.class)
    				.putExtra("status", true));
	}

}
