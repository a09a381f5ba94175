package common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs files (folders with what they hold) into one zip file. */
public final class ZipUtils {

    private ZipUtils() {
    }

    /** True once dest holds all the files; false (and no dest) when writing fails. */
    public static boolean zip(List<File> files, File dest) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
            for (File f : files) {
                add(out, f, f.getName());
            }
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children) {
                add(out, child, name + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
