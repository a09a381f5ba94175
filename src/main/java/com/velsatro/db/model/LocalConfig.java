/*
 * Model annotated for the local_config table: a string key as primary key mapped to a string
 * value.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("local_config")
public class LocalConfig extends BaseModel {
    @Column(isPrimaryKey = true)
    public String key;
    @Column
    public String value;
}
