/*
 * Model annotated for the local_app_icon table, holding a base64 string keyed by package_name.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("local_app_icon")
public class LocalAppIcon extends BaseModel {
    @Column(isPrimaryKey = true)
    public String package_name;
    @Column
    public String base64;
}
