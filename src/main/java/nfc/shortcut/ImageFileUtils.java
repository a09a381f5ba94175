package nfc.shortcut;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.util.BitmapUtils;

/**
 * Image files for uploads: a bitmap saved as WebP in the app's temp folder, a file read as Base64.
 */
public class ImageFileUtils {

    /** Saves the bitmap as WebP under the given name in the temp folder; null on failure. */
    public static File saveBitmapAsWebp(Bitmap bitmap, String name) {
        byte[] bytes = BitmapUtils.toWebpBytes(bitmap, 90);
        if (bytes == null) {
            return null;
        }
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /** The file's bytes as Base64 without line breaks, or null when it can't be read. */
    public static String encodeFileBase64(String path) {
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
