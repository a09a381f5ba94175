/*
 * Model annotated for the scan_preference table with chainable setters that each return this, so a
 * value can be built as new ScanPreference().setFunction(f).setPackageName(p); no field is marked
 * primary key.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("scan_preference")
public class ScanPreference extends BaseModel {
    @Column
    public String function;
    @Column
    public String package_name;
    @Column
    public String app_name;
    /**
     * rule_id has no Column annotation, unlike the three fields above.
     */
    public String rule_id;

    public String getFunction() {
        return function;
    }

    public String getRuleId() {
        return rule_id;
    }

    public ScanPreference setAppName(String appName) {
        this.app_name = appName;
        return this;
    }

    public ScanPreference setFunction(String function) {
        this.function = function;
        return this;
    }

    public ScanPreference setPackageName(String packageName) {
        this.package_name = packageName;
        return this;
    }

    public ScanPreference setRuleId(String ruleId) {
        this.rule_id = ruleId;
        return this;
    }

    public String getAppName() {
        return app_name;
    }

    public String getPackageName() {
        return package_name;
    }
}
