/*
 * Describes one capture job: the app and package, the target and tab the capture came from, and
 * how capture should proceed and end. It also holds the captured text, any messages and topics the
 * user picked, and a UIData snapshot of the screen. Every setter returns this, so a request can be
 * built in one chained expression such as new
 * GatherData().setAppName(a).setGatherMessageType(1).setUiData(ui).
 */
package chat.model;

import java.io.Serializable;

public class GatherData implements Serializable {
    private String appName;
    /**
     * 抓取的界面对应什么tabName
     */
    private String backTabType;
    private String gatherContent;
    /**
     * 结束抓取的文字识别
     */
    private String gatherMessageEndText;
    /**
     * 0：固定抓取数量
     * 1：抓取到指定文字
     * 2：不停的来回抓取，直到达到顶部，直到抓取到指定文字
     *    可能会有多张图片，抓取过程中进行顺序拼接
     * 3：没来回抓取，直到达到顶部，抓取到指定文字
     * 4：优化之前的6
     * 5：最新抓取的顺序有序，视为从上到下排列的消息
     */
    private int gatherMessageType;
    /**
     * cancel 中断抓取，注意，要等到达指定结束条件，才能回退到原来界面
     * pause 继续抓取下一张图片
     * continue 已抓取完成，不再等待结束条件
     */
    private String gatherMode;
    private String gatherRefiningContent;

    /**
     * 用户选择键值文本（非LLM选择）
     * json string array
     */
    private String messages;
    private String packageName;
    /**
     * 抓取的目标名称
     * 如：
     * 抓取朋友圈为 "朋友圈"
     * 抓聊天记录为 "与xxx的聊天记录"
     */
    private String targetName;
    /**
     * 用户选择话题（非LLM选择）
     */
    private String topicSuggest;
    /**
     * 话题列表字符串
     */
    private String topics;
    /**
     * Screen snapshot with its own package name next to this object's packageName; nothing here
     * keeps the two in agreement.
     */
    private UIData uiData;

    public String getAppName() {
        return appName;
    }

    public String getBackTabType() {
        return backTabType;
    }

    public String getGatherContent() {
        return gatherContent;
    }

    public String getGatherMessageEndText() {
        return gatherMessageEndText;
    }

    public int getGatherMessageType() {
        return gatherMessageType;
    }

    public String getGatherMode() {
        return gatherMode;
    }

    public String getGatherRefiningContent() {
        return gatherRefiningContent;
    }

    public String getMessages() {
        return messages;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTopicSuggest() {
        return topicSuggest;
    }

    public String getTopics() {
        return topics;
    }

    public UIData getUiData() {
        return uiData;
    }

    public GatherData setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public GatherData setBackTabType(String backTabType) {
        this.backTabType = backTabType;
        return this;
    }

    public GatherData setGatherContent(String gatherContent) {
        this.gatherContent = gatherContent;
        return this;
    }

    public GatherData setGatherMessageEndText(String gatherMessageEndText) {
        this.gatherMessageEndText = gatherMessageEndText;
        return this;
    }

    /**
     * Stores any int without checking it. A value outside the listed 0 to 5 is kept as is, and a
     * new instance reads 0 until this is called.
     */
    public GatherData setGatherMessageType(int gatherMessageType) {
        this.gatherMessageType = gatherMessageType;
        return this;
    }

    /**
     * Takes the mode as free text. Nothing here limits it to cancel, pause or continue, so a
     * misspelled value is stored unchanged.
     */
    public GatherData setGatherMode(String gatherMode) {
        this.gatherMode = gatherMode;
        return this;
    }

    public GatherData setGatherRefiningContent(String gatherRefiningContent) {
        this.gatherRefiningContent = gatherRefiningContent;
        return this;
    }

    /**
     * Expects the caller to pass a JSON array that is already serialized; the string is stored
     * without parsing or validation.
     */
    public GatherData setMessages(String messages) {
        this.messages = messages;
        return this;
    }

    public GatherData setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public GatherData setTargetName(String targetName) {
        this.targetName = targetName;
        return this;
    }

    public GatherData setTopicSuggest(String topicSuggest) {
        this.topicSuggest = topicSuggest;
        return this;
    }

    public GatherData setTopics(String topics) {
        this.topics = topics;
        return this;
    }

    /**
     * Keeps the reference to the given UIData, so later changes made through that object,
     * including to its message list, are visible here.
     */
    public GatherData setUiData(UIData uiData) {
        this.uiData = uiData;
        return this;
    }
}
