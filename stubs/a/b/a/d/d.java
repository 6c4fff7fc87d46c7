// Stand-in for the ID3 tag library's tag set read from a file, under the name the code calls; no
// package registry serves that library. It keeps the mp3agic file that z read.
package a.b.a.d;

import com.mpatric.mp3agic.Mp3File;

public class d {
    public final Mp3File mp3;
    private final c simplified;

    public d(Mp3File mp3, c simplified) {
        this.mp3 = mp3;
        this.simplified = simplified;
    }

    public c a() {
        return simplified;
    }
}
