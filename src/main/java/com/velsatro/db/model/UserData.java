/*
 * A string-keyed row of user_data; getColumnInfo maps the sync flag to an INTEGER column.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("user_data")
public class UserData extends BaseModel {
    @Column(isPrimaryKey = true)
    public String key;

    @Column
    public String value;

    @Column
    public boolean sync;
}
