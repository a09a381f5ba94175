/*
 * Model annotated for the robot_category table; fromInfo copies a CategoryInfo's id, name and
 * weight into a new instance.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;
import com.velsatro.model.CategoryInfo;

@Table("robot_category")
public class RobotCategory extends BaseModel {
    @Column(isPrimaryKey = true)
    public int id;

    @Column
    public String name;

    @Column
    public int weight;

    /**
     * A null info throws NullPointerException.
     */
    public static RobotCategory fromInfo(CategoryInfo info) {
        RobotCategory rc = new RobotCategory();
        rc.id = info.getCategoryId();
        rc.name = info.getCategoryName();
        rc.weight = info.getCategoryWeight();
        return rc;
    }
}
