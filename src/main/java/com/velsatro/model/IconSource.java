/*
 * Contract for objects that expose an icon string plus an int type, which is matched against the
 * ICON_ constants declared here.
 */
package com.velsatro.model;

public interface IconSource {
    int ICON_DEFAULT = 0;
    int ICON_TYPE_API = 3;
    int ICON_TYPE_BASE64 = 2;
    int ICON_TYPE_FILE = 4;
    int ICON_TYPE_URL = 1;

    String getIcon();

    int getIconType();
}
