/*
 * Model annotated for the scan_preference_select table, keyed by function and holding one
 * package_name per row.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("scan_preference_select")
public class ScanPreferenceSelect extends BaseModel {
    @Column(isPrimaryKey = true)
    public String function;
    @Column
    public String package_name;
}
