/*
 * Holds one later alternative for a suggestion: its text, appended text, id, state, mode, error
 * type and position, and whether the user has already liked or disliked it. SuggestData keeps
 * these entries in its secondaryData list. Every setter returns this, so an entry can be built in
 * one chain.
 */
package chat.model;

public class SuggestSecondaryData {
    private String content;
    private String appendContent;
    private String id;
    /**
     * 当前哪个状态
     */
    private int state;
    /**
     * 替换模式、追加模式
     */
    private int mode;
    /**
     * mode为MODE_REPLACE时使用
     */
    private int errorType;
    /**
     * 顺序
     */
    private int index;
    /**
     * 是否已经点赞过
     */
    private boolean hasClickLike;
    /**
     * 是否已经点踩过
     */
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

    /**
     * The like and dislike flags are independent booleans. Nothing here clears one when the other
     * is set, so both can be true at once.
     */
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

    /**
     * Stores any int, so two entries with the same index are not rejected.
     */
    public SuggestSecondaryData setIndex(int index) {
        this.index = index;
        return this;
    }

    /**
     * Accepts any int; the mode values are constants on SuggestData, not on this class.
     */
    public SuggestSecondaryData setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public SuggestSecondaryData setState(int state) {
        this.state = state;
        return this;
    }
}
