/*
 * Persists a service variable as a service_variate row, adding the owning service's ID and type to
 * the name, value and variate type of the ServiceVariate contract. Because id is marked
 * autoincrement, createInsertSql leaves it out and the database supplies it.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("service_variate")
public class ServiceVariateStore extends BaseModel implements ServiceVariate {

    // 主键
    @Column(isAutoincrement = true, isPrimaryKey = true)
    public long id;

    @Column
    public String name;

    @Column
    public String value;

    @Column
    public int variate_type;

    // 服务ID
    @Column
    public String service_id;

    // 服务类型
    @Column
    public int service_type;


    /**
     * The service setters return this so they can be chained after construction, unlike the
     * interface setters, which return nothing.
     */
    public ServiceVariateStore setServiceId(String service_id) {
        this.service_id = service_id;
        return this;
    }

    public ServiceVariateStore setServiceType(int service_type) {
        this.service_type = service_type;
        return this;
    }

    @Override
    public int getVariateType() {
        return variate_type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getServiceId() {
        return service_id;
    }

    public int getServiceType() {
        return service_type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setVariateType(int type) {
        this.variate_type = type;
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
