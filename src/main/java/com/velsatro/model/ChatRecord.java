/*
 * Read-only record of one saved chat exchange: user and conversation ids, assistant id and name,
 * sent text, word counts, the received data, personal and repeat flags, and a save time. Only some
 * of these fields have getters.
 */
package com.velsatro.model;

public class ChatRecord {
    private String uid;
    private String cid;
    private int assistant_id;
    private String track_type;
    private String assistant_name;
    private String send_text;
    private String send_words_count;
    private String reply_words_count;
    private String actual_words_count;
    private String recivew_data;
    private boolean is_personal;
    private boolean is_repeat_record;
    private long save_time;

    public int getAssistantId() {
        return assistant_id;
    }

    public String getRecivewData() {
        return recivew_data;
    }

    public long getSaveTime() {
        return save_time;
    }

    public String getSendText() {
        return send_text;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Both boolean getters return the fields whose names start with is_.
     */
    public boolean isPersonal() {
        return is_personal;
    }

    public boolean isRepeatRecord() {
        return is_repeat_record;
    }
}
