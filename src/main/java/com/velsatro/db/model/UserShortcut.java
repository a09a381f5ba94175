/*
 * Row type for user_shortcut, describing a user-created shortcut with its start activity, target
 * app, payload, usage and failure counts, weight and position.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;


@Table("user_shortcut")
public class UserShortcut extends BaseModel {
    public static final int TYPE_SCHEMA = 1;
    public static final int TYPE_ACCESSIBILITY = 2;
    public static final int TYPE_APP_HOME = 4;

    @Column(isAutoincrement = true, isPrimaryKey = true)
    public int id;
    @Column
    public long time;
    @Column
    public String ver;
    /**
     * New instances default to TYPE_ACCESSIBILITY, i.e. 2, rather than 0.
     */
    @Column
    public int type = TYPE_ACCESSIBILITY;
    @Column
    public String start_activity_name;
    @Column
    public String start_package_name;
    @Column
    public String activity_name;
    @Column
    public String app_name;
    @Column
    public String app_label;
    @Column
    public String name;
    @Column
    public String data;
    /**
     * New instances start with status 2 unless set otherwise.
     */
    @Column
    public int status = 2;
    @Column
    public String content_desc;
    @Column
    public int use_count;
    @Column
    public int weight;
    @Column
    public int fail_time;
    @Column
    public String position;
}
