/*
 * Mutable model for one settings row: a title, subheading, tag, on/off switch state and a type.
 * TYPE_SETTING (0) and TYPE_NORMAL (1) are the declared types; since int fields start at 0, a new
 * item counts as TYPE_SETTING until setType is called.
 */
package com.velsatro.model;

public class SettingItem {
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SETTING = 0;

    private String subheading;
    private boolean switchState;
    private String tag;
    private String title;
    private int type;

    public String getSubheading() {
        return this.subheading;
    }

    public String getTag() {
        return this.tag;
    }

    public String getTitle() {
        return this.title;
    }

    public int getType() {
        return this.type;
    }

    /**
     * False on a new item until setSwitchState is called.
     */
    public boolean isSwitchState() {
        return this.switchState;
    }

    public void setSubheading(String subheading) {
        this.subheading = subheading;
    }

    public void setSwitchState(boolean switchState) {
        this.switchState = switchState;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
