/*
 * Wraps one picked media source (a file, a content URI or a bitmap) with a type code saying which.
 * The matching constructors set the code to 1, 2 or 3.
 */
package app.form3;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class MediaItem {
    public File file;
    public Bitmap bitmap;
    public Uri uri;
    public int type;
    public boolean selected;
    public String name;

    public MediaItem(File file){
        type = 1;
        this.file = file;
    }

    public MediaItem(Uri uri){
        type = 2;
        this.uri = uri;
    }

    public MediaItem(Bitmap bitmap){
        type = 3;
        this.bitmap = bitmap;
    }

    /**
     * Sets only the type code; file, uri and bitmap all stay null, so such an item carries no
     * source.
     */
    public MediaItem(int type){
        this.type = type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public File getFile() {
        return file;
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }
}
