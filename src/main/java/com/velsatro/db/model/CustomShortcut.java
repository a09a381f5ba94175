/*
 * Row model for custom_shortcut, holding a user shortcut's identity, target apps, RPA data,
 * version, status, category, market links and usage state, and serving it through the ShortcutBase
 * interface. Gson's @Expose marks the fields included in JSON, and @Column marks the stored
 * columns; the two sets differ. The package list is kept as one JSON text column and is converted
 * by getPackageNameList and setPackageNameList. Favorite, publish and market info objects sit
 * beside the row in memory, carrying neither annotation.
 */
package com.velsatro.db.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;
import com.velsatro.model.FlowItem;
import com.velsatro.rpa.model.ShortcutBase;

import util.ListUtils;

import java.util.List;

@Table("custom_shortcut")
public class CustomShortcut extends BaseModel implements ShortcutBase {
    public static final int STATUS_ENABLED = 2;
    public static final int STATUS_DELETE = -1;
    public static final int STATUS_DRAFT = 0;

    public static final int CATEGORY_MY = 2;
    public static final int CATEGORY_FAVOR = 3;
    public static final int CATEGORY_MARKET = 4;

    /**
     * New instances start with type 2 and last_step_index -1 instead of Java's zero defaults.
     */
    public CustomShortcut() {
        this.type = 2;
        this.last_step_index = -1;
    }

    @Expose
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public long id;

    @Expose
    @Column
    public int shortcut_id;

    @Expose
    @Column
    public int shortcut_type;

    @Expose
    @Column
    public String shortcut_name;

    @Expose
    @Column
    public String alias;

    @Expose
    @Column
    public long process_id;
    @Expose
    @Column
    public String package_name;
    /**
     * JSON array of package names stored as text; read and write it through getPackageNameList and
     * setPackageNameList.
     */
    @Expose
    @Column
    public String package_name_array;
    @Expose
    @Column
    public String app_name;
    @Expose
    @Column
    public boolean auto_skip;
    @Expose
    @Column
    public String shortcut_ver;
    @Expose
    @Column
    public String icon;

    @Expose
    @Column
    public String shortcut_data;

    @Expose
    @Column
    public int weight;
    @Expose
    @Column
    public int check_change;

    /**
     * 数据版本
     */
    @Expose
    @Column
    public int msg_version;

    @Expose
    @Column
    public String variate_list;

    @Expose
    @Column
    public int file_version;

    @Expose
    public String rpa_version;

    @Expose
    @Column
    public String hash;

    /**
     * @see #STATUS_ENABLED
     * @see #STATUS_DELETE
     * @see #STATUS_DRAFT
     */
    @Column
    @Expose
    public int status;

    @Column
    @Expose
    public int type;

    /**
     * @see #CATEGORY_MY
     * @see #CATEGORY_FAVOR
     * @see #CATEGORY_MARKET
     */
    @Column
    @Expose
    public int category;


    @Column
    @Expose
    public long favor_market_id;

    /**
     * 源商店id
     */
    @Column
    @Expose
    public long origin_market_id;

    @Column
    @Expose
    public long parent_market_id;

    @Column
    @Expose
    public int step_count;

    @Column
    @Expose
    public long last_use_time;

    @Column
    @Expose
    public int last_step_index;

    @Expose
    @Column
    public String distcode;

    private FavoriteShortcut mFavoriteShortcut;

    private PublishShortcut mPublishShortcut;

    private FlowItem mMarketInfo;


    public FavoriteShortcut getFavoriteShortcut() {
        return mFavoriteShortcut;
    }

    /**
     * Parses package_name_array with a new Gson. For example, ["a","b"] gives a two-item list. A
     * null or empty string, or any parse exception, gives ListUtils.emptyList() instead.
     */
    public List<String> getPackageNameList() {
        try {
            if (TextUtils.isEmpty(package_name_array)) {
                return ListUtils.emptyList();
            } else {
                return new Gson().fromJson(package_name_array, new TypeToken<List<String>>() {}.getType());
            }
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public PublishShortcut getPublishShortcut() {
        return mPublishShortcut;
    }

    public void setFavoriteShortcut(FavoriteShortcut mFavoriteShortcut) {
        this.mFavoriteShortcut = mFavoriteShortcut;
    }


    /**
     * A null list stores an empty string, which getPackageNameList reads back as an empty list.
     * Otherwise the list is written as a JSON array. On a serialization exception the method
     * returns and leaves the old value in place.
     */
    public void setPackageNameList(List<String> list) {
        try {
            if (list == null) {
                package_name_array = "";
            } else {
                package_name_array = new Gson().toJson(list);
            }
        } catch (Exception e) {
            return;
        }
    }

    public void setPublishShortcut(PublishShortcut mPublishShortcut) {
        this.mPublishShortcut = mPublishShortcut;
    }

    /**
     * Returns the row id, which is separate from shortcut_id.
     */
    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getVariateData() {
        return variate_list;
    }

    /**
     * The row id as text; for example, id 15 gives "15".
     */
    @Override
    public String getServiceId() {
        return "" + id;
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
    public boolean isAutoSkip() {
        return auto_skip;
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
     * Fixed service type 7 for this class; DistributeShortcut reports 4.
     */
    @Override
    public int getServiceType() {
        return 7;
    }

    /**
     * Uses the alias when it is set; a null or empty alias falls back to shortcut_name.
     */
    @Override
    public String getContentDescription() {
        if (TextUtils.isEmpty(alias)) {
            return shortcut_name;
        } else {
            return alias;
        }
    }

    /**
     * Always false for this class; DistributeShortcut defers to the interface default instead.
     */
    @Override
    public boolean needBackAppHomeFirst() {
        return false;
    }
}
