/*
 * Holds display code keys and a maximum code count, set through chained setters that each return
 * this; there are no getters.
 */
package com.velsatro.model;

import java.util.List;

public class DisplayCodeConfig {
    private List<String> displayCodeKeys;

    private int maxCodeCount;

    public DisplayCodeConfig setDisplayCodeKeys(List<String> displayCodeKeys){
        this.displayCodeKeys = displayCodeKeys;
        return this;
    }

    public DisplayCodeConfig setMaxCodeCount(int maxCodeCount){
        this.maxCodeCount = maxCodeCount;
        return this;
    }
}
