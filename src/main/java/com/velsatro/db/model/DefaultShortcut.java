/*
 * Holds one row of the default_shortcut table and exposes it through the ShortcutInfo getters,
 * mostly returning stored columns directly while fixing a few answers as constants.
 */
package com.velsatro.db.model;

import android.text.TextUtils;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

import core.data.ShortcutInfo;

@Table("default_shortcut")
public class DefaultShortcut extends BaseModel implements ShortcutInfo {
    public static final int TYPE_SCHEMA = 1;
    public static final int TYPE_ACCESSIBILITY = 2;
    public static final int TYPE_SELECTOR = 8;


    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public long time;
    @Column
    public String ver;
    @Column
    public String activity_name;
    @Column
    public String app_name;
    @Column
    public String app_label;
    @Column
    public String name;
    @Column
    public int type;
    @Column
    public String data;
    @Column
    public int status;
    @Column
    public int app_id;
    @Column
    public String content_desc;
    /**
     * The Java field weight is stored under the column name default_weight.
     */
    @Column(name = "default_weight")
    public int weight;

    private DefaultShortcutExtra extra;

    @Override
    public String getAppLabel() {
        return app_label;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getContentDescription() {
        // Falls back to name when content_desc is null or empty, so a row without a description
        // still yields a label.
        return TextUtils.isEmpty(content_desc) ? name : content_desc;
    }

    @Override
    public String getPackageName() {
        return app_name;
    }

    @Override
    public boolean isDefault() {
        // Every instance reports itself as default, whatever its columns hold.
        return true;
    }

    @Override
    public String getIdString() {
        // Converts the int key to text, e.g. id 42 gives "42".
        return "" + id;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public int getSourceType() {
        // Returns a fixed 1 for every row; no column affects it.
        return 1;
    }
}
