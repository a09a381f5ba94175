/*
 * A user_directive row keyed by a string, carrying sync state, timestamps and service details,
 * plus a directive list that travels only in memory.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

import java.util.List;

@Table("user_directive")
public class UserDirective extends BaseModel {

    public List<Directive> getDirectiveList() {
        return directiveList;
    }

    public UserDirective setDirectiveList(List<Directive> directiveList) {
        this.directiveList = directiveList;
        return this;
    }

    private List<Directive> directiveList;

    @Column(isPrimaryKey = true)
    public String key;

    @Column
    public boolean is_sync;

    @Column
    public long create_time;

    @Column
    public long update_time;

    @Column
    public String service_id;

    @Column
    public String service_name;

    @Column
    public int service_type;
}
