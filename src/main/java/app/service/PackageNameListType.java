/*
 * A Gson type token for a JSON array of strings, holding the catalog that created it.
 */
package app.service;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PackageNameListType extends TypeToken<List<String>> {
    private final ShortcutCatalog outer;

    public PackageNameListType(ShortcutCatalog catalog) {
        super();
        this.outer = catalog;
    }
}
