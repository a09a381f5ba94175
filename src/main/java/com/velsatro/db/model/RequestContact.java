/*
 * Model annotated for the request_contact table with an autoincrement id and a status column meant
 * to take one of the STATUS values.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("request_contact")
public class RequestContact extends BaseModel {
    public static final int STATUS_CREATE = 0;
    public static final int STATUS_READ = 1;
    public static final int STATUS_ACCEPT = 2;
    public static final int STATUS_REJECT = 3;
    public static final int STATUS_INVALID = 4;

    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;
    @Column
    public String phone;
    @Column
    public String uid;
    @Column
    public String login_id;
    @Column
    public String name;
    @Column
    public String relation;
    @Column
    public String portrait_md5;
    @Column
    public long time;
    @Column
    public String text;

    /**
     * An unset status is 0, which equals STATUS_CREATE, so a new object starts in that state.
     */
    @Column
    public int status;
}
