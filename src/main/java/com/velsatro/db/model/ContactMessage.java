/*
 * Row model for contact_message that stores a message for a contact uid with its type, time,
 * status and text. TYPE_VIDEO_CHAT and the STATUS_READ and STATUS_UNREAD codes give known values
 * for type and status.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("contact_message")
public class ContactMessage extends BaseModel{
    @Column(isPrimaryKey = true, isAutoincrement = true)
    public long id;
    @Column
    public String uid;
    @Column
    public int type;
    @Column
    public long time;
    @Column
    public int status;
    @Column
    public String message;

    public static int TYPE_VIDEO_CHAT = 1;

    public static int STATUS_READ = 1;
    public static int STATUS_UNREAD = 0;
}
