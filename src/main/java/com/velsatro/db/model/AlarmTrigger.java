/*
 * Row model for the alarm_trigger table, holding a trigger's plain, custom and lock-side names, an
 * again setting, a time, an action type and lock action id, the mReplaceKey and mReplaceKey2
 * strings, and a group of int columns such as open, running, lock and tips. Only id is a primary
 * key, and it is flagged autoincrement. The custom_id column uses -1 for an invalid value.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("alarm_trigger")
public class AlarmTrigger extends BaseModel {
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;
    @Column
    public String name;
    @Column
    public String name_custom;
    @Column
    public String name_custom_lock;
    @Column
    public String again;
    @Column
    public long time;
    @Column
    public String mReplaceKey;
    @Column
    public int action_type;
    @Column
    public long lock_action_id;
    @Column
    public String mReplaceKey2;
    /***************************
     * int 代表 boolean
     * 1 代表 true
     * 0 代表 false
     ***************************/
    @Column
    public int open;
    @Column
    public int running;
    @Column
    public int lock;
    @Column
    public int has_locked;
    @Column
    public int has_join_await;
    @Column
    public int tips;
    /***************************
     * -1 代表 失效的
     ***************************/
    @Column
    public int custom_id;
    @Column
    public int custom_id_lock;
    @Column
    public int does;
}
