/*
 * Database record for the chat_suggest_config table, where each row is one config item with an id,
 * a name and an integer state, placed at an integer index within a named item group and scoped by
 * group name and app package, under an auto-increment key.
 */
package com.velsatro.chat.db.model;

import com.velsatro.base.db.annotation.Column;
import com.velsatro.base.db.annotation.Table;

import database.DbRecord;

@Table(value = "chat_suggest_config")
public class ChatSuggestConfig extends DbRecord {
    @Column(isAutoincrement = true, isPrimaryKey = true)
    public int id;

    @Column()
    public String group_name;

    @Column
    public String app_package_name;

    @Column
    public String config_item_group_name;

    @Column
    public int config_item_group_index;

    @Column
    public String config_item_id;

    @Column
    public String config_item_name;

    @Column
    public int config_item_state;
}
