/*
 * Turns stored Popout rows for one package into in-memory page entries. loadByPageName lazily
 * fetches the shared static PopoutDao, queries every row for the package, keeps those whose
 * pageName equals the requested one, and converts each through fromEntity. Conversion copies the
 * scalar fields, then fills either pageRecord from JSON or the before and after element lists,
 * depending on kind.
 */
package app.automation;

import android.content.Context;

import com.google.gson.Gson;
import com.velsatro.rpa.db.RpaDatabase;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;

import dao.PopoutDao;

import entity.Popout;

import java.util.List;
import java.util.stream.Collectors;

public class ShortcutPageEntry {

    public long recordId;
    public String packageName;
    public long timestamp;
    public long duration;
    public int sourceType;
    public String title;
    public String pageName;
    public int orderIndex;
    public String remark;
    public int kind;
    public int version;
    public List<ElementInfo> elementsBefore;
    public List<ElementInfo> elementsAfter;
    public ShortcutPageRecord pageRecord;

    /**
     * Static and set on first load, so every later call reuses the DAO obtained from the first
     * Context passed in.
     */
    public static PopoutDao dao;

    public static ShortcutPageEntry fromEntity(Popout entity) {
        ShortcutPageEntry model = new ShortcutPageEntry();
        model.recordId = entity.id;
        model.pageName = entity.pageName;
        model.timestamp = entity.timestamp;
        model.orderIndex = entity.orderIndex;
        model.sourceType = entity.sourceType;
        model.duration = entity.duration;
        model.kind = entity.kind;
        model.title = entity.title;
        model.version = entity.version;
        model.packageName = entity.packageName;
        model.remark = entity.remark;
        // Kind 64 stores a serialized page record instead of element trees
        if (model.kind == 64) {
            model.pageRecord = new Gson().fromJson(entity.afterContent, ShortcutPageRecord.class);
        } else {
            // Both snapshots are parsed from their stored strings and get parent links and levels
            // rebuilt before flattening; a null parse result is still passed to
            // flattenElementInfo.
            ElementInfo rootElement1 = ElementInfo.parseElement(entity.beforeContent);
            ElementInfo rootElement2 = ElementInfo.parseElement(entity.afterContent);
            if (rootElement1 != null) rootElement1.refreshParentAndLevel();
            if (rootElement2 != null) rootElement2.refreshParentAndLevel();
            model.elementsBefore = ElementInfo.flattenElementInfo(rootElement1, false);
            model.elementsAfter = ElementInfo.flattenElementInfo(rootElement2, false);
        }
        return model;
    }

    public static List<ShortcutPageEntry> loadByPageName(Context context, String packageName, String pageName) {
        if (dao == null) {
            dao = RpaDatabase.getInstance(context).getPopoutDao();
        }
        return dao.queryByPackageName(packageName)
                .stream()
                .filter(screen -> matchesPageName(pageName, screen))
                .map(ShortcutPageEntry::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * A null stored name never matches, and a null pageName argument matches no row either, since
     * equals(null) is false.
     */
    public static boolean matchesPageName(String pageName, Popout screen) {
        return screen.pageName != null && screen.pageName.equals(pageName);
    }
}
