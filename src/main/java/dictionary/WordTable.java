package dictionary;

import java.util.Map;

/**
 * A table of words: each key maps to its parts (app.assets.AssetTable fills one from an asset file).
 */
public abstract class WordTable {
    public abstract Map<String, String[]> getEntries();
}
