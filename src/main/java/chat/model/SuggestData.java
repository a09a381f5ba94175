/*
 * Tracks one suggestion as it is requested, streamed and shown: its text and id, the style and
 * type asked for, a state and a mode drawn from the constants at the top, request counters, and
 * data kept for retries, history and later alternatives in secondaryData. Every setter returns
 * this for chaining. The getSuggestContent/setSuggestContent and getSuggestId/setSuggestId pairs
 * read and write the content and id fields, so they act as aliases of getContent/setContent and
 * getId/setId.
 */
package chat.model;

import java.util.List;

public class SuggestData {
    /**
     * Values for the state field. A new instance has state 0, which matches none of them until
     * setState is called.
     */
    public static final int STATE_START = 1;
    public static final int STATE_PRINTING = 2;
    public static final int STATE_END = 3;
    public static final int STATE_REPLACE = 4;
    public static final int STATE_CANCEL = 5;

    // 替换建议内容
    // 换一个可能会用到
    public static final int MODE_REPLACE = 1;
    // 追加建议内容
    // 较长文本可能会用到
    public static final int MODE_APPEND = 2;

    /**
     * Values for requestType. Because an int starts at 0, a suggestion built without
     * setRequestType already counts as REQUEST_TYPE_MORE.
     */
    public static final int REQUEST_TYPE_MORE = 0;
    public static final int REQUEST_TYPE_RETRY = 1;

    /**
     * Plain counters. Nothing here increments them, so callers must pass the new totals through
     * the setters.
     */
    private int requestCount;
    private int requestSuccessCount;

    private String content;
    private String id;
    private String suggestContent;
    private String suggestId;
    /**
     * Meant to hold MODE_REPLACE or MODE_APPEND, but a new instance reads 0, which is neither.
     */
    private int mode;
    /**
     * mode为MODE_REPLACE时使用
     */
    private int errorType;
    private String style;
    private String type;
    private int state;
    private String inputContent;
    /**
     * append模式下追加的建议内容
     */
    private String appendContent;
    private int index;
    private int count;
    private int depth;
    /**
     * A list of indexes stored by reference through setHasRecordIndex; it stays null until set.
     */
    private List<Integer> hasRecordIndex;
    private String labelColor;
    private String labelTextColor;
    private String userInfo;

    /**
     * 该建议接口针对的是哪种界面
     * input、buttons、topic、analyzer、more
     */
    private String tabType;

    /**
     * 该建议请求对应的请求类型，主要是为了重试
     */
    private int requestType;

    /**
     * 对应的分析内容，用于重试
     */
    private String gatherUserInfo;

    private String messages;

    /**
     * 为true时，表示在卡片刷新时，该建议应该显示，直到有一条真的、非历史、内容不为空的数据到来
     */
    private boolean isHistory;

    /**
     * Kept apart from state == STATE_END. The two are set independently, and nothing here keeps
     * them in step.
     */
    private boolean isEnd;

    /**
     * 当前建议的非第一次识别建议缓存数据
     */
    private List<SuggestSecondaryData> secondaryData;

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
     * Returns content rather than the suggestContent field, so it always agrees with getContent.
     */
    public String getSuggestContent() {
        return content;
    }

    /**
     * Returns id, so it always agrees with getId.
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

    /**
     * Keeps the given list itself, so SuggestSecondaryData entries added to it later also show up
     * here and in toString.
     */
    public SuggestData setSecondaryData(List<SuggestSecondaryData> secondaryData) {
        this.secondaryData = secondaryData;
        return this;
    }

    /**
     * Accepts any int. Nothing here checks the value against the STATE_ constants or enforces the
     * order from start to end.
     */
    public SuggestData setState(int state) {
        this.state = state;
        return this;
    }

    public SuggestData setStyle(String style) {
        this.style = style;
        return this;
    }

    /**
     * Overwrites content, the same field setContent writes, so whichever of the two calls runs
     * last wins.
     */
    public SuggestData setSuggestContent(String suggestContent) {
        this.content = suggestContent;
        return this;
    }

    /**
     * Overwrites id, the same field setId writes, so the later call wins.
     */
    public SuggestData setSuggestId(String suggestId) {
        this.id = suggestId;
        return this;
    }

    /**
     * Free text; the five documented values match the TAB_TYPE_ constants of TabsData, which can
     * be passed here to avoid typos.
     */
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

    @Override
    public String toString() {
        // Lists most fields. secondaryData prints through the list's toString, and because
        // SuggestSecondaryData defines no toString, its entries appear as a class name and hash.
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
