// Stand-in for the ID3 tag library's reader/writer, under the name the code calls; no package
// registry serves that library. It hands the work on to mp3agic.
package a.b.a.e;

import a.b.a.d.b;
import a.b.a.d.c;
import a.b.a.d.d;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v24Frame;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

public class z {
    // Reads the file's tags: ID3v2 values win over ID3v1 ones; TLEN (ms) gives the duration.
    public d a(File file) throws Exception {
        Mp3File mp3 = new Mp3File(file);
        ID3v2 v2 = mp3.getId3v2Tag();
        c values = c.a();
        for (ID3v1 tag : new ID3v1[] { mp3.getId3v1Tag(), v2 }) {
            if (tag == null)
                continue;
            put(values, "title", tag.getTitle());
            put(values, "artist", tag.getArtist());
            put(values, "album", tag.getAlbum());
            put(values, "genre", tag == v2 || tag.getGenre() < ID3v1Genres.GENRES.length ? tag.getGenreDescription() : null);
        }
        ID3v2FrameSet tlen = v2 == null ? null : v2.getFrameSets().get("TLEN");
        if (tlen != null)
            values.put("duration_seconds", Math.round(Long.parseLong(new ID3v2TextFrameData(false,
                    tlen.getFrames().get(0).getData()).getText().toString().trim()) / 1000f));
        if (v2 != null && v2.getAlbumImage() != null)
            values.a(new b(v2.getAlbumImage(), v2.getAlbumImageMimeType(), "", 3));
        return new d(mp3, values);
    }

    // Sets the given values over the file's ID3v2 tag (a new one when it has none), keeping its
    // other frames, and writes the file back in place.
    public void a(File file, d set, c values) throws Exception {
        ID3v2 tag = set.mp3.hasId3v2Tag() ? set.mp3.getId3v2Tag() : new ID3v24Tag();
        if (values.f() != null) {
            byte[] ms = ("\0" + values.f().longValue() * 1000).getBytes("ISO-8859-1");
            ID3v2FrameSet tlen = new ID3v2FrameSet("TLEN");
            tlen.addFrame(tag instanceof ID3v24Tag ? new ID3v24Frame("TLEN", ms) : new ID3v2Frame("TLEN", ms));
            // mp3agic has no TLEN setter; clearFrameSet also drops the tag's cached size.
            tag.getFrameSets().put("TLEN", tlen);
            tag.clearFrameSet("TLEN");
            tag.getFrameSets().put("TLEN", tlen);
        }
        if (values.b() != null)
            tag.setTitle(values.b());
        if (values.c() != null)
            tag.setArtist(values.c());
        if (values.d() != null)
            tag.setAlbum(values.d());
        if (values.e() != null)
            tag.setGenreDescription(values.e());
        if (values.g() != null)
            for (Object o : values.g()) {
                b pic = (b) o;
                tag.setAlbumImage(pic.data, pic.mimeType, (byte) pic.pictureType, pic.description);
            }
        set.mp3.setId3v2Tag(tag);
        File tmp = new File(file.getPath() + ".tmp");
        set.mp3.save(tmp.getPath());
        if (!tmp.renameTo(file))
            throw new IOException("Cannot replace " + file);
    }

    private static void put(c values, String key, String value) {
        if (value != null && value.length() > 0)
            values.put(key, value);
    }
}
