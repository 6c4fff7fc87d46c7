/*
 * Stores the download queue in one SQLite table and hands out a single shared helper through
 * getInstance. Every query or update method takes a counted reference to the shared connection and
 * releases it in a finally block, so the connection closes only when the last holder lets go. A
 * caller that keeps a returned Cursor, as the caller of getDownloadList does, must therefore hold
 * its own open() for as long as it reads it. makeItem turns rows into DownloadItem objects. The
 * status, ticket and list_order columns carry the queue state: -1 means stopped, DownloadManager
 * status codes mark pending or finished rows, and list_order puts finished rows first.
 */
package com.garmerex.android.sqzctrl.download;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DownloadDatabaseHelper";
	
	private static final String DATABASE_NAME = "DownloadDatabase";  
	/**
	 * Any change of this number runs onUpgrade, which drops and recreates the table, so raising it
	 * erases every queued download.
	 */
	private static final int DATABASE_VERSION = 6;  
	
	private static final String TABLE_NAME = "downloads";  
	public static final String COLUMN_FILENAME = "filename";  
	public static final String COLUMN_TITLE= "title"; 
	public static final String COLUMN_ARTIST= "artist"; 
	public static final String COLUMN_ALBUM= "album"; 
	public static final String COLUMN_GENRE= "genre"; 
	public static final String COLUMN_DURATION= "duration"; 
	public static final String COLUMN_COVER_URL= "coverUrl"; 
	public static final String COLUMN_FILETYPE= "filetype";
	/**
	 * Not in COLUMNS, so makeItem never reads it. updateItem and updateItemStatus set it to 1 for
	 * a successful row and 0 otherwise, insertItem leaves the default of 0, and ORDER_BY sorts on
	 * it.
	 */
	public static final String COLUMN_ORDER= "list_order"; // order is reserved
	
	public static final String COLUMN_TARGET= "target"; 
	public static final String COLUMN_TARGETDIR= "targetDir"; 
	public static final String COLUMN_AUTH = "auth";
	
	public static final String COLUMN_TRANSCODE= "transcode"; 
	public static final String COLUMN_DOWNLOAD_ART= "downloadArt"; 
	
	public static final String COLUMN_PROGRESS= "progress"; 
	public static final String COLUMN_STATUS= "status";
	public static final String COLUMN_TICKET = "ticket";

	//store all the columns in an array
	static private final String[] COLUMNS = new String[] {
		BaseColumns._ID,
		COLUMN_FILENAME,
		COLUMN_TITLE,
		COLUMN_ARTIST,
		COLUMN_ALBUM,
		COLUMN_GENRE,
		COLUMN_DURATION,
		COLUMN_COVER_URL,
		COLUMN_FILETYPE,
		COLUMN_TARGET,
		COLUMN_TARGETDIR,
		COLUMN_AUTH,
		COLUMN_TRANSCODE,
		COLUMN_DOWNLOAD_ART,
		COLUMN_PROGRESS,
		COLUMN_STATUS,
		COLUMN_TICKET,
	};
	
	/**
	 * The UNIQUE ON CONFLICT IGNORE clause on target makes SQLite skip an insert whose target is
	 * already stored; this is how a second insertItem for the same target adds no row.
	 */
	private static final String DOWNLOAD_TABLE_CREATE =  
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_FILENAME + " TEXT, "
			+ COLUMN_TITLE + " TEXT, "
			+ COLUMN_ARTIST + " TEXT, "
			+ COLUMN_ALBUM + " TEXT, "
			+ COLUMN_GENRE + " TEXT, "
			+ COLUMN_DURATION + " REAL, "
			+ COLUMN_COVER_URL + " TEXT, "
			+ COLUMN_FILETYPE + " TEXT, "
			+ COLUMN_TARGET + " TEXT UNIQUE ON CONFLICT IGNORE, "
			+ COLUMN_TARGETDIR + " TEXT, "
			+ COLUMN_AUTH + " TEXT, "
			+ COLUMN_TRANSCODE + " INTEGER DEFAULT 0, "
			+ COLUMN_DOWNLOAD_ART + " INTEGER DEFAULT 0, "
			+ COLUMN_PROGRESS + " REAL, "
			+ COLUMN_STATUS + " INTEGER, "
			+ COLUMN_TICKET + " INTEGER, "
			+ COLUMN_ORDER + " INTEGER DEFAULT 0);";
	
	/**
	 * Counts the rows carrying one ticket; containsTicket reads that count from column 0 of the
	 * single result row.
	 */
	private static final String CONTAINS_TICKET = "SELECT count(*) FROM " + TABLE_NAME + " WHERE " + COLUMN_TICKET + " = ?";
	
	/**
	 * The one helper shared by every caller; created on the first getInstance call.
	 */
	private static DownloadDatabaseHelper sInstance = null;
	/**
	 * The single connection shared by all methods; null whenever no open() reference is
	 * outstanding.
	 */
	private SQLiteDatabase _db = null;
	/**
	 * Number of open() calls not yet matched by close(); the connection is closed when this drops
	 * to zero.
	 */
	private int _numDbOpen = 0;

	/**
	 * Builds the helper lazily from the first context passed in; contexts passed on later calls
	 * are ignored.
	 */
	public static DownloadDatabaseHelper getInstance(Context context) {		
		if (sInstance == null) {
			sInstance = new DownloadDatabaseHelper(context);
		}
		
		return sInstance;
	}
	
	/**
	 * Descending list_order puts successful rows (order 1) above all others (order 0); rows with
	 * equal order come back in whatever order SQLite picks.
	 */
	private static final String ORDER_BY = COLUMN_ORDER + " DESC";
	/**
	 * 1 is DownloadManager.STATUS_PENDING, the value startFirstItem writes into stopped rows.
	 */
	private static final String PENDING_ITEM = COLUMN_STATUS + " = 1";
	
	private DownloadDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);  
	}
 
	@Override  
	public void onCreate(SQLiteDatabase db) {  
		db.execSQL(DOWNLOAD_TABLE_CREATE);  
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
		// Discards every row instead of migrating them; the drop and the recreate run inside one
		// transaction.
		db.beginTransaction();
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(DOWNLOAD_TABLE_CREATE);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/*
	 * Make a DownloadItem from a Cursor.
	 */
	public static DownloadItem makeItem(Cursor cursor) {
		// The cursor must include every column read here; a missing one makes getColumnIndex
		// return -1 and the getter fail. The queries in this class pass COLUMNS, which lists them
		// all.
		String filename = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAME));
		String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
		String artist = cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST));
		String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM));
		String genre = cursor.getString(cursor.getColumnIndex(COLUMN_GENRE));
		float duration = cursor.getFloat(cursor.getColumnIndex(COLUMN_DURATION));
		String coverUrl = cursor.getString(cursor.getColumnIndex(COLUMN_COVER_URL));
		String fileType = cursor.getString(cursor.getColumnIndex(COLUMN_FILETYPE));
		String target = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET));
		String targetDir = cursor.getString(cursor.getColumnIndex(COLUMN_TARGETDIR));
		String auth = cursor.getString(cursor.getColumnIndex(COLUMN_AUTH));

		DownloadItem item = new DownloadItem(filename, title, artist, album, genre, duration, coverUrl, fileType, target, targetDir, auth);
		// Booleans are stored as 0 or 1 integers; any positive value reads back as true.
		item.transcode = (cursor.getInt(cursor.getColumnIndex(COLUMN_TRANSCODE))) > 0;
		item.downloadArt = (cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOAD_ART))) > 0;
		// rowId is the key that deleteItem, stopItem, updateItem and updateItemStatus match on.
		item.rowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		item.progress = cursor.getFloat(cursor.getColumnIndex(COLUMN_PROGRESS));
		item.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
		item.ticket = cursor.getLong(cursor.getColumnIndex(COLUMN_TICKET));
		
		return item;
	}
	
	/**
	 * Each call adds one reference that the caller must release with close(), which every public
	 * method here does in a finally block.
	 */
	private synchronized SQLiteDatabase openDatabase() {
		open();
		return _db;
	}
	
	public void clearFinishedItems() {
		SQLiteDatabase db = openDatabase();
		try {
			// Finished rows are matched by DownloadManager.STATUS_SUCCESSFUL, the status that
			// updateItem and updateItemStatus also use to give a row list_order 1.
			db.delete(TABLE_NAME, COLUMN_STATUS + " = ?", new String[] { String.valueOf(DownloadManager.STATUS_SUCCESSFUL) });
		} finally {
			this.close();
		}
	}
	
	public void clearItems() {
		SQLiteDatabase db = openDatabase();
		try {
			// A null selection deletes every row, finished or not.
			db.delete(TABLE_NAME, null, null);
		} finally {
			this.close();
		}
	}
	
	@Override
	public synchronized void close() {  
		if (_numDbOpen > 0) {
			_numDbOpen--;
		}
	    if (_numDbOpen == 0 && _db != null) {
	        _db.close();
	        _db = null;
	    }
	} 
	
	public boolean containsTicket(long ticket) {
		SQLiteDatabase db = openDatabase();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(CONTAINS_TICKET, new String[] { String.valueOf(ticket) });
			// count(*) always yields one row; the count itself is in the first column
			return (cursor.moveToFirst() && cursor.getLong(0) > 0);
		} finally {
			cursor.close();
			this.close();
		}
	}

	public void deleteItem(long rowId) {
		SQLiteDatabase db = openDatabase();
		try {
			db.delete(TABLE_NAME, BaseColumns._ID + " = ?", new String[] { String.valueOf(rowId) });
		} finally {
			this.close();
		}
	}
	
	/**
	 * Get a download item by download manager ticket
	 * @param ticket - The ticket from the download manager
	 * @return A DownloadItem or null if none exists
	 */
	public DownloadItem getDownloadItem(long ticket) {
		Cursor cursor = null;
		SQLiteDatabase db = openDatabase();
		
		try {
			// If several rows share the ticket, only the first one returned by SQLite is made into
			// an item.
			cursor = db.query(TABLE_NAME, COLUMNS, COLUMN_TICKET + " = ?", new String[] { String.valueOf(ticket) }, null, null, null);
			return (cursor.moveToFirst()) ? makeItem(cursor) : null;
		} finally {
			if (cursor != null) cursor.close();
			this.close();
		}
	}
	
	/**
	 * Get a download item. 
	 * @param rowId - The row id of the download item
	 * @return A DownloadItem or null if none exists
	 */
	public DownloadItem getDownloadItemByRowId(long rowId) {
		Cursor cursor = null;
		SQLiteDatabase db = openDatabase();
		
		try {
			// Matches the primary key, so at most one row can be found.
			cursor = db.query(TABLE_NAME, COLUMNS, BaseColumns._ID + " = ?", new String[] { String.valueOf(rowId) }, null, null, null);
			return (cursor.moveToFirst()) ? makeItem(cursor) : null;
		} finally {
			if (cursor != null) cursor.close();
			this.close();
		}
	}
	
	public Cursor getDownloadList() {
		SQLiteDatabase db = openDatabase();
		try {
			// The cursor is returned after this method's own close(), so it is readable only while
			// another open() reference keeps the connection alive; closing the cursor is left to
			// the caller.
			return db.query(TABLE_NAME, COLUMNS, null, null, null, null, ORDER_BY);
		} finally {
			this.close();
		}
	}
	
	public DownloadItem getPendingItem() {
		Cursor cursor = null;
		SQLiteDatabase db = openDatabase();
		try {
			// No ORDER BY is given, so which pending row the limit of "1" picks is up to SQLite.
			cursor = db.query(TABLE_NAME, COLUMNS, PENDING_ITEM, null, null, null, null, "1");
			return (cursor.moveToFirst()) ? makeItem(cursor) : null;
		} finally {
			if (cursor != null) cursor.close();
			this.close();
		}
	}
	
	public long[] getTickets() {
		SQLiteDatabase db = openDatabase();
		Cursor cursor = null;
		long[] tickets;
		try {
			// Stopped rows carry ticket -1 and are left out.
			cursor = db.query(TABLE_NAME, new String[] { COLUMN_TICKET }, COLUMN_TICKET + " > -1", null, null, null, null);
			// Sized from the row count, so the loop below fills it exactly; with no matching rows
			// it returns an empty array.
			tickets = new long[cursor.getCount()];
			
			int i = 0;
			if (cursor.moveToFirst()) {
				do {
					tickets[i++] = cursor.getLong(0);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
			this.close();
		}
			
		return tickets;
	}
	
	/**
	 * Add an item. If an item already exists with the same target, it is not added 
	 * @param toAdd
	 * @return true if the item was added
	 */
	public boolean insertItem(DownloadItem toAdd) {				
		final SQLiteDatabase db = openDatabase();
		try {
			return insertItem(db, toAdd);
		} finally {
			this.close();
		}
	}
	
	/**
	 * Writes every field except list_order, which takes its column default of 0, and stores the
	 * new row id back on toAdd.
	 */
	private static boolean insertItem(SQLiteDatabase db, DownloadItem toAdd) {
		// The 6 is only a starting capacity; the map grows to hold the 14 values put below.
		final ContentValues values = new ContentValues(6);
		
		values.put(COLUMN_FILENAME, toAdd.filename);
		values.put(COLUMN_TITLE, toAdd.title);
		values.put(COLUMN_ARTIST, toAdd.artist);
		values.put(COLUMN_ALBUM, toAdd.album);
		values.put(COLUMN_GENRE, toAdd.genre);
		values.put(COLUMN_DURATION, toAdd.duration);
		values.put(COLUMN_COVER_URL, toAdd.coverUrl);
		values.put(COLUMN_FILETYPE, toAdd.fileType);
		values.put(COLUMN_TARGET, toAdd.target);
		values.put(COLUMN_TARGETDIR, toAdd.targetDir);
		values.put(COLUMN_AUTH, toAdd.auth);
		
		values.put(COLUMN_TRANSCODE, toAdd.transcode ? 1 : 0);
		values.put(COLUMN_DOWNLOAD_ART, toAdd.downloadArt ? 1 : 0);
		
		values.put(COLUMN_PROGRESS, toAdd.progress);
		values.put(COLUMN_STATUS, toAdd.status);
		values.put(COLUMN_TICKET, toAdd.ticket);
		
		// SQLiteDatabase.insert returns -1 when the row could not be written, which makes this
		// method return false.
		toAdd.rowId = db.insert(TABLE_NAME, null, values);
		return (toAdd.rowId == -1) ? false : true;
	}
	
	public synchronized void open() {  
		// The count is raised before the null check, so every open needs exactly one matching
		// close even when the connection already exists.
		_numDbOpen++;

		if (_db == null) {
			_db = this.getWritableDatabase();
		}
	}
	
	public int startFirstItem() {
		// Marks every stopped row (status below 0) as pending, not just one, and returns how many
		// rows changed; those rows then match the PENDING_ITEM filter of getPendingItem.
		ContentValues values = new ContentValues(1);
		
		values.put(COLUMN_STATUS, DownloadManager.STATUS_PENDING);
		
		SQLiteDatabase db = openDatabase();
		try {
			return db.update(TABLE_NAME, values, COLUMN_STATUS + " < 0", null);
		} finally {
			this.close();
		}
	}
	
	public void stopAll() {
		// Resets every unfinished row to the stopped state: no progress, status -1, no ticket,
		// order 0. Successful rows keep their state and their place at the top of the list.
		ContentValues values = new ContentValues(3);

		values.put(COLUMN_PROGRESS, 0);
		values.put(COLUMN_STATUS, -1); // stopped
		values.put(COLUMN_TICKET, -1);
		values.put(COLUMN_ORDER, 0);
	
		SQLiteDatabase db = openDatabase();
		try {
			db.update(TABLE_NAME, values, COLUMN_STATUS + " != " + DownloadManager.STATUS_SUCCESSFUL, null);
		} finally {
			this.close();
		}
	}
	
	public void stopItem(long rowid) {
		// Applies the same stopped-state reset as stopAll, but to the one row with this id,
		// whatever its status.
		ContentValues values = new ContentValues(3);

		values.put(COLUMN_PROGRESS, 0);
		values.put(COLUMN_STATUS, -1); // stopped
		values.put(COLUMN_TICKET, -1);
		values.put(COLUMN_ORDER, 0);
			
		SQLiteDatabase db = openDatabase();
		try {
			db.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { String.valueOf(rowid) });
		} finally {
			this.close();
		}
	}
	
	/**
	 * updates a DownloadItem
	 * @param toUpdate
	 */
	public void updateItem(DownloadItem toUpdate) {
		// Overwrites every stored field of the row whose id is toUpdate.rowId and derives
		// list_order from the status.
		final ContentValues values = new ContentValues(6);
		
		values.put(COLUMN_FILENAME, toUpdate.filename);
		values.put(COLUMN_TITLE, toUpdate.title);
		values.put(COLUMN_ARTIST, toUpdate.artist);
		values.put(COLUMN_ALBUM, toUpdate.album);
		values.put(COLUMN_GENRE, toUpdate.genre);
		values.put(COLUMN_DURATION, toUpdate.duration);
		values.put(COLUMN_COVER_URL, toUpdate.coverUrl);
		values.put(COLUMN_FILETYPE, toUpdate.fileType);
		values.put(COLUMN_TARGET, toUpdate.target);
		values.put(COLUMN_TARGETDIR, toUpdate.targetDir);
		values.put(COLUMN_AUTH, toUpdate.auth);
		
		values.put(COLUMN_TRANSCODE, toUpdate.transcode ? 1 : 0);
		values.put(COLUMN_DOWNLOAD_ART, toUpdate.downloadArt ? 1 : 0);
		
		values.put(COLUMN_PROGRESS, toUpdate.progress);
		values.put(COLUMN_STATUS, toUpdate.status);
		values.put(COLUMN_TICKET, toUpdate.ticket);
		// Example: status 8, DownloadManager.STATUS_SUCCESSFUL, gives order 1 and moves the row to
		// the top of getDownloadList; any other status, such as -1 for stopped, gives 0.
		if (toUpdate.status == DownloadManager.STATUS_SUCCESSFUL) {
			values.put(COLUMN_ORDER, 1);
		} else {
			values.put(COLUMN_ORDER, 0);
		}
	
		SQLiteDatabase db = openDatabase();
		try {
			db.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { String.valueOf(toUpdate.rowId) });
		} finally {
			this.close();
		}
	}
	
	/**
	 * Update the status of an item
	 * @param downloadId
	 * @param status
	 */
	public void updateItemStatus(long downloadId, int status) {
		// downloadId is matched against the row id, not the DownloadManager ticket; list_order is
		// derived from the status the same way as in updateItem.
		final ContentValues values = new ContentValues(1);
		values.put(COLUMN_STATUS, status);
		
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			values.put(COLUMN_ORDER, 1);
		} else {
			values.put(COLUMN_ORDER, 0);
		}
		
		SQLiteDatabase db = openDatabase();
		try {
			db.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { String.valueOf(downloadId) });
		} finally {
			this.close();
		}
	}
}
