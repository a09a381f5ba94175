/*
 * Holds the settings of one prompt shown to the user: text, two button labels and the boolean
 * result each button reports, show time, timeout and a type code. Setters return this so a prompt
 * can be built in one chain. The expression content is kept only as a JSON string in contentData.
 * setExpressionContent writes that string and getExpressionContent parses it back on each call, so
 * the list is stored as a plain string field.
 */
package com.velsatro.rpa.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import util.ListUtils;

import java.util.List;

public class AlertInfo {
    @Expose
    private String content;
    @Expose
    private String firstButtonText;
    @Expose
    private String secondButtonText;
    @Expose
    private boolean firstButtonResult;
    @Expose
    private boolean secondButtonResult;
    @Expose
    private long showTime;
    @Expose
    private long timeout;
    @Expose
    private int type;
    @Expose
    private String contentData;

    /**
     * Values for type; typeToString has a label only for confirm and toast.
     */
    public static final int TYPE_CONFIRM = 1;
    public static final int TYPE_ALERT = 2;
    public static final int TYPE_DELETE = 3;
    public static final int TYPE_TOAST = 4;

    /**
     * Returns a Chinese display label for TYPE_CONFIRM and TYPE_TOAST. TYPE_ALERT, TYPE_DELETE and
     * any other value give an empty string.
     */
    public static String typeToString(int type) {
        switch (type) {
            case TYPE_CONFIRM:
                return "确认提示";
            case TYPE_TOAST:
                return "简单提示";
        }
        return "";
    }

    public String getContent() {
        return content;
    }

    /**
     * Parses contentData on every call, so each call builds a new list. A null or unparsable
     * string gives an empty list instead of null or an exception.
     */
    public List<ExpressionInfo> getExpressionContent() {
        Gson gson = new Gson();

        try {
            List<ExpressionInfo> result = gson.fromJson(contentData, new TypeToken<List<ExpressionInfo>>() {
            }.getType());

            return result == null ? ListUtils.emptyList() : result;
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public String getFirstButtonText() {
        return firstButtonText;
    }

    public String getSecondButtonText() {
        return secondButtonText;
    }

    public long getShowTime() {
        return showTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getType() {
        return type;
    }

    public boolean isFirstButtonResult() {
        return firstButtonResult;
    }

    public boolean isSecondButtonResult() {
        return secondButtonResult;
    }

    public AlertInfo setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * Stores the list as JSON text. Passing null stores the text null, which getExpressionContent
     * reads back as an empty list.
     */
    public AlertInfo setExpressionContent(List<ExpressionInfo> expressionContent) {
        Gson gson = new Gson();
        this.contentData = gson.toJson(expressionContent);
        return this;
    }

    public AlertInfo setFirstButtonResult(boolean firstButtonResult) {
        this.firstButtonResult = firstButtonResult;
        return this;
    }

    public AlertInfo setFirstButtonText(String firstButtonText) {
        this.firstButtonText = firstButtonText;
        return this;
    }

    public AlertInfo setSecondButtonResult(boolean secondButtonResult) {
        this.secondButtonResult = secondButtonResult;
        return this;
    }

    public AlertInfo setSecondButtonText(String secondButtonText) {
        this.secondButtonText = secondButtonText;
        return this;
    }

    public AlertInfo setShowTime(long showTime) {
        this.showTime = showTime;
        return this;
    }

    public AlertInfo setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public AlertInfo setType(int type) {
        this.type = type;
        return this;
    }
}
