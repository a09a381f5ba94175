/*
 * Database record for the chat_suggest_history table, storing a chat history message and its
 * suggestion as a JSON string, tagged with the app package, chat target, tab type and button name,
 * under an auto-increment key.
 */
package com.velsatro.chat.db.model;

import com.velsatro.base.db.annotation.Column;
import com.velsatro.base.db.annotation.Table;

import database.DbRecord;

@Table(value = "chat_suggest_history")
public class ChatSuggestHistory extends DbRecord {

    @Column(isAutoincrement = true, isPrimaryKey = true)
    public int id;

    @Column()
    public String chat_history_message;

    @Column
    public String suggest_info_json;

    @Column
    public String app_package_name;

    @Column
    public String chat_target_name;

    @Column
    public String chat_tab_type;

    @Column
    public String chat_button_name;
}
