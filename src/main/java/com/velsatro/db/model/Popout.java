/*
 * Row type for the popout table, holding entry and exit paths, status and the owning app for one
 * record.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;


@Table("popout")
public class Popout extends BaseModel {
    /**
     * Type codes are single bits, so they can be OR-ed together, e.g. TYPE_ENTRY_PATH_VALID |
     * TYPE_EXIT_PATH_VALID is 3.
     */
    public static final int TYPE_ENTRY_PATH_VALID = 1<<0;
    public static final int TYPE_EXIT_PATH_VALID = 1<<1;
    public static final int TYPE_EXIT_PATH_FULL = 1<<2;
    public static final int TYPE_RULES_VALID = 1<<3;
    public static final int TYPE_RULES_PATH_FULL = 1<<4;
    public static final int TYPE_SHORTCUT_PAGE_RECORD = 1<<6; //64

    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public int type;
    @Column
    public long time;
    @Column
    public String ver;
    @Column(name = "entrypath")
    public String entryPath;
    @Column(name = "exitpath")
    public String exitPath;
    @Column
    public int status;
    @Column(name = "app_id")
    public long appId;
    /**
     * The package_name column is read into appName.
     */
    @Column(name = "package_name")
    public String appName;
}
