/*
 * Key-value entry stored in the local_config table, with the string key declared as its primary
 * key column.
 */
package com.velsatro.base.db.table;

import com.velsatro.base.db.annotation.Column;
import com.velsatro.base.db.annotation.Table;

import database.DbRecord;

@Table(value = "local_config")
public class LocalConfig extends DbRecord {
    @Column(isPrimaryKey = true)
    public String key;

    @Column
    public String value;
}
