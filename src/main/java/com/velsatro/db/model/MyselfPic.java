/*
 * Model annotated for the myself_pic table with an autoincrement int id and name, pic and icon
 * string columns.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("myself_pic")
public class MyselfPic extends BaseModel {
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;
    @Column
    public String name;
    @Column
    public String pic;
    @Column
    public String icon;
}
