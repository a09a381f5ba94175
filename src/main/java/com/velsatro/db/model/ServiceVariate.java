/*
 * Contract for a typed name/value variable that can be read and rewritten.
 */
package com.velsatro.db.model;

public interface ServiceVariate {

    int getVariateType();

    String getName();

    String getValue();

    void setVariateType(int type);

    void setName(String name);

    void setValue(String value);

}
