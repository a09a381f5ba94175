/*
 * Model annotated for the local_phone_contact table, keyed by the phone string; every other field
 * is a plain string column such as name, uid, email and portrait_md5.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("local_phone_contact")
public class LocalPhoneContact extends BaseModel {
    @Column(isPrimaryKey = true)
    public String phone;
    @Column
    public String name;
    @Column
    public String uid;
    @Column
    public String local_id;
    @Column
    public String email;
    @Column
    public String local_name;
    @Column
    public String local_name_label;
    @Column
    public String portrait_md5;
}
