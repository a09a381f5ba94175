/*
 * Row model for distribute_shortcut that holds one shortcut tied to a distribute entry through
 * distribute_id, including its RPA data, app and weight. It serves the row through ShortcutBase
 * with fixed service type 4. No column is flagged as a primary key, so getId reports shortcut_id.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;
import com.velsatro.rpa.model.ShortcutBase;

@Table("distribute_shortcut")
public class DistributeShortcut extends BaseModel implements ShortcutBase {
    @Column
    public int distribute_id;
    @Column
    public String shortcut_ver;
    @Column
    public int shortcut_id;
    @Column
    public int shortcut_type;
    @Column
    public String shortcut_name;

    //RPA 存储数据
    @Column
    public String shortcut_data;
    @Column
    public String app_name;
    @Column
    public String package_name;
    @Column
    public int weight;

    /**
     * Widens shortcut_id to long, because this model has no separate row id.
     */
    @Override
    public long getId() {
        return shortcut_id;
    }

    /**
     * Always null, as this model stores no variable data.
     */
    @Override
    public String getVariateData() {
        return null;
    }

    /**
     * The service id is the owning distribute id as text; for example, distribute_id 8 gives "8".
     */
    @Override
    public String getServiceId() {
        return "" + distribute_id;
    }

    @Override
    public int getShortcutId() {
        return shortcut_id;
    }

    @Override
    public String getShortcutName() {
        return shortcut_name;
    }

    @Override
    public String getShortcutData() {
        return shortcut_data;
    }

    @Override
    public int getShortcutType() {
        return shortcut_type;
    }

    @Override
    public String getAppName() {
        return app_name;
    }

    @Override
    public String getPackageName() {
        return package_name;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public String getShortcutVer() {
        return shortcut_ver;
    }

    /**
     * Fixed type 4 for this class, unlike 7 in CustomShortcut.
     */
    @Override
    public int getServiceType() {
        return 4;
    }

    @Override
    public String getContentDescription() {
        return shortcut_name;
    }

    /**
     * Explicitly calls the ShortcutBase default implementation, so its behaviour follows that
     * interface.
     */
    @Override
    public boolean needBackAppHomeFirst() {
        return ShortcutBase.super.needBackAppHomeFirst();
    }

}
