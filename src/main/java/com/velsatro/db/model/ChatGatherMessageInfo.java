/*
 * Row model for chat_gather_message_info that stores gathered chat content together with the app
 * package name and the chat target it came from. The autoincrement id is its only primary key.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("chat_gather_message_info")
public class ChatGatherMessageInfo extends BaseModel {

    /***************************
     * 主键id
     ***************************/
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;

    /***************************
     * 包名
     ***************************/
    @Column()
    public String app_package_name;

    /***************************
     * 聊天对象
     ***************************/
    @Column()
    public String chat_target_name;

    /***************************
     * 采集内容
     ***************************/
    @Column()
    public String gather_content;



}
