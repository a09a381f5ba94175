/*
 * A special_rule row. Its id is a plain primary key rather than autoincrement, so createInsertSql
 * includes it and the caller must set it first.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("special_rule")
public class SpecialRule extends BaseModel {
    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public String info;
    @Column
    public long app_id;
    @Column
    public String package_name;
    @Column
    public String activity;
    @Column
    public int type;
    @Column
    public String keywords;
    @Column
    public String ver;
    @Column
    public long time;
    @Column
    public int status;
}
