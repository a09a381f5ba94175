/*
 * Describes one node of a preference tree: a group has a key, a name, a parent key, nested child
 * groups and the PreferenceDataItem entries it holds, plus debugger and new-tag flags. Setters
 * return this for chaining, and getters return the stored lists directly, which stay null when
 * never set.
 */
package com.velsatro.model.preference;

import com.velsatro.ReflectModel;

import java.util.List;

@ReflectModel
public class PreferenceGroup {
    String key;
    String parentKey;
    String name;
    boolean debugger;
    List<PreferenceGroup> children;
    List<PreferenceDataItem> configs;
    /**
     * Read through needShowNewTag and written by setShowNewTag; false unless set.
     */
    boolean show_new_tag;

    public List<PreferenceGroup> getChildren() {
        return children;
    }

    public List<PreferenceDataItem> getConfigs() {
        return configs;
    }

    public boolean isDebugger() {
        return debugger;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getParentKey() {
        return parentKey;
    }

    public PreferenceGroup setChildren(List<PreferenceGroup> children) {
        this.children = children;
        return this;
    }

    public PreferenceGroup setConfigs(List<PreferenceDataItem> configs) {
        this.configs = configs;
        return this;
    }

    public PreferenceGroup setDebugger(boolean debugger) {
        this.debugger = debugger;
        return this;
    }

    public PreferenceGroup setKey(String key) {
        this.key = key;
        return this;
    }

    public PreferenceGroup setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Stores its argument as parentKey, not key.
     */
    public PreferenceGroup setParentKey(String key) {
        this.parentKey = key;
        return this;
    }

    public PreferenceGroup setShowNewTag(boolean show) {
        this.show_new_tag = show;
        return this;
    }

    public boolean needShowNewTag() {
        return show_new_tag;
    }
}
