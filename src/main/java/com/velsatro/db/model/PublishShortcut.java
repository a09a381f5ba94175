/*
 * Model annotated for the publish_shortcut table, keyed by market_id, with status and tag ints and
 * a custom_shortcut_id long.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("publish_shortcut")
public class PublishShortcut extends BaseModel {
    @Column
    public int publish_status;
    @Column(isPrimaryKey = true)
    public long market_id;
    @Column
    public int tag_type;
    @Column
    public int request_status;
    @Column
    public long custom_shortcut_id;
}
