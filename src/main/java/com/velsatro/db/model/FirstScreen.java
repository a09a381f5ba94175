package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;


@Table("first_screen")
public class FirstScreen extends BaseModel {
    /**
     * Same value as Popout.TYPE_SHORTCUT_PAGE_RECORD, so records of this kind share one type code
     * across both tables.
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
    @Column
    public String entrypath;
    @Column
    public String exitpath;
    @Column
    public int depth;
    @Column
    public int wait_time;
    @Column
    public int status;
    @Column
    public String activity;
    @Column
    public long app_id;
    @Column
    public String package_name;
    @Column
    public String info;
}
