/*
 * Database record for the chat_topic_info table, keeping the topic suggestion and topics text
 * beside the gathered content, its refined form and the gather mode, per app package and chat
 * target, keyed by an auto-increment id.
 */
package com.velsatro.chat.db.model;

import com.velsatro.base.db.annotation.Column;
import com.velsatro.base.db.annotation.Table;

import database.DbRecord;

@Table(value = "chat_topic_info")
public class ChatTopicInfo extends DbRecord {

    @Column(isAutoincrement = true, isPrimaryKey = true)
    public int id;

    @Column()
    public String chat_topic_suggest;

    @Column
    public String chat_topics;

    @Column
    public String gather_content;

    @Column
    public String gather_refining_content;

    @Column
    public String gather_mode;

    @Column
    public String app_package_name;

    @Column
    public String chat_target_name;
}
