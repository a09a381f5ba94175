/*
 * Joins a graph of GNode steps with the page records they point to, and builds a Shortcut from its
 * three serialized fields. A node refers to its record through dataId, which is matched against
 * ShortcutPageRecord ids. The pairing methods rebuild the id map on each call, so they always use
 * the lists as they stand at call time.
 */
package com.velsatro.rpa.model;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.google.gson.annotations.Expose;

import util.ListUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class MixShortcutConfig {
    final String TAG = "MixShortcutConfig";

    /**
     * Linear scan that returns the first match. A null list or no match gives null, which callers
     * have to check.
     */
    public static ShortcutPageRecord getShortcutPageRecordById(List<ShortcutPageRecord> pageRecordList, long id) {
        if (pageRecordList == null)
            return null;
        for (ShortcutPageRecord r : pageRecordList) {
            if (r.getId() == id) {
                return r;
            }
        }

        return null;
    }

    /**
     * Matches on number, not index; the first node with that number wins.
     */
    public static GNode getGNodeByGraphNumber(List<GNode> graph, int number) {
        if (graph == null)
            return null;

        for (GNode r : graph) {
            if (r.getNumber() == number) {
                return r;
            }
        }

        return null;
    }

    public static GNode getGNodeByGraphIndex(List<GNode> graph, int index) {
        if (graph == null)
            return null;

        for (GNode r : graph) {
            if (r.getIndex() == index) {
                return r;
            }
        }

        return null;
    }

    @Expose
    private int type;
    @Expose
    private List<GNode> graph;
    @Expose
    private List<ShortcutPageRecord> pageRecordList;



    public MixShortcutConfig() {

    }

    /**
     * Copies type, graph and record list into a new Shortcut; a null list is passed on as null.
     */
    public Shortcut createShortcut() {
        Shortcut shortcut = new Shortcut();
        shortcut.setType(this.getType());
        shortcut.setGraph(this.getGraph());
        shortcut.setRecordList(this.getPageRecordList());
        return shortcut;
    }

    public List<GNode> getGraph() {
        return graph;
    }

    /**
     * Collects the package of each open-app step in graph order, so an app opened twice appears
     * twice. With two records of the same id, the later one wins in the map, while
     * getShortcutPageRecordById returns the earlier one. Nodes whose dataId has no record, or
     * whose package is null or empty, are dropped. Any exception yields an empty list.
     */
    public List<String> getOpenAppPackageNames() {
        try {
            ArrayMap<Long, String> dataIndexToPage = new ArrayMap<>();
            if (this.getPageRecordList() != null) {
                for (ShortcutPageRecord pageRecord: this.getPageRecordList()) {
                    dataIndexToPage.put(pageRecord.getId(), pageRecord.getPackageName());
                }
            }
            if (this.getGraph() == null)
                return ListUtils.emptyList();

            return this.getGraph().stream()
                    .map(node -> {
                        if (node.getAction() == ShortcutPageRecord.ACTION_OPEN_APP)
                            return dataIndexToPage.getOrDefault(node.getDataId(), null);
                        else
                            return null;
                    })
                    .filter(s -> !TextUtils.isEmpty(s))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public List<ShortcutPageRecord> getPageRecordList() {
        return pageRecordList;
    }

    /**
     * Pairs each node with the record its dataId names, keeping graph order. Nodes without a
     * matching record are skipped, including those left at dataId -1 when no record has id -1. A
     * null graph gives an empty list.
     */
    public List<Pair<ShortcutPageRecord, GNode>> getPageRecordPairList() {
        Map<Long, ShortcutPageRecord> dataMap = new ArrayMap<>();

        if (pageRecordList != null) {
            for (ShortcutPageRecord pageRecord: pageRecordList) {
                dataMap.put(pageRecord.getId(), pageRecord);
            }
        }

        if (graph != null) {
            return graph.stream()
                    .map(node -> {
                        if (dataMap.containsKey(node.getDataId()))
                            return new Pair<>(dataMap.get(node.getDataId()), node);
                        else
                            return null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return ListUtils.emptyList();
        }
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
