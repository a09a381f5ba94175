/*
 * Describes one on-screen element: id, text, target, position and size, gray level, an anchor map,
 * audio, a dialog flag, location, url and time. The constructor sets left, top, width, height,
 * gray level and time to zero, so those boxed fields start non-null, while the string, map and
 * location fields start null. Only id, text and gray level have setters. Position and size have
 * getters but are set only in the constructor, and url, time and location have no accessors.
 */
package com.velsatro.model;

import java.util.Map;

public final class UiElement {
    private Map<String, String> anchor;
    private String audio;
    private boolean dialog;
    private Integer grayLevel;
    private Integer height;
    private String id;
    private Integer left;
    private Location location;
    private String target;
    private String text;
    private Integer top;
    private String url;
    private Long time;
    private Integer width;

    public UiElement() {
        // One boxed zero is shared by the four position and size fields and the gray level;
        // Integer values are immutable, so sharing it has no side effects.
        Integer zero = 0;
        this.left = zero;
        this.top = zero;
        this.width = zero;
        this.height = zero;
        this.grayLevel = zero;
        this.time = 0L;
    }

    public final Map<String, String> getAnchor() {
        return this.anchor;
    }

    public final String getAudio() {
        return this.audio;
    }

    public final boolean isDialog() {
        return this.dialog;
    }

    public final Integer getGrayLevel() {
        return this.grayLevel;
    }

    public final Integer getHeight() {
        return this.height;
    }

    public final String getId() {
        return this.id;
    }

    public final Integer getLeft() {
        return this.left;
    }

    public final String getTarget() {
        return this.target;
    }

    public final String getText() {
        return this.text;
    }

    public final Integer getTop() {
        return this.top;
    }

    public final Integer getWidth() {
        return this.width;
    }

    /**
     * Accepts null, which callers then get from getGrayLevel; unboxing that null to an int would
     * throw.
     */
    public final void setGrayLevel(Integer grayLevel) {
        this.grayLevel = grayLevel;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
