/*
 * Row model for alarm_history, storing the shortcut id and name, alarm name, expected and actual
 * execution times, the parent alarm trigger time, an execution state string and a failure reason.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("alarm_history")
public class AlarmHistory extends BaseModel{
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;
    @Column
    public int shortcut_id;
    @Column
    public String shortcut_name;
    @Column
    public String alarm_name;
    // 期望执行时间，即闹钟时间
    @Column
    public long expect_time;
    @Column
    public String execute_state;
    // 实际执行时间
    @Column
    public long execute_time;
    // 父亲闹钟触发时间
    @Column
    public long trigger_time;
    @Column
    public String fail_reason;
}
