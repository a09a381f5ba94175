/*
 * State for one generated suggestion and the request that produced it. It covers the text and id,
 * generation mode, output state, error type, paging fields, label colours, request counters,
 * secondary items and the context strings sent with the request. Every setter returns this for
 * chaining. The int constants give values for requestType, mode and state. None of the constants
 * is checked by the setters, so any int may be stored.
 */
package com.velsatro.chat.model;

import java.util.List;

public class SuggestData {
    /**
     * Equals the int default, so a new instance reports REQUEST_TYPE_MORE until setRequestType is
     * called.
     */
    public static final int REQUEST_TYPE_MORE = 0;
    public static final int REQUEST_TYPE_RETRY = 1;

    /**
     * Values for the mode field. A new instance holds 0, which matches neither constant.
     */
    public static final int MODE_REPLACE = 1;
    public static final int MODE_APPEND = 2;

    /**
     * Values for the state field, numbered 1 to 5. The default 0 matches none of them, so a
     * never-updated instance is in no named state.
     */
    public static final int STATE_START = 1;
    public static final int STATE_PRINTING = 2;
    public static final int STATE_END = 3;
    public static final int STATE_REPLACE = 4;
    public static final int STATE_CANCEL = 5;

    private String content;//对话文本内容
    private String id;//对话文本内容id
    /**
     * Not read or written by any accessor. getSuggestContent and setSuggestContent use content
     * instead, so this field stays null and appears as null in toString.
     */
    private String suggestContent;//推荐的对话文本内容
    /**
     * Likewise unused by the accessors, which go through id, so it stays null.
     */
    private String suggestId;//推荐的对话文本内容id
    private int mode;//对话文本内容生成方式，mode为1是对当前内容的全文refine，mode为2是对当前内容的续写
    private int errorType;//错误类型
    private String style;
    private String type;
    private int state;//对话文本内容输出状态
    private String userInfo;
    private String appendContent;
    private String inputContent;
    private int index;
    private int count;
    private int depth;
    private boolean isEnd;
    private String labelColor;
    private String labelTextColor;
    /**
     * Separate from isEnd. Each flag is set by its own setter.
     */
    private boolean isHistory;
    /**
     * requestCount and requestSuccessCount are separate counters with no code here keeping them in
     * step. Neither is incremented by this class, and both are only assigned whole values through
     * their setters.
     */
    private int requestCount;
    private int requestSuccessCount;//成功次数
    private List<SuggestSecondaryData> secondaryData;
    private String tabType;
    private int requestType;
    /**
     * Stored and returned as the same list object, and null until set.
     */
    private List<Integer> hasRecordIndex;

    private String messages;
    private String gatherUserInfo;

    public String getAppendContent() {
        return appendContent;
    }

    public String getContent() {
        return content;
    }

    public int getCount() {
        return count;
    }

    public int getDepth() {
        return depth;
    }

    public int getErrorType() {
        return errorType;
    }

    public String getGatherUserInfo() {
        return gatherUserInfo;
    }

