/*
 * Row type for the first_screen table, recording entry and exit paths, depth, wait time and the
 * app they belong to.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;


@Table("first_screen")
public class FirstScreen extends BaseModel {
    /**
     * Equals the constant of the same name in Popout.
     */
    public static final int TYPE_SHORTCUT_PAGE_RECORD = 1<<6;   //64
    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public long time;
    @Column
    public String ver;
    @Column
    public int type;
    /**
     * Several fields use column names that differ from the field name, e.g. entrypath, wait_time,
     * package_name stored in appName.
     */
    @Column(name = "entrypath")
    public String entryPath;
    @Column(name = "exitpath")
    public String exitPath;
    @Column
    public int depth;
    @Column(name = "wait_time")
    public int waitTime;
    @Column
    public int status;
    @Column
    public String activity;
    @Column(name = "app_id")
    public long appId;
    @Column(name = "package_name")
    public String appName;
    @Column
    public String info;
}
