/*
 * Top-level container that pairs an integer version with the list of root PreferenceGroup trees,
 * with setters that chain.
 */
package com.velsatro.model.preference;

import com.velsatro.ReflectModel;

import java.util.List;

@ReflectModel
public class SkillLibrary {
    private int version;
    private List<PreferenceGroup> content;

    public List<PreferenceGroup> getContent() {
        return content;
    }

    public int getVersion() {
        return version;
    }

    public SkillLibrary setContent(List<PreferenceGroup> content) {
        this.content = content;
        return this;
    }

    public SkillLibrary setVersion(int version) {
        this.version = version;
        return this;
    }
}
