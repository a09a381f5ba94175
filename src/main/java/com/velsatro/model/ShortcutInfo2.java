/*
 * Public-field shortcut record: id, alias, package name, weight, category, icon, app name,
 * distcode, and the shortcut's own id, name, version, type and data.
 */
package com.velsatro.model;

public class ShortcutInfo2 {
    public int id;
    public String alias;
    public String packageName;//包名
    public int weight;//权重
    public int category;
    public String icon;//捷径icon
    public String app_name;
    public String distcode;
    public int shortcut_id;
    public String shortcut_name;
    public String shortcut_ver;
    public int shortcut_type;
    public String shortcut_data;
}
