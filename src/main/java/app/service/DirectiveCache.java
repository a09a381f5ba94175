/*
 * Keeps three lists of chat messages as JSON files in the app's cache directory, one file per kind
 * and per user. Each kind has a file getter, a last-modified getter and a load/save pair, and all
 * of them resolve their path through getDirectiveFile. Reads go through readJson and writes
 * through a shared Gson instance. Read and write failures are swallowed, so callers see a null
 * list or a silently skipped save.
 */
package app.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.model.ChatMessage;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.List;

public class DirectiveCache {
    public final String cacheTag = "DirectiveCacheService";

    public Context context;
    public Gson gson;

    /**
     * Keeps the application context rather than the caller's, so a cached instance does not hold
     * on to an Activity.
     */
    public DirectiveCache(Context _context) {
        context = _context.getApplicationContext();
        gson = new Gson();
    }

    /**
     * Prefers the external cache directory and falls back to the internal one; null only when
     * neither is available. For uid "42" and name "text" the file is "42_directive_text.data", so
     * each user gets separate files.
     */
    public File getDirectiveFile(String fileName) {
        File baseDir = context.getExternalCacheDir();
        if (baseDir == null) {
            baseDir = context.getCacheDir();
        }
        if (baseDir == null) {
            return null;
        }
        return new File(baseDir, AccountManager.getUid() + "_directive_" + fileName + ".data");
    }

    public File getPanelVoiceTipFile() {
        return getDirectiveFile("panel_voice_tip");
    }

    /**
     * Returns 0 both when no cache directory exists and when the file is missing, since
     * File.lastModified gives 0 for a missing file. The getter runs twice, and each call rebuilds
     * the path.
     */
    public long getPanelVoiceTipModified() {
        long modified = 0;
        try {
            if (getPanelVoiceTipFile() != null) {
                modified = getPanelVoiceTipFile().lastModified();
            }
        } catch (Exception ignored) {}
        return modified;
    }

    public List<ChatMessage> loadPanelVoiceTips() {
        File file = getPanelVoiceTipFile();
        return readJson(new TypeToken<List<ChatMessage>>(){}.getType(), file);
    }

    public File getTextFile() {
        return getDirectiveFile("text");
    }

    public long getTextModified() {
        long modified = 0;
        try {
            if (getTextFile() != null) {
                modified = getTextFile().lastModified();
            }
        } catch (Exception ignored) {}
        return modified;
    }

    public List<ChatMessage> loadTextDirectives() {
        File file = getTextFile();
        return readJson(new TypeToken<List<ChatMessage>>(){}.getType(), file);
    }

    public File getVoiceFile() {
        return getDirectiveFile("voice");
    }

    public long getVoiceModified() {
        long modified = 0;
        try {
            if (getVoiceFile() != null) {
                modified = getVoiceFile().lastModified();
            }
        } catch (Exception ignored) {}
        return modified;
    }

    public List<ChatMessage> loadVoiceDirectives() {
        File file = getVoiceFile();
        return readJson(new TypeToken<List<ChatMessage>>(){}.getType(), file);
    }

    /**
     * Returns null when the file is null or absent, and when reading or parsing fails. Callers
     * cannot tell an empty cache from a corrupt one.
     */
    public <T> T readJson(Type type, File file) {
        if (file != null && file.exists()) {
            try (Reader reader = new FileReader(file)){
                return gson.fromJson(reader, type);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * FileWriter truncates, so each save replaces the whole list. If no cache directory resolves,
     * the file is null, the constructor throws and the catch leaves the old data untouched.
     */
    public void savePanelVoiceTips(List<ChatMessage> model) {
        File file = getPanelVoiceTipFile();
        try (Writer writer = new FileWriter(file)){
            gson.toJson(model, writer);
        } catch (Exception ignored) {}
    }

    public void saveTextDirectives(List<ChatMessage> model) {
        File file = getTextFile();
        try (Writer writer = new FileWriter(file)){
            gson.toJson(model, writer);
        } catch (Exception ignored) {}
    }

    public void saveVoiceDirectives(List<ChatMessage> model) {
        File file = getVoiceFile();
        try (Writer writer = new FileWriter(file)){
            gson.toJson(model, writer);
        } catch (Exception ignored) {}
    }
}
