/*
 * Row model for clipboard_rule that holds a matching rule's value, pattern, info, label, priority,
 * status and category. It also carries two fields without @Column, the match action list and
 * config ids, for callers to fill.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

import java.util.List;

@Table("clipboard_rule")
public class ClipboardRule extends BaseModel {
  // 主键id
  @Column(isPrimaryKey = true)
  public int id;

  // 匹配的val值
  @Column()
  public String value;

  // 匹配的pattern
  @Column()
  public String match_pattern;

  // 文档说明
  @Column()
  public String info;

  // 匹配成功后展示的开关按钮名字
  @Column()
  public String label;
  // 规则的优先级, 数值越大执行的优先级越高
  @Column()
  public int priority;

  //规则的状态
  @Column()
  public int status;

  //匹配成功后，展示的标签类别
  @Column()
  public int category;

  // 匹配成功后，展示的行为列表
  public List<MatchAction> matchActionList;

  public int[] config_ids;
}
