/*
 * One secondary suggestion item, held in SuggestData.secondaryData. It has text and id, mode,
 * output state, error type, appended text, an index and like/dislike click flags, and every setter
 * returns this for chaining. Mode and state are plain ints with no constants of their own, so they
 * read 0 until set.
 */
package com.velsatro.chat.model;

public class SuggestSecondaryData {
    private String content;//对话文本内容
    private String id;//对话文本内容id
    private int mode;//对话文本内容生成方式，mode为1是对当前内容的全文refine，mode为2是对当前内容的续写
    private int errorType;//错误类型
    private int state;//对话文本内容输出状态
    private String appendContent;
    private int index;
    /**
     * hasClickLike and hasClickDislike are independent flags. Nothing here clears one when the
     * other is set, so both can be true at once.
     */
    private boolean hasClickLike;
    private boolean hasClickDislike;

    public String getAppendContent() {
        return appendContent;
    }

    public String getContent() {
        return content;
    }

    public int getErrorType() {
        return errorType;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getMode() {
        return mode;
    }

    public int getState() {
        return state;
    }

    public boolean isHasClickDislike() {
        return hasClickDislike;
    }

    public boolean isHasClickLike() {
        return hasClickLike;
    }

    public SuggestSecondaryData setAppendContent(String appendContent) {
        this.appendContent = appendContent;
        return this;
    }

    public SuggestSecondaryData setContent(String content) {
        this.content = content;
        return this;
    }

    public SuggestSecondaryData setErrorType(int errorType) {
        this.errorType = errorType;
        return this;
    }

    public SuggestSecondaryData setHasClickDislike(boolean hasClickDislike) {
        this.hasClickDislike = hasClickDislike;
        return this;
    }

    public SuggestSecondaryData setHasClickLike(boolean hasClickLike) {
        this.hasClickLike = hasClickLike;
        return this;
    }

    public SuggestSecondaryData setId(String id) {
        this.id = id;
        return this;
    }

    public SuggestSecondaryData setIndex(int index) {
        this.index = index;
        return this;
    }

    public SuggestSecondaryData setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public SuggestSecondaryData setState(int state) {
        this.state = state;
        return this;
    }
}
