/*
 * Captures the List<MenuShortcutAlias> type so Gson can deserialize generic lists.
 */
package app.events;

import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.MenuShortcutAlias;

import java.util.List;

public class MenuShortcutAliasListToken
    extends TypeToken<List<MenuShortcutAlias>> {}
