/*
 * Public-field rule tied to a homepage entry through homepage_id, with a type, a time and data.
 */
package com.velsatro.model;

public class HomepageRule {
    public long id;
    public long homepage_id;
    public int type;
    public long time;
    public String data;
}
