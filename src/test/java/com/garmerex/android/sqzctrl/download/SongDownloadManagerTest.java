package com.garmerex.android.sqzctrl.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;
import android.os.Environment;
import android.util.Pair;

import com.garmerex.android.sqzctrl.ContentFragment.ListTypes;
import com.garmerex.android.sqzctrl.PlaylistManager;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SongDownloadManagerTest extends DownloadTestBase {
	static final String AUTH = "Basic dXNlcjpzZWNyZXQ="; // user:secret

	@Test
	public void songsAreFetchedWithTheirOwnTags() throws Exception {
		prefs.edit().putBoolean("downloadAutoStart", true).putString("downloadDirectory", "Sqz")
				.putString("downloadFolderStructure", "artist_album").apply();
		click(ListTypes.TRACK, 1);
		runDownloadService();
		ShadowRequest request = awaitRequest(1);
		request.setStatus(DownloadManager.STATUS_RUNNING); // what the system reports while fetching
		assertEquals("http://127.0.0.1:" + server.getPort() + "/music/1/download", request.getUri().toString());
		assertEquals(Arrays.asList(Pair.create("Authorization", AUTH)), request.getRequestHeaders());
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		assertEquals(new File(music, "Sqz/The Quiet Harbour Trio/Night Tide/track1.mp3"),
				new File(request.getDestination().getPath()));
		awaitRows(Arrays.asList("Low Water:" + DownloadManager.STATUS_RUNNING));
		// A second track queued meanwhile is fetched next; each file has its own track's tags.
		click(ListTypes.TRACK, 4);
		runDownloadService();
		complete(request);
		ShadowRequest next = awaitRequest(2);
		complete(next);
		awaitRows(Arrays.asList("Birch Road:" + DownloadManager.STATUS_SUCCESSFUL, "Low Water:" + DownloadManager.STATUS_SUCCESSFUL));
		assertEquals(Arrays.asList("Low Water", "The Quiet Harbour Trio", "Night Tide", "1", "2004", "Jazz"),
				tags(new File(request.getDestination().getPath())));
		assertEquals(Arrays.asList("Birch Road", "Mara Lindqvist", "Lantern Songs", "1", "2011", "Folk"),
				tags(new File(next.getDestination().getPath())));
	}

	@Test
	public void transcodedSongIsDoneAndTagged() throws Exception {
		prefs.edit().putBoolean("downloadAutoStart", true).putBoolean("downloadTranscode", true)
				.putInt("downloadQuality", 1).putInt("downloadBitrate", 192).apply();
		click(ListTypes.TRACK, 3);
		runDownloadService();
		ShadowRequest song = awaitRequest(1);
		assertEquals("http://127.0.0.1:" + server.getPort() + "/music/3/download.mp3?quality=1&bitrate=192",
				song.getUri().toString());
		complete(song);
		awaitRows(Arrays.asList("Slow Current:" + DownloadManager.STATUS_SUCCESSFUL));
		// The cover comes from the server next, and goes into the file's tag.
		ShadowRequest cover = awaitRequest(2);
		assertEquals("http://127.0.0.1:" + server.getPort() + "/music/3/cover.jpg", cover.getUri().toString());
		complete(cover);
		final File file = new File(song.getDestination().getPath());
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new Mp3File(file).getId3v2Tag().getAlbumImage() != null;
			}
		});
		// The served file is bare: title, artist, album, genre, length (ms) and cover are the server's.
		assertEquals(Arrays.asList("Slow Current", "The Quiet Harbour Trio", "Night Tide", null, null, "Jazz"), tags(file));
		ID3v2 tag = new Mp3File(file).getId3v2Tag();
		assertEquals("306000", new ID3v2TextFrameData(false, tag.getFrameSets().get("TLEN").getFrames().get(0).getData())
				.getText().toString());
		byte[] jpg = readAll(SongDownloadManagerTest.class.getResourceAsStream("/standin/cover.jpg"));
		assertArrayEquals(jpg, tag.getAlbumImage());
	}

	@Test
	public void songThatCannotBePlacedFailsAndTheQueueEnds() throws Exception {
		// "Server folder levels to skip" left empty: the song's folder cannot be worked out.
		prefs.edit().putBoolean("downloadAutoStart", true).putString("downloadFolderStructure", "source")
				.putString("downloadFolderDepth", "").apply();
		click(ListTypes.TRACK, 1);
		runDownloadService();
		// The service logs the error (the rows are not read yet: a worker retrying the song holds them).
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("DownloadService").isEmpty();
			}
		});
		// The user fills the setting in afterwards: the song has failed, and nothing fetches it.
		prefs.edit().putString("downloadFolderDepth", "0").apply();
		awaitRows(Arrays.asList("Low Water:" + DownloadManager.STATUS_FAILED));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadService._downloadTask == null;
			}
		});
		assertEquals(0, downloadManager().getRequestCount());
	}

	@Test
	public void albumArtistAndPlaylistQueueTheirTracks() throws Exception {
		// Each batch is written, then the views are told to update.
		click(ListTypes.PLAYLIST, 101);
		awaitEvent(SongDownloadManager.STATUS);
		assertEquals(Arrays.asList("Harbour Lights:-1", "Lantern Song:-1", "Pier at Midnight:-1"), rows());
		click(ListTypes.ALBUM, 2);
		awaitEvent(SongDownloadManager.STATUS);
		assertEquals(Arrays.asList("Birch Road:-1", "Harbour Lights:-1", "Lantern Song:-1", "Pier at Midnight:-1",
				"Winter Ferry:-1"), rows());
		click(ListTypes.ARTIST, 1);
		awaitEvent(SongDownloadManager.STATUS);
		assertEquals(Arrays.asList("Birch Road:-1", "Harbour Lights:-1", "Lantern Song:-1", "Low Water:-1",
				"Opening Set:-1", "Pier at Midnight:-1", "Slow Current:-1", "Winter Ferry:-1"), rows());
	}

	@Test
	public void currentPlaylistQueuesItsTracks() throws Exception {
		PlaylistManager.addAlbum("2");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return PlaylistManager.getCount() == 3;
			}
		});
		// What the playlist header's download button does for 20 tracks or fewer.
		SongDownloadManager.addCurrentPlaylist();
		awaitEvent(SongDownloadManager.STATUS);
		assertEquals(Arrays.asList("Birch Road:-1", "Lantern Song:-1", "Winter Ferry:-1"), rows());
	}

	/** A finished file's title, artist, album, track number, year and genre. */
	static List<String> tags(File file) throws Exception {
		ID3v2 tag = new Mp3File(file).getId3v2Tag();
		return Arrays.asList(tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getTrack(), tag.getYear(),
				tag.getGenreDescription());
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
