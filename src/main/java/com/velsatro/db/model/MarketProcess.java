/*
 * Model annotated for the market_process table that also acts as a ShortcutBase. copyFrom fills
 * the descriptive columns from a FlowItem and stores its apps' package names as a JSON array
 * string, which getPackageNameList parses back. toCustomShortcut copies the Expose fields into a
 * new CustomShortcut through a Gson round trip while keeping icon and shortcut_data out of the
 * JSON. The ShortcutBase methods mostly return fields as stored, with getServiceId built from
 * process_id and a fixed service type.
 */
package com.velsatro.db.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;
import com.velsatro.model.AppItem;
import com.velsatro.model.FlowItem;
import com.velsatro.rpa.model.ShortcutBase;

import util.ListUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

@Table("market_process")
public class MarketProcess extends BaseModel implements ShortcutBase {
    public static final int CATEGORY_FAVOR = 3;
    public static final int CATEGORY_MY = 2;
    public static final int STATUS_DELETE = -1;
    public static final int STATUS_DRAFT = 0;
    public static final int STATUS_ENABLED = 2;

    /**
     * Every stored field also carries Expose, which is what lets toCustomShortcut see it; a new
     * column added without Expose would be left out of the copy.
     */
    @Expose @Column(isPrimaryKey = true, isAutoincrement = true)
    public long id;
    @Expose @Column
    public long process_id;
    @Expose @Column
    public int file_version;
    @Expose @Column
    public int msg_version;
    @Expose @Column
    public int public_type;
    @Expose @Column
    public int tag_type;
    /**
     * An unset status is 0, the same value as STATUS_DRAFT.
     */
    @Expose @Column
    public int status;
    @Expose @Column
    public String desc;
    @Expose @Column
    public long origin_market_id;
    @Expose @Column
    public long parent_market_id;
    @Expose @Column
    public long publish_time;
    @Expose @Column
    public int step_count;
    @Expose @Column
    public String alias;
    @Expose @Column
    public String distcode;
    @Expose @Column
    public String rpa_version;
    @Expose @Column
    public String package_name_array;

    @Expose @Column
    public String shortcut_data;
    @Expose @Column
    public String shortcut_name;
    @Expose @Column
    public String package_name;
    @Expose @Column
    public String app_name;
    @Expose @Column
    public int shortcut_id;
    @Expose @Column
    public String shortcut_ver;
    @Expose @Column
    public int shortcut_type;
    @Expose @Column
    public String variate_list;
    @Expose @Column
    public int weight;
    @Expose @Column
    public boolean auto_skip; // whether the shortcut is auto skip
    @Expose @Column
    public boolean data_download;
    @Expose @Column
    public String data_file_path;
    @Expose @Column
    public int icon_status;
    @Expose @Column
    public String icon;
    /**
     * Starts at 2 rather than 0 for a new object.
     */
    @Expose @Column
    public int type = 2;
    @Expose @Column
    public long last_use_time;
    /**
     * Starts at -1 rather than 0 for a new object.
     */
    @Expose @Column
    public int last_step_index = -1;
    @Expose @Column
    public int category;

    /**
     * Held only in memory: it has neither Column nor Expose, so the Gson copy in toCustomShortcut
     * skips it.
     */
    private FlowItem mMarketInfo;

    /**
     * Overwrites the descriptive columns and package_name_array with values read from f; id, the
     * shortcut columns and the usage columns keep their current values.
     */
    public void copyFrom(FlowItem f) {
        this.process_id = f.getId();
        this.file_version = f.getType();
        this.msg_version = f.getCategory();
        this.public_type = f.getSortOrder();
        this.tag_type = f.getPriority();
        this.status = f.getStatus();
        this.desc = f.getDescription();
        this.origin_market_id = f.getCreateTime();
        this.parent_market_id = f.getPublishTime();
        this.publish_time = f.getExpireTime();
        this.step_count = f.getStepCount();
        this.alias = f.getName();
        this.rpa_version = f.getOwnerName();

        // A null app list is treated like an empty one. Example: apps with package names a.b and
        // c.d give the stored string ["a.b","c.d"]; no apps give an empty string, which
        // getPackageNameList reads back as an empty list.
        List<String> lst = (f.getAppInfoList() == null) ? ListUtils.newArrayList() :
                f.getAppInfoList().stream().map(AppItem::getPackageName).collect(Collectors.toList());
        if (lst.size() > 0) {
            this.package_name_array = new Gson().toJson(lst);
        } else {
            this.package_name_array = "";
        }
    }

    /**
     * Parses package_name_array as a JSON array of strings; a null or empty value, or any parse
     * failure, yields a new empty list instead of an exception.
     */
    public List<String> getPackageNameList() {
        try {
            if (TextUtils.isEmpty(this.package_name_array)) {
                return ListUtils.newArrayList();
            }
            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>(){}.getType();
            return gson.fromJson(this.package_name_array, type);
        } catch (Exception e) {
            return ListUtils.newArrayList();
        }
    }

    public void setMarketInfo(FlowItem marketInfo) {
        this.mMarketInfo = marketInfo;
    }

    /**
     * Builds a CustomShortcut with the same values; only Expose fields are written to JSON, and on
     * the CustomShortcut side only its Expose fields with matching names are read back.
     */
    public CustomShortcut toCustomShortcut() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // icon and shortcut_data are set aside and nulled before serializing; Gson leaves null
        // fields out of the JSON by default, so these two strings skip the round trip.
        String icon = this.icon;
        String shortcut_data = this.shortcut_data;
        this.icon = null;
        this.shortcut_data = null;
        CustomShortcut customShortcut = gson.fromJson(gson.toJson(this), CustomShortcut.class);
        // Restores this object's own values, then hands the same two strings to the copy directly.
        this.icon = icon;
        this.shortcut_data = shortcut_data;
        customShortcut.icon = icon;
        customShortcut.shortcut_data = shortcut_data;
        return customShortcut;
    }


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
     * Prefers alias and falls back to shortcut_name when alias is null or empty; e.g. alias ""
     * with shortcut_name "Scan" returns "Scan".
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

    @Override
    public boolean isAutoSkip() {
        return auto_skip;
    }

    /**
     * Returns the stored variate_list string unchanged.
     */
    @Override
    public String getVariateData() {
        return variate_list;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    /**
     * Turns process_id into its decimal string, e.g. 42 becomes "42"; the row id is not used here.
     */
    @Override
    public String getServiceId() {
        return this.process_id + "";
    }

    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Fixed at 10 for every MarketProcess, unlike the 1 returned by MenuShortcut.
     */
    @Override
    public int getServiceType() {
        return 10;
    }

}
