/*
 * Converts action keys between a comma-separated string (type, then id, then an optional uid) and
 * an ActionKey object. parse cuts the string with split, reads the first part as the int type and
 * keeps id and uid as strings. serialize and join build the same text back, leaving out the uid
 * part when it is empty. The numeric accessors re-parse the string id on every call, and the
 * setters return this so calls can be chained.
 */
package com.velsatro.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionKey {
    public static final long ACTION_ASSISTANT_ID_CHAT_OVERLAY = 4L;
    public static final long ACTION_ASSISTANT_ID_CHAT_TOPIC_OVERLAY = 5L;
    public static final long ACTION_ASSISTANT_ID_OVERLAY = 1L;
    public static final long ACTION_ASSISTANT_ID_SCANNER = 0L;
    public static final long ACTION_ASSISTANT_ID_TEXT_DIRECTIVE = 3L;
    public static final long ACTION_ASSISTANT_ID_VOICE_DIRECTIVE = 2L;
    public static final long ACTION_ASSISTANT_UNLOCK_STYLE_CIRCLE_BREATHE = 13L;
    public static final long ACTION_ASSISTANT_UNLOCK_STYLE_GREEN_DOT = 11L;
    public static final long ACTION_ASSISTANT_UNLOCK_STYLE_WAVINESS = 12L;
    public static final int ACTION_GROUP_TYPE_ASSISTANT = 1002;
    public static final int ACTION_GROUP_TYPE_DISPLAY_CODE = 1003;
    public static final int ACTION_GROUP_TYPE_EMPTY = 1100;
    public static final int ACTION_GROUP_TYPE_NONE = 1001;
    public static final int ACTION_GROUP_TYPE_SHORTCUT = 1004;
    public static final int ACTION_TYPE_APP_SKILL = 4;
    public static final int ACTION_TYPE_ASSISTANT = 0;
    public static final int ACTION_TYPE_CUSTOM_SHORTCUT = 7;
    public static final int ACTION_TYPE_FAVOR_PROCESS = 13;
    public static final int ACTION_TYPE_MARKET_SHORTCUT = 10;
    public static final int ACTION_TYPE_MENU_SHORTCUT = 1;
    public static final int ACTION_TYPE_MYSELF_PIC = 8;
    public static final int ACTION_TYPE_NONE = -1;
    public static final int ACTION_TYPE_OPEN_APP = 11;
    private String actionId;
    private int actionType;
    private String actionUid;

    /**
     * Returns null when the key yields fewer than two parts (null, empty, or no comma) or when the
     * type part is not an int; e.g. "4,12,u1" gives type 4, id "12", uid "u1", while "x,12" gives
     * null.
     */
    public static ActionKey parse(String key) {
        String[] arr = split(key);
        if (arr.length < 2) {
            return null;
        }
        try {
            ActionKey result = new ActionKey();
            result.setActionType(Integer.parseInt(arr[0]));
            result.setActionId(arr[1]);
            if (arr.length > 2) {
                result.setActionUid(arr[2]);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null actionId is written as the text "null" by string concatenation; join(4, "12", null)
     * gives "4,12" and join(4, "12", "u1") gives "4,12,u1".
     */
    public static String join(int actionType, String actionId, String actionUid) {
        if (TextUtils.isEmpty(actionUid)) {
            return "" + actionType + "," + actionId;
        }
        return "" + actionType + "," + actionId + "," + actionUid;
    }

    /**
     * A null key gives an empty string, which parse turns back into null.
     */
    public static String serialize(ActionKey key) {
        if (key == null) {
            return "";
        }
        return join(key.getActionType(), key.getActionId(), key.getActionUid());
    }

    // Splits on commas into at most three parts; everything after the second comma stays one part.
    public static String[] split(String key) {
        // Traces: "4,12,a,b" gives ["4","12","a,b"]; "4,,u" keeps the empty id as ["4","","u"];
        // "4,12," stops at the second comma with nothing left and gives just ["4","12"]; a null or
        // empty key gives an empty array.
        List<String> arr = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            int start = 0;
            for (int i = 0; i < key.length(); i++) {
                if (key.substring(i, i + 1).equals(",")) {
                    arr.add(key.substring(start, i));
                    start = i + 1;
                }
                if (arr.size() == 2) {
                    if (start < key.length()) {
                        arr.add(key.substring(start));
                        start = key.length();
                    }
                    break;
                }
            }
            // Adds the tail after the last comma when the loop ended with fewer than two parts;
            // after the break start equals the length, so nothing is added twice.
            if (start < key.length()) {
                arr.add(key.substring(start));
            }
        }
        return (String[]) arr.toArray(new String[0]);
    }

    public String getActionId() {
        return this.actionId;
    }

    public int getActionType() {
        return this.actionType;
    }

    public String getActionUid() {
        return this.actionUid;
    }

    /**
     * Returns 0 both for an id of "0" and for a null or non-numeric id, so the two cases look the
     * same here.
     */
    public int getIntActionId() {
        return parseIntActionId(0);
    }

    public int parseIntActionId(int defaultValue) {
        try {
            return Integer.parseInt(this.actionId);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLongActionId() {
        return parseLongActionId(0);
    }

    public long parseLongActionId(long defaultValue) {
        try {
            return Long.parseLong(this.actionId);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * False for a null, empty or non-numeric id, so such a key never matches even 0, whereas
     * getLongActionId yields 0 in those cases.
     */
    public boolean matchesActionId(long actionId) {
        boolean z = false;
        if (TextUtils.isEmpty(this.actionId)) {
            return false;
        }
        try {
            if (Long.parseLong(this.actionId) == actionId){
                z = true;
            }
            return z;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the decimal string, e.g. 5L becomes "5", which matchesActionId(5) and getLongActionId
     * read back.
     */
    public ActionKey setActionId(long actionId) {
        this.actionId = actionId+"";
        return this;
    }

    public ActionKey setActionId(String actionId) {
        this.actionId = actionId;
        return this;
    }

    public ActionKey setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    public ActionKey setActionUid(String actionUid) {
        this.actionUid = actionUid;
        return this;
    }
}
