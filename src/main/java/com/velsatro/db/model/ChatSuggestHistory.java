/*
 * Row model for chat_suggest_history that records, for one app package and chat target, the chat
 * tab type and button used, the chat history sent as a JSON string, and the suggestions returned
 * as a JSON string. Only the autoincrement id is a key.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

/**
 * The two JSON columns are stored as plain text; any parsing happens outside this class.
 */
@Table("chat_suggest_history")
public class ChatSuggestHistory extends BaseModel {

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
   * 聊天tab类型
   ***************************/
  @Column()
  public String chat_tab_type;

  /***************************
   * 聊天按钮名字，与{@link #chat_tab_type}配合使用
   ***************************/
  @Column()
  public String chat_button_name;

  /***************************
   * 聊天记录，格式为JSON string
   ***************************/
  @Column()
  public String chat_history_message;

  /***************************
   * 给用户的推荐项目，格式为JSON string
   ***************************/
  @Column()
  public String suggest_info_json;

}
