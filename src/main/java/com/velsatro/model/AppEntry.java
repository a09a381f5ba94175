/*
 * Plain public-field record of an app entry: id, name, pack, app_id and weight.
 */
package com.velsatro.model;

public class AppEntry {
    public int id;
    public String name;
    public String pack;
    public int app_id;
    public int weight;
}
