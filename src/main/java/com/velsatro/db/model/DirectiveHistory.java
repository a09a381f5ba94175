/*
 * Row model for directive_history keyed by the directive text itself, storing a service id, a
 * service type and an update time.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("directive_history")
public class DirectiveHistory extends BaseModel{
    @Column
    public String service_id;
    @Column(isPrimaryKey = true)
    public String directive;
    @Column
    public int service_type;
    @Column
    public long update_time;
}
