/*
 * Carries one topic update: its text, an error type, and a mode saying whether it is a single live
 * update or a batch. Setters return this for chaining. Unset ints read 0, which for mode means the
 * single, live case.
 */
package chat.model;

public class TopicReceiveData {
    /**
     * 用于展示的话题文本内容
     */
    private String content;
    /**
     * error，重新获取logo等
     */
    private int errorType;
    /**
     * 本次话题更新的模式 0，单条，实时更新
     * 1，多条，不实时更新，一次性给予new、hot各6条
     */
    private int mode;

    public String getContent() {
        return content;
    }

    public int getErrorType() {
        return errorType;
    }

    public int getMode() {
        return mode;
    }

    public TopicReceiveData setContent(String content) {
        this.content = content;
        return this;
    }

    public TopicReceiveData setErrorType(int errorType) {
        this.errorType = errorType;
        return this;
    }

    /**
     * Stores any int, although only 0 and 1 have a documented meaning.
     */
    public TopicReceiveData setMode(int mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public String toString() {
        return "TopicReceiveData{" +
                "content='" + content + '\'' +
                ", mode=" + mode +
                ", errorType=" + errorType +
                '}';
    }
}
