package app.file;

import java.io.File;

/**
 * Deletes a file, or a directory with all it holds.
 */
public class FileRemover {
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
