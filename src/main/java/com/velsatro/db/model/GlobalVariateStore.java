/*
 * Model annotated for the global_variate table that also serves as a ServiceVariate. The interface
 * getters and setters read and write the variate_type, name and value fields directly, so changes
 * made through the interface land in the same fields the columns are declared on.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("global_variate")
public class GlobalVariateStore extends BaseModel implements ServiceVariate {
    /**
     * Marked both autoincrement and primary key in its Column annotation.
     */
    @Column(isAutoincrement = true, isPrimaryKey = true)
    public long id;
    @Column
    public int variate_type;
    @Column
    public String name;
    @Column
    public String value;
    @Column
    public int split_string;

    /**
     * Returns an empty string regardless of the object's state.
     */
    public String getEmptyText() {
        return "";
    }

    /**
     * split_string has its own accessor pair outside the ServiceVariate overrides.
     */
    public int getSplitString() {
        return split_string;
    }

    public void setSplitString(int value) {
        this.split_string = value;
    }

    @Override
    public int getVariateType() {
        return variate_type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setVariateType(int variateType) {
        this.variate_type = variateType;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
