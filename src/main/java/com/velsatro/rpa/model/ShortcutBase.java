/*
 * Source record read by Shortcut.createShortcut: identity, app, a type code and raw data strings
 * decoded per type. Unless overridden, a base is app-default, has weight 0, returns home first and
 * auto-skips.
 */
package com.velsatro.rpa.model;

public interface ShortcutBase {

     long getId();

     String getPackageName();

     String getAppName();

     int getShortcutId();

     String getShortcutName();

     String getShortcutVer();

     int getShortcutType();

     String getContentDescription();

     String getShortcutData();

     String getVariateData();

     // 服务Id
     String getServiceId();

     int getServiceType();

    // 是否是默认line
     default boolean isAppDefault() {
        return true;
     }

    // 属于App自带
    int TYPE_DEFAULT = 1;
    // 属于自定义的
    int TYPE_MY_CUSTOM_SHORTCUT = 2;


    // 权重
    default int getWeight() {
        return 0;
    }

    // 是否需要先返回主页
    default boolean needBackAppHomeFirst() {
        return true;
    }

    default boolean isAutoSkip() {
        return true;
    }
}
