/*
 * Database record for the chat_gather_message_info table, holding gathered content text with the
 * app package name and chat target name it belongs to, keyed by an auto-increment id.
 */
package com.velsatro.chat.db.model;

import com.velsatro.base.db.annotation.Column;
import com.velsatro.base.db.annotation.Table;

import database.DbRecord;

@Table(value = "chat_gather_message_info")
public class ChatGatherMessageInfo extends DbRecord {

    @Column(isAutoincrement = true, isPrimaryKey = true)
    public int id;

    @Column()
    public String gather_content;

    @Column
    public String app_package_name;

    @Column
    public String chat_target_name;
}
