/*
 * Model annotated for the match_action table, keyed by an int id, with a type field meant to hold
 * one of the TYPE values below and an int priority.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("match_action")
public class MatchAction extends BaseModel {
    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public String name;
    @Column
    public String data;
    @Column
    public String package_name;
    @Column
    public String shortcut;
    @Column
    public int type;
    @Column
    public int priority;
    @Column
    public String extract_pattern;
    /**
     * match_pattern carries no Column annotation, unlike the fields around it.
     */
    public String match_pattern;
    @Column
    public int para_extraction_mode;

    /**
     * The TYPE values run from 0 to 9 in steps of one; nothing in this class checks that type
     * holds one of them.
     */
    public static int TYPE_UNDEFINED = 0;
    public static int TYPE_DEFAULT = 1;
    public static int TYPE_OPEN_APP_SCAN = 2;
    public static int TYPE_UNINSTALL = 3;
    public static int TYPE_URI = 4;
    public static int TYPE_UNSAFE_URL = 5;
    public static int TYPE_FORBIDDEN_URL = 6;
    public static int TYPE_TEXT = 7;
    public static int TYPE_PARAMS_SCHEMA = 8;
    public static int TYPE_REGION = 9;
}
