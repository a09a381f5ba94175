/*
 * Row type for default_shortcut_extra, holding per-shortcut weight, position, usage count and user
 * status keyed by id.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;


@Table("default_shortcut_extra")
public class DefaultShortcutExtra extends BaseModel {
    /**
     * Candidate values for user_status: 0 normal, -1 deleted.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_DELETE = -1;

    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public int weight;
    @Column
    public String position;
    @Column
    public String package_name;
    @Column
    public String shortcut_name;
    @Column
    public int use_count;
    @Column
    public int user_status;

}
