/*
 * App entry with a label, an icon, a package name and a version, built by chained setters that
 * each return this. iconType tells which of the four ICON_TYPE constants applies to the icon
 * value.
 */
package com.velsatro.model;

public class AppItem {
    private String label;
    private String icon;
    private String packageName;
    private String version;

    public static int ICON_TYPE_URL = 1;
    public static int ICON_TYPE_BASE64 = 2;
    public static int ICON_TYPE_API = 3;
    public static int ICON_TYPE_PACKAGE_MANAGER = 4; // 从本机拿icon

    /**
     * Starts at 3, the value of ICON_TYPE_API, so an item whose type is never set reports
     * ICON_TYPE_API.
     */
    private int iconType = 3; // ICON_TYPE_API

    /**
     * icon has no setter, so items built only with the chained setters return null here.
     */
    public String getIcon() {
        return icon;
    }

    public int getIconType() {
        return iconType;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public AppItem setIconType(int iconType) {
        this.iconType = iconType;
        return this;
    }

    public AppItem setLabel(String label) {
        this.label = label;
        return this;
    }

    public AppItem setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public AppItem setVersion(String version) {
        this.version = version;
        return this;
    }
}
