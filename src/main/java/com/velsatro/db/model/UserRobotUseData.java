/*
 * A user_robot_use_data row holding usage times and a sticky flag, read through RobotUseData2; a
 * UserRobot can hold one in memory via setRobotUseData.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("user_robot_use_data")
public class UserRobotUseData extends BaseModel implements RobotUseData2 {
    @Column(isPrimaryKey = true)
    public long id;

    @Column
    public long last_use_time;

    @Column
    public long sticky_time;

    @Column
    public boolean need_sticky;

    @Override
    public long getLastUseTime() {
        return last_use_time;
    }

    @Override
    public long getStickyTime() {
        return sticky_time;
    }

    @Override
    public boolean isNeedSticky() {
        return need_sticky;
    }
}
