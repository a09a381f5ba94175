/*
 * Row model for the contact table holding one contact's uid, host id, name, alias, portrait md5,
 * relation, login id, role, email, phone, gender, status and weight. The long id is a primary key
 * but is not autoincrement.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("contact")
public class Contact extends BaseModel{
    @Column(isPrimaryKey = true)
    public long id;
    @Column
    public String uid;
    @Column
    public String host_id;
    @Column
    public String name;
    @Column
    public String alias;
    @Column
    public String portrait_md5;
    @Column
    public String relation;
    @Column
    public String login_id;
    @Column
    public int role;
    @Column
    public String email;
    @Column
    public String phone;
    @Column
    public int gender;
    @Column
    public int status;
    @Column
    public int weight;
}
