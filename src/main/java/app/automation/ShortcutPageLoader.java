/*
 * Builds page objects from FirstScreen rows that share a page name. loadByPageName lazily fetches
 * the static FirstScreenDao, creates one Gson for the whole batch, and hands each row to
 * fillFromEntity, which appends a new page to the supplied list. Each page receives either a
 * deserialized ShortcutPageRecord with its selector configuration loaded, or flattened before and
 * after element lists.
 */
package app.automation;

import android.content.Context;

import com.google.gson.Gson;
import com.velsatro.rpa.db.RpaDatabase;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;

import dao.FirstScreenDao;

import entity.FirstScreen;

import java.util.ArrayList;
import java.util.List;

public class ShortcutPageLoader {

    public long recordId;
    public String packageName;
    public long timestamp;
    public long duration;
    public int sourceType;
    public String title;
    public int kind;
    public ElementInfo rootElement;
    public List<ElementInfo> elementsBefore;
    public List<ElementInfo> elementsAfter;
    public ShortcutPageRecord pageRecord;

    public static FirstScreenDao dao;

    /**
     * Returns nothing; the result is the page appended to pages, so callers must pass a mutable
     * list, and rows land in the order they are visited.
     */
    public static void fillFromEntity(Gson gson, List<ShortcutPageLoader> pages, FirstScreen entity) {
        ShortcutPageLoader page = new ShortcutPageLoader();
        page.timestamp = entity.timestamp;
        page.packageName = entity.packageName;
        page.recordId = entity.id;
        page.sourceType = entity.sourceType;
        page.duration = entity.duration;
        page.kind = entity.kind;
        page.title = entity.title;
        boolean isSucc = false;
        // Kind flag 0x40 marks a serialized page record instead of element trees
        if ((page.kind & 0x40) > 0) {
            // Example: kind 0x40 or 0x41 has that bit set and takes this path, while 0x01 falls
            // through to the element-tree branch.
            page.pageRecord = gson.fromJson(entity.afterContent, ShortcutPageRecord.class);
            page.pageRecord.loadSelectorConf();
            isSucc = true;
        }
        // isSucc is set only by the branch above, so this runs exactly when the 0x40 bit is clear.
        if (!isSucc) {
            ElementInfo rootElement1 = ElementInfo.parseElement(entity.beforeContent);
            ElementInfo rootElement2 = ElementInfo.parseElement(entity.afterContent);
            if (rootElement1 != null) rootElement1.refreshParentAndLevel();
            if (rootElement2 != null) rootElement2.refreshParentAndLevel();
            page.elementsBefore = ElementInfo.flattenElementInfo(rootElement1, false);
            page.elementsAfter = ElementInfo.flattenElementInfo(rootElement2, false);
        }
        pages.add(page);
    }

    public static List<ShortcutPageLoader> loadByPageName(String pageName, Context context) {
        if (dao == null) {
            dao = RpaDatabase.getInstance(context).getFirstScreenDao();
        }
        List<ShortcutPageLoader> pages = new ArrayList<>();
        Gson gson = new Gson();
        dao.queryByPageName(pageName).forEach(entity -> {
            fillFromEntity(gson, pages, entity);
        });
        return pages;
    }
}
