/*
 * Holds the settings for one prompt: its text, a type code, a timeout, and up to two buttons, each
 * with a label and a boolean result. Every instance field carries @Expose, so a Gson instance that
 * only serializes exposed fields writes and reads all of them. Each setter returns the same
 * object, so a prompt can be built in one chained expression, such as new
 * AlertInfo().setType(TYPE_CONFIRM).setContent(text).
 */
package pcg.talkbackplus.shortcut;

import com.google.gson.annotations.Expose;
import com.velsatro.ReflectModel;

@ReflectModel
public class AlertInfo {
    /**
     * These type codes are the values stored in the type field and read by typeToString.
     */
    public static final int TYPE_CONFIRM = 1;
    public static final int TYPE_ALERT = 2;
    public static final int TYPE_DELETE = 3;
    public static final int TYPE_TOAST = 4;

    @Expose
    private String content;
    @Expose
    private int type;
    @Expose
    private long timeout;
    @Expose
    private String firstButtonText;
    /**
     * The value kept for the first button, paired with its label in firstButtonText.
     */
    @Expose
    private boolean firstButtonResult;
    @Expose
    private String secondButtonText;
    @Expose
    private boolean secondButtonResult;
    @Expose
    private long showTime;

    /**
     * Only TYPE_CONFIRM and TYPE_TOAST have a label here. TYPE_ALERT, TYPE_DELETE and any unknown
     * code all fall through to the empty string, so callers cannot use an empty result to tell an
     * invalid type apart.
     */
    public static String typeToString(int type) {
        switch (type) {
            case TYPE_CONFIRM:
                return "确认提示";
            case TYPE_TOAST:
                return "简单提示";
            default:
                return "";
        }
    }

    public String getContent() {
        return content;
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

    /**
     * Setters return this rather than void, so several fields can be set on one line.
     */
    public AlertInfo setContent(String content) {
        this.content = content;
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
