// Stand-in for the ID3 tag library's simplified metadata (a map of tag values), under the name the
// code calls; no package registry serves that library. z fills and writes it with mp3agic.
package a.b.a.d;

import java.util.HashMap;
import java.util.Vector;

public class c extends HashMap {
    public static c a() {
        return new c();
    }

    public String b() {
        return (String) get("title");
    }

    public String c() {
        return (String) get("artist");
    }

    public String d() {
        return (String) get("album");
    }

    public String e() {
        return (String) get("genre");
    }

    public Number f() {
        return (Number) get("duration_seconds");
    }

    public Vector g() {
        return (Vector) get("pictures");
    }

    public void a(String title) {
        put("title", title);
    }

    public void b(String artist) {
        put("artist", artist);
    }

    public void c(String album) {
        put("album", album);
    }

    public void d(String genre) {
        put("genre", genre);
    }

    public void a(b picture) {
        if (g() == null)
            put("pictures", new Vector());
        g().add(picture);
    }
}
