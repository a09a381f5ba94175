package scanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.util.BitmapUtils;

/**
 * What the picture pickers share: which picture a pick is for, the letter icon drawn from a name,
 * and the decoding of a stored picture.
 */
public class MyselfPicAddActivity {
    /** The pick becomes the icon. */
    public static final int MODE_ICON = 1;
    /** The pick becomes the content picture. */
    public static final int MODE_PIC = 2;

    /** Shows the letter icon of name (its first letter on a coloured circle); blank names clear it. */
    public static void loadIconInto(Context context, ImageView view, String name) {
        view.setImageBitmap(BitmapUtils.createLetterAvatar(context, name));
    }

    /** The stored picture at path, or null when it can't be read. */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
