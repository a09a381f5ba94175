/*
 * Model annotated for the exclusion_app table: one row per package_name key, plus a string ext
 * column.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("exclusion_app")
public class ExclusionApp extends BaseModel {
    @Column(isPrimaryKey = true)
    public String package_name;
    @Column
    public String ext;
}
