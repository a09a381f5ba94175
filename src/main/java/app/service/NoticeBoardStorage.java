/*
 * Writes a list of notice-board items as UTF-8 Gson JSON to a single cache file.
 */
package app.service;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class NoticeBoardStorage {
    public Context context;

    public NoticeBoardStorage(Context context) {
        // Kept as given, not converted to the application context.
        this.context = context;
    }

    public final File getNoticeBoardFile() {
        // The external files dir is preferred; internal storage is the fallback when external
        // storage is unavailable.
        File cacheDir = context.getExternalFilesDir("cache");
        if (cacheDir == null) {
            cacheDir = new File(context.getFilesDir(), "cache");
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, "notice_board_info.data");
    }

    public void saveNoticeBoard(List<Object> items) {
        // Locks on the class so saves from different instances never write the file concurrently.
        synchronized (NoticeBoardStorage.class) {
            File file = getNoticeBoardFile();
            try (FileOutputStream fos = new FileOutputStream(file);
                 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                Gson gson = new Gson();
                gson.toJson(items, writer);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
