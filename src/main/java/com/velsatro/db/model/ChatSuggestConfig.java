/*
 * Row model for chat_suggest_config with one row per suggestion config item. Each row holds the
 * item's id and name, a group name, a separate item group name and group index, an on/off state
 * stored as an int, and the app package it applies to. Only the autoincrement id is a key.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("chat_suggest_config")
public class ChatSuggestConfig extends BaseModel {

  /***************************
   * 主键id
   ***************************/
  @Column(isPrimaryKey = true, isAutoincrement = true)
  public int id;

  /***************************
   * 配置项组名
   ***************************/
  @Column()
  public String group_name;

  /***************************
   * 配置项id
   ***************************/
  @Column()
  public String config_item_id;

  /***************************
   * 配置项名字
   ***************************/
  @Column()
  public String config_item_name;

  /***************************
   * 配置项组名
   ***************************/
  @Column()
  public String config_item_group_name;

  /***************************
   * 配置项组id
   ***************************/
  @Column()
  public int config_item_group_index;

  /***************************
   * 配置项开关状态
   ***************************/
  @Column()
  public int config_item_state;

  /***************************
   * 应用的包名
   ***************************/
  @Column()
  public String app_package_name;
}
