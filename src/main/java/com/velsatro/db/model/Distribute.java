/*
 * Row model for the distribute table that describes one distributed entry with its name, text,
 * display type, package, skill name, icon, status, category and priority. The TYPE_ constants give
 * the display-type codes, and CATEGORY_TAKEOUT_COUPONS is one category code. The id key is not
 * autoincrement.
 */
package com.velsatro.db.model;

import com.velsatro.ReflectModel;
import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

import java.util.List;

@ReflectModel
@Table("distribute")
public class Distribute extends BaseModel {

    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public String name;
    @Column
    public String txt;
    @Column
    public int type;
    @Column
    public String package_name;
    @Column
    public String skillname;
    @Column
    public String icon;
    @Column
    public int status;
    @Column
    public int category;
    @Column
    public int priority;

    public static final int TYPE_DISPLAY_IN_PAGE = 1;
    public static final int TYPE_DISPLAY_BY_APP = 2;
    public static final int TYPE_DISPLAY_BY_ACTIVITY = 3;

    public static final int CATEGORY_TAKEOUT_COUPONS = 1;


    public List<DistributeShortcut> shortcut_list;

}
