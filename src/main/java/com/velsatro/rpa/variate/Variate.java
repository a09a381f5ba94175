package com.velsatro.rpa.variate;

import com.google.gson.annotations.Expose;

/**
 * A variate of a shortcut as the shortcut's JSON carries it: a key that steps name it by, its
 * type (1 number, 2 string, 3 date, 4 time, 5 image, 6 file) and its value.
 */
public class Variate {
    @Expose
    public String key;
    @Expose
    public String name;
    @Expose
    public int type;
    @Expose
    public int scope;
    @Expose
    public String value;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getScope() {
        return scope;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
