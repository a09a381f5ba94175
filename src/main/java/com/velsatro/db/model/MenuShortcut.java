/*
 * Model annotated for the menu_shortcut table that also acts as a ShortcutBase, keyed by an int
 * id. The constructor presets type to TYPE_DEFAULT, and the ShortcutBase methods return the stored
 * columns directly, except that getVariateData returns null and the service id and service type
 * come from the key and a fixed value.
 */
package com.velsatro.db.model;

import android.text.TextUtils;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;
import com.velsatro.rpa.model.ShortcutBase;

@Table("menu_shortcut")
public class MenuShortcut extends BaseModel implements ShortcutBase {
    /**
     * Values meant for the category column; none of them is 7, and an unset category of 0 matches
     * none.
     */
    public static final int CATEGORY_PAYMENT = 1;
    public static final int CATEGORY_HEALTH = 2;
    public static final int CATEGORY_ID_CARD = 3;
    public static final int CATEGORY_SUBWAY = 4;
    public static final int CATEGORY_BUS = 5;
    public static final int CATEGORY_TRAFFIC = 6;
    public static final int CATEGORY_MYSELF_PIC = 8;
    public static final int CATEGORY_APP_SEARCH = 9;
    public static final int CATEGORY_APP_SCAN = 10;
    public static final int CATEGORY_TURN_ON_FLASHLIGHT = 11;
    public static final int CATEGORY_TURN_OFF_FLASHLIGHT = 12;
    public static final int CATEGORY_TURN_ON_ALARM_CLOCK = 13;
    public static final int CATEGORY_TURN_ON_CLOCK = 14;
    public static final int CATEGORY_TURN_ON_STOPWATCH = 15;
    public static final int CATEGORY_TURN_ON_TIMER = 16;

    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public String shortcut_data;
    @Column
    public String shortcut_name;
    @Column
    public String package_name;
    @Column
    public String app_name;
    @Column
    public int shortcut_id;
    @Column
    public String shortcut_ver;
    @Column
    public int shortcut_type;
    @Column
    public int weight;
    @Column
    public String icon;
    @Column
    public String alias;
    @Column
    public String distcode;
    @Column
    public int category;

    @Column
    public int type;

    @Column
    public String host_package_name;
    public static final int SEARCH_BROWSER_ID = -1;
    public static final int SEARCH_MARKET_ID = -2;

    /**
     * A new object starts with type 1 (TYPE_DEFAULT) instead of the int default 0, so instances
     * built in code carry that type unless it is changed.
     */
    public MenuShortcut() {
        super();
        this.type = TYPE_DEFAULT;
    }

    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_CUSTOM = 2;

    /**
     * Package name string paired with the display label below.
     */
    public static final String GLOBAL_PACKAGE_NAME = "GLOBAL";
    public static final String GLOBAL_PACKAGE_LABEL = "全局";

    @Override
    public String getShortcutData() {
        return this.shortcut_data;
    }

    @Override
    public String getShortcutName() {
        return this.shortcut_name;
    }

    @Override
    public String getPackageName() {
        return this.package_name;
    }

    @Override
    public String getAppName() {
        return app_name;
    }

    /**
     * alias wins when non-empty, otherwise shortcut_name is returned.
     */
    @Override
    public String getContentDescription() {
        return TextUtils.isEmpty(this.alias) ? this.shortcut_name : this.alias;
    }

    @Override
    public int getShortcutId() {
        return this.shortcut_id;
    }

    @Override
    public String getShortcutVer() {
        return this.shortcut_ver;
    }

    @Override
    public int getShortcutType() {
        return this.shortcut_type;
    }

    /**
     * Returns null for every MenuShortcut, unlike MarketProcess, which returns its variate_list
     * column.
     */
    @Override
    public String getVariateData() {
        return null;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    /**
     * id as a decimal string; e.g. id 7 gives "7".
     */
    @Override
    public String getServiceId() {
        return this.id + "";
    }

    /**
     * The int id widened to long.
     */
    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Fixed at 1 for every MenuShortcut.
     */
    @Override
    public int getServiceType() {
        return 1;
    }

}
