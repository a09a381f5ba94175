/*
 * Row model for app_icon, keyed by package name, that stores an app's icon as a base64 string.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("app_icon")
public class AppIcon extends BaseModel {
    @Column(isPrimaryKey = true)
    public String package_name;

    @Column
    public String base64;
}
