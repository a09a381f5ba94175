/*
 * Row model for chat_topic_info that stores, for an app package and chat target, the gather mode,
 * the raw gathered content, a refined version of that content, the derived chat topics and the
 * topic suggestions. Only the autoincrement id is a key.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

/**
 * Every field here is a public string or int column; the class adds no methods beyond BaseModel.
 */
@Table("chat_topic_info")
public class ChatTopicInfo extends BaseModel{

    /***************************
     * 主键id
     ***************************/
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public int id;

    /***************************
     * 应用的包名
     ***************************/
    @Column()
    public String app_package_name;

  /***************************
   * 聊天对象
   ***************************/
    @Column()
    public String chat_target_name;

  /***************************
   * 聊天采集模式 粗筛/精筛
   ***************************/
    @Column()
    public String gather_mode;

    /***************************
   * 采集内容
   ***************************/
  @Column()
  public String gather_content;

  /***************************
   * 采集内容精筛
   ***************************/
  @Column()
  public String gather_refining_content;

  /***************************
   * 聊天主题
   ***************************/
  @Column()
  public String chat_topics;

  /***************************
   * 聊天主题建议
   ***************************/
  @Column()
  public String chat_topic_suggest;
}
