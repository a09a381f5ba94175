/*
 * Settings for one panel page: the tab name and type, input hint and default input, buttons,
 * injection and auto-gather flags, the app package and target, the text the user typed, and lists
 * of already selected styles. Many fields repeat those of TabsData and ConfigData, but nothing
 * here copies them across, so whoever fills the object must set each one. The setters return void
 * and store lists by reference.
 */
package chat.model;

import java.util.List;

public class VpPanelData {
    private boolean autoGatherEnable;
    private List<String> buttons;
    private String defaultInput;
    private boolean enableInject;
    /**
     * The three selected-style lists are independent string lists. Nothing here keeps them apart,
     * so the same style may appear in more than one.
     */
    private List<String> haveAnalyzerSelectedStyles;
    private List<String> haveSelectedStyles;
    private List<String> haveTopicSelectedStyles;
    private String inputHint;
    private String packageName;
    /**
     * 如果进到页面就自动发送，那么这里有哪些type默认需要发
     */
    private List<StyleAndTypeData> styles;
    private String tabName;
    private String targetName;
    private String type;
    /**
     * Separate from defaultInput; setting one leaves the other unchanged.
     */
    private String userInputText;

    /**
     * Returns null until setButtons is called, so check for null before iterating.
     */
    public List<String> getButtons() {
        return buttons;
    }

    public String getDefaultInput() {
        return defaultInput;
    }

    public List<String> getHaveAnalyzerSelectedStyles() {
        return haveAnalyzerSelectedStyles;
    }

    public List<String> getHaveSelectedStyles() {
        return haveSelectedStyles;
    }

    public List<String> getHaveTopicSelectedStyles() {
        return haveTopicSelectedStyles;
    }

    public String getInputHint() {
        return inputHint;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<StyleAndTypeData> getStyles() {
        return styles;
    }

    public String getTabName() {
        return tabName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getType() {
        return type;
    }

    public String getUserInputText() {
        return userInputText;
    }

    public boolean isAutoGatherEnable() {
        return autoGatherEnable;
    }

    public boolean isEnableInject() {
        return enableInject;
    }

    public void setAutoGatherEnable(boolean autoGatherEnable) {
        this.autoGatherEnable = autoGatherEnable;
    }

    public void setButtons(List<String> buttons) {
        this.buttons = buttons;
    }

    public void setDefaultInput(String defaultInput) {
        this.defaultInput = defaultInput;
    }

    public void setEnableInject(boolean enableInject) {
        this.enableInject = enableInject;
    }

    public void setHaveAnalyzerSelectedStyles(List<String> haveAnalyzerSelectedStyles) {
        this.haveAnalyzerSelectedStyles = haveAnalyzerSelectedStyles;
    }

    public void setHaveSelectedStyles(List<String> haveSelectedStyles) {
        this.haveSelectedStyles = haveSelectedStyles;
    }

    public void setHaveTopicSelectedStyles(List<String> haveTopicSelectedStyles) {
        this.haveTopicSelectedStyles = haveTopicSelectedStyles;
    }

    public void setInputHint(String inputHint) {
        this.inputHint = inputHint;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Takes StyleAndTypeData pairs, the same type ConfigData.defaultRequests holds, so a list of
     * default requests can be passed in directly.
     */
    public void setStyles(List<StyleAndTypeData> styles) {
        this.styles = styles;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserInputText(String userInputText) {
        this.userInputText = userInputText;
    }
}
