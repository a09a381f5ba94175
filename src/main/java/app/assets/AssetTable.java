package app.assets;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import dictionary.WordTable;

/**
 * The type Asset table.
 */
public abstract class AssetTable extends WordTable {
    /**
     * The App context.
     */
    public final Context appContext;
    /**
     * The Entries.
     */
    public final Map<String, String[]> entries;

    /**
     * Instantiates a new Asset table.
     *
     * @param context the context
     */
    public AssetTable(Context context) {
        // Holding the application context keeps the table from pinning an activity that built it.
        this.appContext = context.getApplicationContext();
        this.entries = new HashMap<>();
        // Runs during construction, so a subclass's getFileName must not depend on its own fields,
        // which are still unset here.
        load();
    }

    @Override
    public Map<String, String[]> getEntries() {
        return entries;
    }

    /**
     * Gets file name.
     *
     * @return the file name
     */
    public abstract String getFileName();

    /**
     * Loads the asset file; each line holds two whitespace-separated columns,
     * the second is the key and the first is split at apostrophes.
     */
    public final void load() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(getFileName())));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] arr = line.split("\\s+");
                // Lines that don't split into exactly two columns are skipped silently; a repeated
                // key keeps the last line's value.
                if (arr != null && arr.length == 2) {
                    String[] keys = arr[0].split("'");
                    entries.put(arr[1], keys);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves the table empty or partly filled rather than
            // failing construction.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
