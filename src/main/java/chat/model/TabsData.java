/*
 * Describes one tab: its display name, a type taken from the five TAB_TYPE_ strings, input
 * settings, a button list, and a target and package name used for checks. ConfigData holds a list
 * of these. The setters return void and store lists by reference.
 */
package chat.model;

import java.util.List;

public class TabsData {
    /**
     * These five strings are exactly the tabType values that SuggestData documents, so a tab and a
     * suggestion can be matched by plain string equality.
     */
    public static final String TAB_TYPE_INPUT = "input";
    public static final String TAB_TYPE_BUTTONS = "buttons";
    public static final String TAB_TYPE_TOPIC = "topic";
    public static final String TAB_TYPE_ANALYZER = "analyzer";
    public static final String TAB_TYPE_MORE = "more";

    private String name;
    /**
     * 该手机界面与哪个tab类型对应
     */
    private String type;
    private boolean enableInject;
    private boolean getFocus;
    private String inputHint;
    private List<String> buttons;

    // 几个检查用参数
    private String targetName;
    private String packageName;

    public List<String> getButtons() {
        return buttons;
    }

    public String getInputHint() {
        return inputHint;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getType() {
        return type;
    }

    public boolean isEnableInject() {
        return enableInject;
    }

    public boolean isGetFocus() {
        return getFocus;
    }

    public void setButtons(List<String> buttons) {
        this.buttons = buttons;
    }

    public void setEnableInject(boolean enableInject) {
        this.enableInject = enableInject;
    }

    public void setGetFocus(boolean getFocus) {
        this.getFocus = getFocus;
    }

    public void setInputHint(String inputHint) {
        this.inputHint = inputHint;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * Takes any string; passing one of the TAB_TYPE_ constants keeps the value within the five
     * known types.
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints only name, type, enableInject, inputHint and buttons; getFocus, targetName and
        // packageName do not appear in the output.
        return "TabsData{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", enableInject=" + enableInject +
                ", inputHint='" + inputHint + '\'' +
                ", buttons=" + buttons +
                '}';
    }
}
