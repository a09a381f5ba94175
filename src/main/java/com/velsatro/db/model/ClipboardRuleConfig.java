/*
 * Row model for clipboard_rule_config that pairs a rule id with a match action id and declares no
 * primary key.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("clipboard_rule_config")
public class ClipboardRuleConfig extends BaseModel {

  @Column()
  public int rule_id;

  @Column()
  public int match_action_id;

}
