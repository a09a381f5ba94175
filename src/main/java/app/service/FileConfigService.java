/*
 * Base for services that persist objects as Gson JSON files under a cfs folder, one file per
 * account uid and name stem. getConfigFile builds the path, and the read and write methods
 * serialize through the shared Gson.
 */
package app.service;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;

public abstract class FileConfigService {
    public final String tag = "FileConfigService";

    public Context context;
    public Gson gson;

    public FileConfigService(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
    }

    public File getConfigFile(String stem) {
        // The external files dir is used only when getFilesDir returns null; if that is null too,
        // the method returns null.
        File cfsDir = context.getFilesDir() == null ? context.getExternalFilesDir("cfs") : new File(context.getFilesDir(), "cfs");
        if (cfsDir == null) {
            return null;
        }
        if (!cfsDir.exists()) {
            cfsDir.mkdirs();
        }
        // For uid "42" and stem "gesture" the file is cfs/42_gesture.data.
        String filename = AccountManager.getUid() + "_" + stem + ".data";
        return new File(cfsDir, filename);
    }

    public Context getContext() {
        return context;
    }

    public <T> T readConfig(Class<T> clazz, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (FileReader reader = new FileReader(file)) {
            // A missing file and a parse error both return null, so callers cannot tell them
            // apart.
            return gson.fromJson(reader, clazz);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public <T> T readConfigByType(Type type, File configFile) {
        if (configFile == null || !configFile.exists()) {
            return null;
        }
        try (FileReader reader = new FileReader(configFile)) {
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public void writeConfig(Object obj, File file) {
        if (file == null) {
            return;
        }
        // FileWriter truncates any existing file before writing.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(obj, writer);
        } catch (Exception e) {
            // ignore
        }
    }
}
