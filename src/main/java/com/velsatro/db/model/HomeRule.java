/*
 * Model annotated for the home_rule table, keyed by id.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("home_rule")
public class HomeRule extends BaseModel {
    /**
     * Values meant for the type column; nothing in this class checks that type holds one of them.
     */
    public static final int TYPE_PATH = 1;
    public static final int TYPE_SELECTOR = 8;
    public static final int TYPE_UNDEFINED = 0;

    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public long time;
    @Column
    public long homepage_id;
    @Column
    public int type;
    @Column
    public String data;
}
