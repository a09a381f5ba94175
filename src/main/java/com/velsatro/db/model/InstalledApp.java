/*
 * Model annotated for the installed_app table, one row per package_name, with version_name, label
 * and an is_ime flag.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("installed_app")
public class InstalledApp extends BaseModel {
    @Column(isPrimaryKey = true)
    public String package_name;
    @Column
    public String version_name;
    @Column
    public boolean is_ime;
    @Column
    public String label;
}
