/*
 * Model annotated for the robot_use_data table, keyed by id, that exposes its sticky time, last
 * use time and need_sticky flag through RobotUseData2.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("robot_use_data")
public class RobotUseData extends BaseModel implements RobotUseData2 {
    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public long sticky_time;
    @Column
    public long last_use_time;
    @Column
    public boolean need_sticky;

    /**
     * getId carries no Override, unlike the other getters.
     */
    public long getId() {
        return id;
    }

    @Override
    public long getStickyTime() {
        return sticky_time;
    }

    @Override
    public long getLastUseTime() {
        return last_use_time;
    }

    @Override
    public boolean isNeedSticky() {
        return need_sticky;
    }
}
