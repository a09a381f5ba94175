/*
 * Row model for block_tap_scene that holds a scene's text, info, priority and status. The
 * constants fix id -1 for the input-method scene and id 0 for the custom scene.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

/**
 * 被遮挡的场景
 */
@Table("block_tap_scene")
public class BlockTapScene extends BaseModel {
    /**
     * {@link #ID_INPUTMETHOD}, {@link #ID_CUSTOM}
     */
    @Column(isPrimaryKey = true)
    public int id;
    @Column
    public String scene;
    @Column
    public String info;
    /**
     * 决定权限类，值越大优先级越高
     */
    @Column
    public int priority;
    @Column
    public int status;
    public static final int ID_INPUTMETHOD = -1;
    public static final int ID_CUSTOM = 0;
}
