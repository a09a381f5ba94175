/*
 * Row model for the directive table that stores directive text, a user directive key and a weight.
 * It also holds an in-memory UserDirective and a Bundle of extras. Service name and type are read
 * through the attached UserDirective, so they depend on setUserDirective being called first.
 */
package com.velsatro.db.model;

import android.os.Bundle;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("directive")
public class Directive extends BaseModel {
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public long id;
    @Column
    public String directive;
    @Column
    public String user_directive_key;
    @Column
    public int weight;
    private UserDirective userDirective;
    private Bundle extras;

    /**
     * Creates the Bundle on first call and reuses it afterwards, so callers never get null and
     * their changes persist on this instance.
     */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    /**
     * Returns null until a UserDirective has been attached.
     */
    public String getServiceName() {
        if (userDirective == null) {
            return null;
        }
        return userDirective.service_name;
    }


    public UserDirective getUserDirective() {
        return userDirective;
    }

    public void setUserDirective(UserDirective userDirective) {
        this.userDirective = userDirective;
    }
    /**
     * Returns 0 until a UserDirective has been attached; otherwise returns that directive's
     * service_type.
     */
    public int getServiceType() {
        if (userDirective == null) {
            return 0;
        }
        return userDirective.service_type;
    }
}
