/*
 * Read-only category with an id, a display name and a weight, each returned by a camel-case
 * getter.
 */
package com.velsatro.model;

public class CategoryInfo {
    private int category_id;
    private String category_name;
    private int category_weight;

    public int getCategoryId() {
        return category_id;
    }

    public String getCategoryName() {
        return category_name;
    }

    public int getCategoryWeight() {
        return category_weight;
    }
}
