/*
 * Row model for distribute_config that stores a keyed string value with a checked flag; the key is
 * the primary key.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("distribute_config")
public class DistributeConfig extends BaseModel {
    @Column(isPrimaryKey = true)
    public String key;
    @Column
    public String value;
    @Column
    public boolean checked;

}
