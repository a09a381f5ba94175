/*
 * Row type for process_global_variate: a named string value tagged with an integer variate type.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;


@Table("process_global_variate")
public class ProcessGlobalVariate extends BaseModel {
    @Column
    public String name;
    @Column
    public String value;
    @Column
    public int variateType;
}
