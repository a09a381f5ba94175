/*
 * Row model for block_tap_app_selected that stores, for each scene id and app package, a value
 * saying how taps are handled. VALUE_DEFAULT, VALUE_BLOCK and VALUE_TIP are the codes for that
 * value.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("block_tap_app_selected")
public class BlockTapAppSelected extends BaseModel {
    /**
     * No column in this model is flagged as a primary key.
     */
    @Column
    public int scene_id;
    @Column
    public String package_name;
    @Column
    public String app_name;
    /***************************
     * 0 代表 default
     * 1 代表 阻止
     * 2 代表 气泡提示
     ***************************/
    @Column
    public int value;

    public static final int VALUE_DEFAULT = 0;

    public static final int VALUE_BLOCK = 1;

    public static final int VALUE_TIP = 2;
}
