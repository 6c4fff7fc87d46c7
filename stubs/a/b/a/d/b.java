// Stand-in for the ID3 tag library's picture (image data, MIME type, description, picture type),
// under the name the code calls; no package registry serves that library. z writes it with mp3agic.
package a.b.a.d;

public class b {
    public final byte[] data;
    public final String mimeType;
    public final String description;
    public final int pictureType;

    public b(byte[] data, String mimeType, String description, int pictureType) {
        this.data = data;
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
    }
}
