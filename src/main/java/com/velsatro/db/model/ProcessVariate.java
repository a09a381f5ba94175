/*
 * Row type for process_variate: a named string value with a variate type, tied to a shortcut by
 * its type and id.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;


@Table("process_variate")
public class ProcessVariate extends BaseModel {
    @Column
    public int shortcut_type;
    @Column
    public long shortcut_id;
    @Column
    public int variate_type;
    @Column
    public String name;
    @Column
    public String value;
}
