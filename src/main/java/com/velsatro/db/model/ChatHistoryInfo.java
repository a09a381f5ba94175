/*
 * Row model for im_chat_history with one row per chat message: the session id, user and AI ids, AI
 * type, message text, message state, message type and a timestamp. The integer codes for state,
 * type and AI type are not defined in this class.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("im_chat_history")
public class ChatHistoryInfo extends BaseModel {

    /**
     * 数据库中id
     */
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;

    /**
     * 对话的id
     */
    @Column
    public String session_id;

    /**
     * 消息的内容
     */
    @Column
    public String message_content;

    /**
     * 消息的状态
     */
    @Column
    public int message_state;

    /**
     * 时间戳
     */
    @Column
    public long timestamp;

    /**
     * ai的类型
     */
    @Column
    public int ai_type;

    /**
     * 对话用户的ID
     */
    @Column
    public String user_id;

    /**
     * 对话ai的ID
     */
    @Column
    public String ai_id;

    /**
     * 该条聊天记录的消息类型
     */
    @Column
    public int message_type;

}
