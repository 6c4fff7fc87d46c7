/*
 * Runs a song download queue as a started Android service. onStartCommand submits processItems to
 * a worker thread, which takes one pending row at a time from DownloadDatabaseHelper. That thread
 * enqueues the row through startDownload and then waits on the _dlDb monitor until the row is
 * finalized. Completion is seen both by DownloadFileStatusUpdate polling and by EventReceiver on
 * ACTION_DOWNLOAD_COMPLETE; whichever first removes the ticket from _downloads under that map's
 * monitor handles it. Finished songs go to the media scanner, optionally through _myID3 calls, a
 * per-run playlist and a second DownloadManager request for cover art. The UI learns of state
 * changes only through local broadcasts in the EVENT_DOWNLOAD_SERVICE category.
 */
package com.garmerex.android.sqzctrl.download;

import a.b.a.d.b;
import a.b.a.d.c;
import a.b.a.d.d;
import a.b.a.e.z;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class DownloadService extends Service implements MediaScannerConnection.OnScanCompletedListener
{
	public final static String FAILURE          = "com.garmerex.android.sqzctrl.download.DownloadService.FAILURE";
	public final static String SUCCESS          = "com.garmerex.android.sqzctrl.download.DownloadService.SUCCESS";
	public final static String RUNNING          = "com.garmerex.android.sqzctrl.download.DownloadService.RUNNING";
	public final static String STOPPED          = "com.garmerex.android.sqzctrl.download.DownloadService.STOPPED";
	public final static String UPDATE           = "com.garmerex.android.sqzctrl.download.DownloadService.UPDATE";
	public final static String EVENT_DOWNLOAD_SERVICE = "com.garmerex.android.sqzctrl.download.DownloadService.EVENT_DOWNLOAD_SERVICE";
	
    private static final String TAG = "DownloadService";
    
    /**
     * Delay between status polls; the first song poll uses 100 ms instead.
     */
    static final int UPDATE_INTERVAL = 500; // 500ms
    
    /**
     * MIME filter passed with every MediaScannerConnection.scanFile call here.
     */
    private static final String[] AUDIO_MIME_TYPE = new String[] { "audio/*" };
	/**
	 * Runs the processItems queue loop; the resulting Future is kept in _downloadTask.
	 */
	private static final ExecutorService _cExec = Executors.newCachedThreadPool();
	/**
	 * Two threads for the self-rescheduling DownloadFileStatusUpdate and DownloadArtStatus polls.
	 */
	static final ScheduledExecutorService _sExec = Executors.newScheduledThreadPool(2);
	/**
	 * Non-null while a queue loop runs. Status requests report RUNNING from it, and the service
	 * stops itself only once this is null and _downloads is empty. Being static, it is shared
	 * across service instances.
	 */
	static Future _downloadTask = null;
	
	private DownloadManager _downloadManager;
	DownloadDatabaseHelper _dlDb;
	SharedPreferences _appPrefs;
	LocalBroadcastManager _lbm;
	/**
	 * Set by a stopAll request; checked between queue items and before each of the two enqueue
	 * sites.
	 */
	boolean _stop = false;
	ContentResolver _resolver;
	private z _myID3 = new z();
	
	/**
	 * Maps each in-flight DownloadManager ticket to its DlContext, and doubles as the monitor that
	 * serializes completion handling between the pollers and EventReceiver.
	 */
	HashMap _downloads = new HashMap();
	/**
	 * Playlist for the current queue run, or null; onScanCompleted adds scanned songs to it.
	 */
	Uri currentPlaylistUri = null;
	
	private Runnable processItems = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// A new playlist is made for each queue run when the preference is on, so songs
				// from separate runs land in separate playlists.
				if (_appPrefs.getBoolean("downloadCreatePlaylist", false))
					currentPlaylistUri = createPlaylist(_resolver);
				else
					currentPlaylistUri = null;
				
				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				// Registered before anything is enqueued, so an early completion broadcast is not
				// missed.
				registerReceiver(EventReceiver, filter);
				
				// Then we read the next item in the database - if a download was started, we wait
				// for the download to complete...
				synchronized (_dlDb)
				{
					// The loop holds the _dlDb monitor except while waiting, and fetches a fresh
					// pending row after each wake-up.
					for (DownloadItem item = _dlDb.getPendingItem(); !_stop && item != null; item = _dlDb.getPendingItem())
					{
						if (startDownload(item))
						{
							_lbm.sendBroadcast(
								new Intent(RUNNING)
									.addCategory(EVENT_DOWNLOAD_SERVICE)
							);
							// wait releases _dlDb until a notifyAll from finalizeSongDownloadItem,
							// from a path that finds no row for a ticket, or from a stopAll
							// request.
							_dlDb.wait();
						}
						else if (!_stop)
							finalizeSongDownloadItem(item, DownloadManager.STATUS_FAILED, 0.0f);
						// Breaking here avoids one more getPendingItem call once a stop has been
						// requested.
						if (_stop)
							break;
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop early; STOPPED is still broadcast below.
				Log.w(TAG, "", e);
			}
			
			_lbm.sendBroadcast(
				new Intent(STOPPED)
					.addCategory(EVENT_DOWNLOAD_SERVICE)
			);
			
			// If there are no pending/active downloads, stop our service...			
			synchronized (_downloads)
			{
				// Cleared under _downloads so EventReceiver's own stop check sees _downloadTask
				// and the map size together. If downloads remain, EventReceiver unregisters and
				// stops the service when the last one ends.
				_downloadTask = null;
				if (0 == _downloads.size())
				{
					Log.d(TAG, "Finished processing download queue, unregistering receiver");
					unregisterReceiver(EventReceiver);
					stopSelf();
				}
			}
		}
	};
	
	/**
	 * Handles DownloadManager completion broadcasts for tickets in _downloads; a ticket removed
	 * from the map here is handled here only, never again by a poller.
	 */
	BroadcastReceiver EventReceiver = new BroadcastReceiver()
	{
		@Override
		@SuppressWarnings("deprecation")
		public void onReceive(Context context, Intent intent)
		{
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
			{
				long ticket = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				synchronized (_downloads)
				{
					// Removing first makes a later poll find no key and stop. Null means a poll
					// already handled the ticket or it was never added.
					DlContext dlCtx = (DlContext)_downloads.remove(ticket);
					if (dlCtx != null)
					{
						switch (dlCtx.type)
						{
						case Song:
							DownloadItem item;
							synchronized(_dlDb)
							{
								// Locate song by ticket
								item = _dlDb.getDownloadItem(ticket);
								// No row means nothing will call finalizeSongDownloadItem, so the
								// waiting queue loop is woken here.
								if (item == null)
									_dlDb.notifyAll();
							}
							if (item == null)
							{
								_lbm.sendBroadcast(
									new Intent(UPDATE)
										.addCategory(EVENT_DOWNLOAD_SERVICE)
								);
								break;
							}
							
							// Check the download status
							try
							{
								// Check status code of this download request
								DlStatus status = DownloadService.this.getDownloadStatus(ticket, false);
								// getDownloadStatus throws when the DownloadManager has no row for
								// the ticket, which ends in handleDlRequestNotFound below.
								switch (status.code)
								{
								case DownloadManager.STATUS_SUCCESSFUL:
									downloadSongSuccess(item);
									break;
								case DownloadManager.STATUS_FAILED:
									downloadSongFailure(item, status.error);
									break;
								// Completion was broadcast but the status is not final, so the
								// progress stored by the last poll decides: 0.97 fails with reason
								// 0, 1.0 succeeds.
								case DownloadManager.STATUS_RUNNING:
								case DownloadManager.STATUS_PAUSED:
								case DownloadManager.STATUS_PENDING:
								default:
									if (item.progress < 1.0f)	// Incomplete download - fail it
										downloadSongFailure(item, 0);
									else						// ...but otherwise, downloaded normally?
										downloadSongSuccess(item);
									break;
								}
							}
							catch (Exception e)
							{
								handleDlRequestNotFound(ticket);
							}
							
							break;
						case Art:
							try
							{
								// Only a successful art download is applied; any other final
								// status is ignored.
								if (DownloadManager.STATUS_SUCCESSFUL == getDownloadStatus(ticket, false).code)
									downloadArtSuccess(ticket, (File)dlCtx.data);
							}
							catch (Exception e)
							{
								Log.w(TAG, "Error completing album art download", e);
							}
							break;
						}
					}
					
					// Check if queue is interrupted
					if (_downloadTask == null && _downloads.size() == 0)
					{
						Log.d(TAG, "Last download is done, unregistering receiver");
						unregisterReceiver(EventReceiver);
						DownloadService.this.stopSelf();
					}
				}
			}
		}
	};

	/**
	 * Add track to playlist
	 * 
	 * @param resolver {@link android.content.ContentResolver}
	 * @param playlistUri {@link android.net.Uri} of playlist
	 * @param audioFileId id of the scanned audio file, parsed from the {@link android.net.Uri} passed to {@link android.media.MediaScannerConnection.OnScanCompletedListener#onScanCompleted(String, Uri) OnScanCompletedListener.onScanCompleted}
	 */
	private static void addToPlaylist(ContentResolver resolver, Uri playlistUri, long audioFileId)
	{
		// the play order of the new track is the current number of tracks in the playlist
		Cursor cur = resolver.query(playlistUri, new String[] { "count(*)" }, null, null, null);
		cur.moveToFirst();
		int num = cur.getInt(0);
		cur.close();
		
		ContentValues values = new ContentValues();
		// With three rows in the playlist, count(*) returns 3 and the new track is inserted with
		// play_order 3.
		values.put("play_order", num++);
		values.put("audio_id", audioFileId);
		
		resolver.insert(playlistUri, values);
	}

	/**
	 * Inserts a playlist named "Downloaded " plus the current date (short style) and time (medium
	 * style) in the default locale, and returns the new row's uri.
	 */
	static Uri createPlaylist(ContentResolver resolver)
	{
		String title = "Downloaded " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date());
		ContentValues mInserts = new ContentValues();
		mInserts.put(MediaStore.Audio.Playlists.NAME, title);
		
		return resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mInserts);
	}
	
	/**
	 * Enqueues a hidden art request for item.coverUrl into the app's external cache dir. The file
	 * name is the title plus the current millisecond time, so repeated titles do not collide.
	 * Every caller here holds the _downloads monitor, so the put below is serialized with the
	 * pollers and EventReceiver.
	 */
	private void downloadAlbumArt(File songFile, DownloadItem item)
	{
		Uri uri = Uri.parse(item.coverUrl);
		DownloadManager.Request request;
		request = new DownloadManager.Request(uri);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		// The Authorization header is added only when item.auth has non-blank text, and the value
		// is sent as stored.
		if (item.auth != null && !item.auth.trim().isEmpty())
			request.addRequestHeader("Authorization", "Basic " + item.auth);
		request.setVisibleInDownloadsUi(false);
		// String.valueOf turns a null title into the text "null" before pathSegment sees it.
		request.setDestinationUri(Uri.fromFile(getExternalCacheDir()).buildUpon().appendPath(pathSegment(String.valueOf(item.title)) + "_" + System.currentTimeMillis() + ".jpg").build());
		if (!_stop)
		{
			long ticket = _downloadManager.enqueue(request);
			// The song file is stored in the context so either the poller or EventReceiver can
			// pass it to downloadArtSuccess.
			_downloads.put(ticket, new DlContext(DlContextType.Art, songFile));
			_sExec.schedule(new DownloadArtStatus(this, ticket, songFile), UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Does work only when both the song file and the cached image exist. It reads the whole image
	 * into memory, passes the bytes to _myID3 along with the song file, and rescans the song.
	 */
	final void downloadArtSuccess(long ticket, File songFile)
	{
		File imageFile;
		// Check if we have the music file!
		if (songFile.exists())
		{
			Uri imageUri = getDownloadedFileUri(ticket);
			// Got the app's cached file?
			if (imageUri != null && (imageFile = new File(imageUri.getPath())).exists())
			{
				// Read the downloaded image...
				try
				{
					// A zero-length image skips everything except the delete in the finally block.
					int len = (int)imageFile.length();
					if (len > 0)
					{
						byte[] img = new byte[len];
						int read = 0;
						try
						{
							FileInputStream stream = new FileInputStream(imageFile);
							// read may return fewer bytes than requested, so the loop continues
							// until len bytes are in the array.
							while (read < len)
							{
								int need = len - read;
								try
								{
									read += stream.read(img, read, need);
								}
								catch (Throwable e)
								{
									stream.close();
									throw e;
								}
							}
							stream.close();
						}
						catch (FileNotFoundException e)
						{
							Log.w(TAG, "Album art image file not found", e);
						}
						catch (IOException e)
						{
							Log.w(TAG, "Error reading album art", e);
						}
						
						// Tag music file...
						if (read > 0)
						{
							try
							{
								d id3tag = _myID3.a(songFile);
								if (id3tag != null)
								{
									if ((c)id3tag.a() != null)
									{
										c artTag = c.a();
										artTag.a(new b(img, "image/jpg", "", 3));
										_myID3.a(songFile, id3tag, artTag);
										
										// Rescan the file to update the album art
										try
										{
											// No listener is passed, so onScanCompleted does not
											// fire and the song is not added to the playlist a
											// second time.
											MediaScannerConnection.scanFile(
												getApplicationContext(),
												new String[]
												{
													songFile.getAbsolutePath()
												},
												AUDIO_MIME_TYPE,
												null
											);								
										}
										catch (Exception e)
										{
											Log.e(TAG, "", e);
										}
									}
								}
							}
							catch (Exception e)
							{
								Log.w(TAG, "Error setting album art", e);
							}
						}
					}
				}
				finally
				{
					// The delete is attempted on every path through this block, whether or not the
					// bytes were used.
					imageFile.delete();
				}
			}
		}
	}
	
	/**
	 * Maps a DownloadManager reason code to one of three FAILURE messages, then removes the
	 * request, which also deletes any partial file. It marks the item failed with progress 0 and
	 * broadcasts FAILURE after the UPDATE that finalization sends. Reason 0, which EventReceiver
	 * passes for an incomplete download, gets the default message.
	 */
	final void downloadSongFailure(DownloadItem item, int reason)
	{
		Intent intent;
		
		// Write error to UI
		switch (reason)
		{
		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
		case DownloadManager.ERROR_FILE_ERROR:
		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			intent = new Intent(FAILURE)
				.addCategory(EVENT_DOWNLOAD_SERVICE)
				.putExtra("rowId", item.rowId)
				.putExtra("message", "File system error. Your device memory may be full")
				.putExtra("errorType", "download_file_system_error");
			break;
		case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
		case DownloadManager.ERROR_HTTP_DATA_ERROR:
			intent = new Intent(FAILURE)
				.addCategory(EVENT_DOWNLOAD_SERVICE)
				.putExtra("rowId", item.rowId)
				.putExtra("message", "Network Error")
				.putExtra("errorType", "download_network_error");
			break;
		default:
			intent = new Intent(FAILURE)
				.addCategory(EVENT_DOWNLOAD_SERVICE)
				.putExtra("rowId", item.rowId)
				.putExtra("message", "Your server may not support song downloads, see the 'Song Download' section in 'Help'")
				.putExtra("errorType", "download_unknown_error");
			break;
		}
		
		// Remove download
		_downloadManager.remove(item.ticket);
		
		// Finalize DownloadItem
		finalizeSongDownloadItem(item, DownloadManager.STATUS_FAILED, 0.0f);
		// Broadcast changes and any errors
		if (intent != null)
			_lbm.sendBroadcast(intent);
	}
	
	/**
	 * Completes a song: optional _myID3 work for transcoded files, a media scan that may feed the
	 * playlist, then a SUCCESS broadcast carrying rowId and title.
	 */
	final void downloadSongSuccess(DownloadItem item)
	{
		boolean writeTags = false;
		String downloadPath;
		d id3tag;
		c old;
		
		File tmp;
		// Null when the DownloadManager reports no successful local file, as on the
		// handleDlRequestNotFound path. Scanning and the _myID3 steps are then skipped, but the
		// item is still marked successful below.
		Uri uri = getDownloadedFileUri(item.ticket);
		if (uri != null)
		{
			downloadPath = uri.getPath();
			// Only downloads that startDownload flagged for transcoding reach the _myID3 calls.
			if (item.transcode)
			{
				tmp = new File(downloadPath);
				try
				{
					id3tag = _myID3.a(tmp);
					if (id3tag != null && (old = (c)id3tag.a()) != null)
					{
						// The new c gets each item field only where the matching check on old
						// returns null. Genre also needs a non-null item.genre, and duration must
						// be positive and is rounded, e.g. 183.6 becomes 184.
						c id3v2 = c.a();
					    
					    if (old.b() == null)
					    {
					    	id3v2.a(item.title);
					    	writeTags = true;
					    }
					    if (old.c() == null)
					    {
					    	id3v2.b(item.artist);
					    	writeTags = true;
					    }
					    if (old.d() == null)
					    {
					    	id3v2.c(item.album);
					    	writeTags = true;
					    }
					    if (old.e() == null && item.genre != null)
					    {
					    	id3v2.d(item.genre);
					    	writeTags = true;
					    }
					    if (old.f() == null && item.duration > 0.0f)
					    {
					    	id3v2.put("duration_seconds", Math.round(item.duration));
					    	writeTags = true;
					    }
					
						// Write the new metadata if something was added
					    if (writeTags)
					    	_myID3.a(tmp, id3tag, id3v2);
					    
					    // Art is requested only when old.g() gives a null or empty vector.
					    if (item.downloadArt)
					    {
					    	Vector pics = old.g();
							if (pics == null || 0 == pics.size())
								downloadAlbumArt(tmp, item);
					    }
					}
				}
				catch (Exception e)
				{
					Log.w(TAG, "Error writing metadata", e);
				}
			}
			
			try
			{
				// Passing this as listener lets onScanCompleted add the scanned song to the
				// current playlist.
				MediaScannerConnection.scanFile(
					getApplicationContext(),
					new String[]
					{
						downloadPath
					},
					AUDIO_MIME_TYPE,
					this
				);								
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
			}
		}
		
		// Finalizing first means the stored row and UPDATE go out before SUCCESS.
		finalizeSongDownloadItem(item, DownloadManager.STATUS_SUCCESSFUL, 1.0f);
		// Broadcast changes to UI
	    _lbm.sendBroadcast(
	    	new Intent(SUCCESS)
		    	.addCategory(EVENT_DOWNLOAD_SERVICE)
		    	.putExtra("rowId", item.rowId)
		    	.putExtra("title", item.title)
	    );
	}
		
	/**
	 * Stores a song's final state, with ticket -1 meaning no DownloadManager request. It then
	 * wakes the queue loop waiting on _dlDb so the next pending row starts. Every song outcome
	 * that has a row passes through here.
	 */
	private void finalizeSongDownloadItem(DownloadItem item, int status, float progress)
	{
	    item.ticket = -1;
	    item.status = status;
	    item.progress = progress;
	    synchronized (_dlDb)
	    {
		    _dlDb.updateItem(item);
	    	_dlDb.notifyAll();
	    }
	    _lbm.sendBroadcast(
			new Intent(UPDATE)
				.addCategory(EVENT_DOWNLOAD_SERVICE)
		);
	}
	
	/**
	 * Returns the status and reason for one ticket. With progress set, it also divides bytes so
	 * far by total size as a float, e.g. 1,500,000 of 6,000,000 gives 0.25. A ticket with no row
	 * throws IllegalArgumentException after the cursor is closed.
	 */
	final DlStatus getDownloadStatus(long ticket, boolean progress)
	{
		int status;
		Cursor playlist = null;
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(ticket);
		playlist = _downloadManager.query(query);
		try
		{
			if (playlist != null && playlist.moveToFirst())
			{
				status = playlist.getInt(
					playlist.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
				);
				DlStatus result = new DlStatus(status);
				result.error = playlist.getInt(playlist.getColumnIndex(DownloadManager.COLUMN_REASON));
				
				if (progress)
				{
					result.progress = (float)playlist.getInt(playlist.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) /
						playlist.getInt(playlist.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				}
				
				return result;
			}
		}
		finally
		{
			if (playlist != null)
				playlist.close();
		}
		
		throw new IllegalArgumentException("download ticket not found");
	}
	
	// The file:// uri of a finished download, or null; getUriForDownloadedFile gives a content://
	// uri since Android 7, whose path names no file
	final Uri getDownloadedFileUri(long ticket)
	{
		Cursor c = _downloadManager.query(new DownloadManager.Query().setFilterById(ticket));
		try
		{
			if (c != null && c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)))
				return Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			return null;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Settles a song whose request the DownloadManager no longer has, using the progress last
	 * stored by the poller.
	 */
	final void handleDlRequestNotFound(long ticket)
	{
		DownloadItem item;
		
		// Locate request by ticket
		synchronized (_dlDb)
		{
			item = _dlDb.getDownloadItem(ticket);
		}
		// Trace: stored progress 0.99 gives status -1 and progress 0, while 1.0 goes through
		// downloadSongSuccess, which then finds no local uri and only marks the item successful.
		if (item != null)
		{
			// If less than 100% progress and the download doesn't exist in the download manager now,
			// we assume it aborted.
			if (item.progress < 1.0f)
				finalizeSongDownloadItem(item, -1, 0.0f);
			// ...otherwise, assume the download was complete
			else
				downloadSongSuccess(item);
		}
		else
		{
			// With no row nothing gets finalized, so the queue loop is woken here or it would keep
			// waiting on _dlDb.
			synchronized (_dlDb)
			{
				_dlDb.notifyAll();
			}
			_lbm.sendBroadcast(
				new Intent(UPDATE)
					.addCategory(EVENT_DOWNLOAD_SERVICE)
			);
		}
	}
	
	/**
	 * Builds a folder under the public Music directory from preferences and item fields, creates
	 * it, and enqueues item.target, optionally as mp3. Returns true only when a request was
	 * enqueued. A bad depth setting, a folder or request error (broadcast as FAILURE) or a pending
	 * stop all return false, and processItems does not fail the item in the stop case.
	 */
	@SuppressLint("DefaultLocale")
	final boolean startDownload(DownloadItem item)
	{
		// Build download path, starting with the user's configured value
		String target = "";
		// Blank directory segments are skipped and / ? % * : | " < > are stripped from the rest,
		// e.g. "Downloads//My:Songs/" becomes "/Downloads/MySongs".
		for (String dir : _appPrefs.getString("downloadDirectory", "").split("/"))
			if (!dir.trim().isEmpty())
				target += '/' + dir.replaceAll("[/\\?%*:|\"<>]", "");
		
		String downloadStructure = _appPrefs.getString("downloadFolderStructure", "none");
		
		// Build folder structure based on user settings
		if ("album".equals(downloadStructure))
		{
			target += '/' + pathSegment(item.album);
		}
		else if ("artist_album".equals(downloadStructure))
		{
			target += '/' + pathSegment(item.artist) + '/' + pathSegment(item.album);
		}
		else if ("source".equals(downloadStructure))
		{
			// Empty, "." and ".." parts are dropped, then the first downloadFolderDepth remaining
			// ones, e.g. "/music/Rock/Band" with depth 1 gives "/Rock/Band"; if nothing is left,
			// "/" is used.
			String[] curr = item.targetDir.split("/");
			// split drops trailing empty strings, so only a targetDir made of slashes alone, such
			// as "/", yields zero parts and is appended unchanged.
			if (curr.length > 0)
			{
				try
				{
					StringBuilder dstDir = new StringBuilder();
					int depth = Integer.parseInt(_appPrefs.getString("downloadFolderDepth", "0"), 10);
					for (int i = 0; i < curr.length; i++)
					{
						if (!curr[i].isEmpty() && !".".equals(curr[i]) && !"..".equals(curr[i]))
						{
							if (depth > 0)
							{
								--depth;
							}
							else
							{
								dstDir.append('/');
								dstDir.append(curr[i]);
							}
						}
					}
					if (dstDir.length() == 0)
						dstDir.append('/');
					target += dstDir.toString();
				}
				catch (Exception e)
				{
					Log.e(TAG, "", e);
					// A non-numeric depth setting aborts this item without a FAILURE broadcast,
					// and processItems then marks it failed.
					return false;
				}
			}
			else
			{
				target += item.targetDir;
			}
		}
		
		// Build target filename
		String internalName;
		// musicPath mirrors the relative path given to setDestinationInExternalPublicDir below, so
		// mkdirs creates the folder the DownloadManager writes into.
		String musicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
		internalName = pathSegment(item.filename);
		
		if (!target.isEmpty())
			if (target.charAt(0) == '/')
				musicPath += target;
			else
				musicPath += '/' + target;
		
		try
		{
			File musicDir = new File(musicPath);
			// mkdirs returns false for an existing folder, so existence is checked too; real
			// failure is broadcast from the catch as download_init_error.
			if (!(musicDir.mkdirs() || musicDir.exists()))
				throw new FileNotFoundException("Cannot create download folder");
			
		    Uri uri;
		    StringBuffer sb = new StringBuffer(item.target);
		    // Transcoding appends ".mp3?quality=" and the quality setting to item.target, plus
		    // "&bitrate=" when that setting is positive. It also sets the transcode and
		    // downloadArt flags that downloadSongSuccess checks later.
		    if (_appPrefs.getBoolean("downloadTranscode", false))
		    {
		    	item.transcode = true;
		    	item.downloadArt = _appPrefs.getBoolean("downloadAlbumArt", true);
		    	sb.append(".mp3?quality=").append(_appPrefs.getInt("downloadQuality", 0));
		    	// E.g. "track.flac" becomes "track.mp3" and "track" becomes "track.mp3"; names
		    	// already ending in .mp3 in any case are kept.
		    	if (!internalName.toLowerCase().endsWith(".mp3"))
		    	{
		    		// Replace the extension, or append one if there is none
		    		int dot = internalName.lastIndexOf('.');
		    		internalName = (dot >= 0 ? internalName.substring(0, dot) : internalName) + ".mp3";
		    	}
		    	if (_appPrefs.getInt("downloadBitrate", 0) > 0)
		    		sb.append("&bitrate=").append(_appPrefs.getInt("downloadBitrate", 0));
		    }
		    
		    uri = Uri.parse(sb.toString());
		    
		    // Create requesting downloader
		    DownloadManager.Request request;
		    request = new DownloadManager.Request(uri);
		    if (_appPrefs.getBoolean("downloadStatusBar", true))
		    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		    else
		    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		    if (item.auth != null && !item.auth.trim().isEmpty())
		    	request.addRequestHeader("Authorization", "Basic " + item.auth);
		    request.setVisibleInDownloadsUi(true);
		    request.setTitle(item.title);
		    // The path is relative to the public Music directory; with an empty target it is "/"
		    // followed by the file name.
		    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, target + '/' + internalName);
			
		    // And of course, enqueue a download
				// Check the _stop flag before we do this, if a stop was requested, don't enqueue
			if (!_stop)
			{
			    // The ticket is stored on the item and registered as a Song context before polling
			    // starts, so the first poll 100 ms later finds both.
			    item.ticket = _downloadManager.enqueue(request);
		    	_downloads.put(item.ticket, new DlContext(DlContextType.Song, null));
			    item.status = DownloadManager.STATUS_RUNNING;
			    _dlDb.updateItem(item);
			    
			    _sExec.schedule(new DownloadFileStatusUpdate(this, item.ticket), 100L, TimeUnit.MILLISECONDS);
					return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The exception text, or a generic one when it has none, is broadcast with errorType
			// download_init_error and no rowId.
			String message = e.getLocalizedMessage();
			if (message == null)
				message = "Unknown error when initiating download";
			// Broadcast UI message
			_lbm.sendBroadcast(
				new Intent(FAILURE)
					.addCategory(EVENT_DOWNLOAD_SERVICE)
					.putExtra("message", message)
					.putExtra("errorType", "download_init_error")
			);
		}

		return false;
	}
      
	/**
	 * Replaces / ? % * : | " < > and # with '_' and turns "." or ".." into "_" or "__", e.g.
	 * "AC/DC" becomes "AC_DC".
	 */
	private static String pathSegment(String name)
	{
		String segment = name.replaceAll("[/\\?%*:|\"<>#]", "_");
		if (".".equals(segment) || "..".equals(segment))
			segment = segment.replace('.', '_');
		return segment;
	}
      
	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
    public IBinder onBind(Intent intent) {
	    return null;
	}
	
    /**
     * Sets up the database helper, preferences, DownloadManager, local broadcaster and resolver
     * that the rest of the service relies on; Android runs this before onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        _dlDb = DownloadDatabaseHelper.getInstance(this);
        _appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        _downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
	    _lbm = LocalBroadcastManager.getInstance(this);
	    _resolver = getContentResolver();
    }
	
    /**
     * Callback from MediaScannerConnection, we just add the track to specified
     * playlist.
     */
	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		if (currentPlaylistUri != null && uri != null)
		{
			addToPlaylist(_resolver, currentPlaylistUri, ContentUris.parseId(uri));
		}
	}
	
	/**
	 * Requests are tested in order. stopAll sets _stop, clears _downloadTask and wakes the waiting
	 * loop. status answers RUNNING or STOPPED. Any other intent starts processItems if no loop
	 * runs. A null intent, as Android passes on restarting a sticky service, returns
	 * START_NOT_STICKY and starts nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int ret = Service.START_STICKY;
		
		if (intent != null)
		{
			// Received a 'stop all downloads' request?
			if (intent.getBooleanExtra("stopAll", false))
			{
				synchronized (_dlDb)
				{
					// Set under _dlDb so the notifyAll wakes the loop, which then sees _stop and
					// exits.
					_stop = true;
					_downloadTask = null;
					_dlDb.notifyAll();
				}
			}
			// Received a status request?
			else if (intent.getBooleanExtra("status", false))
			{
				if (_downloadTask != null)
				{
					_lbm.sendBroadcast(
						new Intent(RUNNING)
							.addCategory(EVENT_DOWNLOAD_SERVICE)
					);
				}
				else
				{
					_lbm.sendBroadcast(
						new Intent(STOPPED)
							.addCategory(EVENT_DOWNLOAD_SERVICE)
					);
				}
			}
			// Received a 'start queue' request?
			else if (_downloadTask == null)
			{
				synchronized (_dlDb)
				{
					// Reset before submitting so an earlier stopAll does not end the new run at
					// once.
					_stop = false;
					_downloadTask = _cExec.submit(processItems);
				}
			}
		}
		else
		{
			ret = Service.START_NOT_STICKY;
		}
		
		return ret;
	}
}
