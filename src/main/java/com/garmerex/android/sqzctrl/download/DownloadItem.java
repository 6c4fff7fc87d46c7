/*
 * Holds one queued download. The song metadata and target paths are fixed at construction, while
 * transcode, downloadArt, progress, status, ticket and rowId are filled in later, by
 * DownloadDatabaseHelper when reading or inserting rows and by the code that drives downloads.
 */
package com.garmerex.android.sqzctrl.download;

public class DownloadItem {
	public final String filename;
	public final String title;
	public final String artist;
	public final String album;
	public final float duration;
	public final String coverUrl;
	public final String genre;
	public final String fileType;
	
	public final String target;
	public final String targetDir;
	public final String auth;
	
	public boolean transcode = false;
	public boolean downloadArt = false;
	
	public float progress = 0;
	/**
	 * -1 is the stopped state that DownloadDatabaseHelper writes and that startFirstItem's status
	 * below 0 filter finds.
	 */
	public int status = -1;
	public long ticket = -1;
	public long rowId;
	
	public DownloadItem(final String filename, final String title, String artist, String album, 
			String genre, float duration, final String coverUrl, final String fileType, 
			final String target, final String targetDir, final String auth) {
		
		this.filename = filename;
		this.title = title;
		
		// A null artist or album is replaced by placeholder text, and that text is what insertItem
		// stores.
		if (artist == null) this.artist = "No Artist";
		else this.artist = artist;
		if (album == null) this.album = "No Album";
		else this.album = album;
		this.duration = duration;
		this.coverUrl = coverUrl;
		this.genre = genre;
		this.fileType = fileType;
		
		this.target = target;
		this.targetDir = targetDir;
		this.auth = auth;
	}
}
