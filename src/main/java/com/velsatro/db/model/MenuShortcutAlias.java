/*
 * Model annotated for the menu_shortcut_alias table: a named, weighted entry keyed by its own id
 * that refers to a shortcut_id.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("menu_shortcut_alias")
public class MenuShortcutAlias extends BaseModel {
    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public String name;
    @Column
    public int weight;
    @Column
    public int shortcut_id;
}
