/*
 * Model annotated for the process_global_variate_use table; no column is marked primary key,
 * timestamp is the only field with a setter, and service_id and service_type have getters.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("process_global_variate_use")
public class GlobalVariateUse extends BaseModel {
    @Column
    public String service_id;
    @Column
    public int service_type;
    @Column
    public int variate_type;
    @Column
    public String name;
    @Column
    public long timestamp;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getServiceId() {
        return service_id;
    }
    public int getServiceType() {
        return service_type;
    }

}
