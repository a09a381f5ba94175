/*
 * A shortcut_home row whose id is a non-autoincrement key, so createInsertSql includes it and it
 * must be set before inserting.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

import java.util.List;

@Table("shortcut_home")
public class ShortcutHome extends BaseModel {
    @Column
    public int app_id;
    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public int type;
    @Column
    public String ver;
    @Column
    public long time;
    @Column
    public String data;
    @Column
    public String package_name;
    @Column
    public String activity_name;
    @Column
    public int status;


    public List<HomeRule> rules;

    public static final int TYPE_UNDEFINED = 0;
    public static final int TYPE_PATH = 1;
    public static final int TYPE_SELECTOR = 8;
}
