/*
 * Model annotated for the favorite_shortcut table with market_id as primary key; every other field
 * is a plain column, including ver and sub_ver, last_check_time and has_new_version, with no logic
 * attached.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("favorite_shortcut")
public class FavoriteShortcut extends BaseModel {
    @Column(isPrimaryKey = true)
    public long market_id;
    @Column
    public String os;
    @Column
    public String phone_model;
    @Column
    public String screen_info;
    @Column
    public String rpa_version;
    @Column
    public long author_id;
    @Column
    public String author_name;
    @Column
    public boolean enable_fork;
    @Column
    public int tag_type;
    @Column
    public int public_type;
    @Column
    public int ver;
    @Column
    public int sub_ver;
    @Column
    public int publish_status;
    @Column
    public long custom_shortcut_id;
    @Column
    public long last_check_time;
    @Column
    public boolean has_new_version;
}
