/*
 * Holds a shortcut's type, its list of page records, and its graph of nodes, and offers lookups
 * across them. Static helpers scan a list from the start for the first node with a given index or
 * number, or the first record with a given id. The instance queries first build a map from record
 * id to record, then join each graph node's dataId against that map. createShortcut hands the type
 * and both lists to a new Shortcut through its setters.
 */
package pcg.talkbackplus.shortcut;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.velsatro.ReflectModel;

import util.ListUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutPageRecord;

@ReflectModel
public class MixShortcutConfig {
    public final String TAG = "MixShortcutConfig";

    @Expose
    private int type;
    @Expose
    private List<ShortcutPageRecord> pageRecordList;
    @Expose
    private List<GNode> graph;

    /**
     * With duplicate indexes the earliest node wins. A null list and a missing index both give
     * null, so callers cannot tell the two cases apart.
     */
    public static GNode getGNodeByGraphIndex(List<GNode> graph, int index) {
        if (graph == null) {
            return null;
        }
        for (GNode g : graph) {
            if (g.getIndex() == index) {
                return g;
            }
        }
        return null;
    }

    public static GNode getGNodeByGraphNumber(List<GNode> graph, int number) {
        if (graph == null) {
            return null;
        }
        for (GNode g : graph) {
            if (g.getNumber() == number) {
                return g;
            }
        }
        return null;
    }

    public static ShortcutPageRecord getShortcutPageRecordById(List<ShortcutPageRecord> l, long id) {
        if (l == null) return null;
        for (ShortcutPageRecord p : l) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * The config's own list objects are passed to the setters, not new lists built here.
     */
    public Shortcut createShortcut() {
        Shortcut shortcut = new Shortcut();
        shortcut.setType(getType());
        shortcut.setGraph(getGraph());
        shortcut.setRecordList(getPageRecordList());
        return shortcut;
    }

    public List<GNode> getGraph() {
        return graph;
    }

    public List<String> getOpenAppPackageNames() {
        try {
            // If two records share an id, the later one replaces the earlier one in the map.
            ArrayMap<Long, String> pageApp = new ArrayMap<>();
            if (getPageRecordList() != null) {
                for (ShortcutPageRecord r : getPageRecordList()) {
                    pageApp.put(r.getId(), r.getPackageName());
                }
            }

            // Only nodes with action 9 (open app) contribute a package name
            return getGraph() == null ? ListUtils.emptyList() : getGraph().stream().map(g -> {
                // An open-app node whose dataId matches no record still maps to null here. The
                // filter below then drops it along with every other node.
                if (g.getAction() == ShortcutPageRecord.ACTION_OPEN_APP) {
                    return pageApp.getOrDefault(g.getDataId(), null);
                }
                return null;
            }).filter(g -> !TextUtils.isEmpty(g)).collect(Collectors.toList());
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public List<ShortcutPageRecord> getPageRecordList() {
        return pageRecordList;
    }

    /**
     * Each graph node whose dataId is the id of some record is paired with that record, in graph
     * order. A node left at the default dataId of -1 is dropped unless some record really has id
     * -1.
     */
    public List<Pair<ShortcutPageRecord, GNode>> getPageRecordPairList() {
        Map<Long, ShortcutPageRecord> map = new ArrayMap<>();
        if (pageRecordList != null) {
            for (ShortcutPageRecord r : pageRecordList) {
                map.put(r.getId(), r);
            }
        }

        if (graph != null) {
            return graph.stream().map(g -> {
                if (map.containsKey(g.getDataId())) {
                    return new Pair<>(map.get(g.getDataId()), g);
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
        }

        // A null graph gives an empty list even when page records exist, because the pairs are
        // driven only by nodes.
        return ListUtils.emptyList();
    }

    public int getType() {
        return type;
    }

    public void setGraph(List<GNode> graph) {
        this.graph = graph;
    }

    public void setPageRecordList(List<ShortcutPageRecord> pageRecordList) {
        this.pageRecordList = pageRecordList;
    }

    public void setType(int type) {
        this.type = type;
    }
}