    public List<Integer> getHasRecordIndex() {
        return hasRecordIndex;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getInputContent() {
        return inputContent;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public String getLabelTextColor() {
        return labelTextColor;
    }

    public String getMessages() {
        return messages;
    }

    public int getMode() {
        return mode;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getRequestSuccessCount() {
        return requestSuccessCount;
    }

    public int getRequestType() {
        return requestType;
    }

    public List<SuggestSecondaryData> getSecondaryData() {
        return secondaryData;
    }

    public int getState() {
        return state;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Returns content, not the suggestContent field. For example, after setContent("hi"),
     * getSuggestContent() also returns "hi".
     */
    public String getSuggestContent() {
        return content;
    }

    /**
     * Returns id, so getId() and getSuggestId() always give the same value.
     */
    public String getSuggestId() {
        return id;
    }

    public String getTabType() {
        return tabType;
    }

    public String getType() {
        return type;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public SuggestData setAppendContent(String appendContent) {
        this.appendContent = appendContent;
        return this;
    }

    public SuggestData setContent(String content) {
        this.content = content;
        return this;
    }

    public SuggestData setCount(int count) {
        this.count = count;
        return this;
    }

    public SuggestData setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public SuggestData setEnd(boolean end) {
        isEnd = end;
        return this;
    }

    public SuggestData setErrorType(int errorType) {
        this.errorType = errorType;
        return this;
    }

    public SuggestData setGatherUserInfo(String gatherUserInfo) {
        this.gatherUserInfo = gatherUserInfo;
        return this;
    }

    public SuggestData setHasRecordIndex(List<Integer> hasRecordIndex) {
        this.hasRecordIndex = hasRecordIndex;
        return this;
    }

    public SuggestData setHistory(boolean history) {
        isHistory = history;
        return this;
    }

    public SuggestData setId(String id) {
        this.id = id;
        return this;
    }

    public SuggestData setIndex(int index) {
        this.index = index;
        return this;
    }

    public SuggestData setInputContent(String inputContent) {
        this.inputContent = inputContent;
        return this;
    }

    public SuggestData setLabelColor(String labelColor) {
        this.labelColor = labelColor;
        return this;
    }

    public SuggestData setLabelTextColor(String labelTextColor) {
        this.labelTextColor = labelTextColor;
        return this;
    }

    public SuggestData setMessages(String messages) {
        this.messages = messages;
        return this;
    }

    public SuggestData setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public SuggestData setRequestCount(int requestCount) {
        this.requestCount = requestCount;
        return this;
    }

    public SuggestData setRequestSuccessCount(int requestSuccessCount) {
        this.requestSuccessCount = requestSuccessCount;
        return this;
    }

    public SuggestData setRequestType(int requestType) {
        this.requestType = requestType;
        return this;
    }

    public SuggestData setSecondaryData(List<SuggestSecondaryData> secondaryData) {
        this.secondaryData = secondaryData;
        return this;
    }

    public SuggestData setState(int state) {
        this.state = state;
        return this;
    }

    public SuggestData setStyle(String style) {
        this.style = style;
        return this;
    }

    /**
     * Writes content, overwriting any value set through setContent, since both setters share that
     * one field.
     */
    public SuggestData setSuggestContent(String suggestContent) {
        this.content = suggestContent;
        return this;
    }

    /**
     * Writes id, so it and setId replace each other's value.
     */
    public SuggestData setSuggestId(String suggestId) {
        this.id = suggestId;
        return this;
    }

    public SuggestData setTabType(String tabType) {
        this.tabType = tabType;
        return this;
    }

    public SuggestData setType(String type) {
        this.type = type;
        return this;
    }

    public SuggestData setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    /**
     * Leaves out userInfo, isEnd, isHistory, tabType, requestType, hasRecordIndex, messages and
     * gatherUserInfo. suggestContent and suggestId print as null even after their setters run,
     * because those setters write content and id.
     */
    @Override
    public String toString() {
        return "SuggestData{" +
                "content='" + content + '\'' +
                ", id='" + id + '\'' +
                ", suggestContent='" + suggestContent + '\'' +
                ", suggestId='" + suggestId + '\'' +
                ", mode=" + mode +
                ", errorType=" + errorType +
                ", style='" + style + '\'' +
                ", type='" + type + '\'' +
                ", state=" + state +
                ", inputContent='" + inputContent + '\'' +
                ", appendContent='" + appendContent + '\'' +
                ", index=" + index +
                ", count=" + count +
                ", depth=" + depth +
                ", labelColor='" + labelColor + '\'' +
                ", labelTextColor='" + labelTextColor + '\'' +
                ", requestCount=" + requestCount +
                ", requestSuccessCount=" + requestSuccessCount +
                ", secondaryData=" + secondaryData +
                '}';
    }
}
