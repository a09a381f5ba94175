/*
 * Wraps one DisplayCodeConfig in a package-private field, set through a chained setter that
 * returns the builder.
 */
package com.velsatro.model;

public class DisplayCodeInfoBuilder {
    DisplayCodeConfig userDisplayCodeInfo;
    public DisplayCodeInfoBuilder(){}
    public DisplayCodeInfoBuilder setDisplayCodeInfo(DisplayCodeConfig userDisplayCodeInfo){
        this.userDisplayCodeInfo = userDisplayCodeInfo;
        return this;
    }
}
