/*
 * Row model for im_chat_draft that stores unsent draft text with the AI id, user id and AI type it
 * belongs to.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

/**
 * 对话页面待发送的消息
 */
@Table("im_chat_draft")
public class ChatDraftInfo extends BaseModel{
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;
    @Column
    public String ai_id;
    @Column
    public String user_id;
    @Column
    public String draft_content;
    @Column
    public int ai_type;
}
