/*
 * Mutable bundle of what a tab panel needs to render: the chat target (package and target name),
 * input text and hints, the button names to show, style/type pairs, preselected style lists and
 * the tab name. Unlike the other models its setters return void, so it is filled one field at a
 * time. Both tab panels read it in bind: the analyzer panel uses haveAnalyzerSelectedStyles, the
 * buttons panel uses haveSelectedStyles and styles, and both pass tabName on as each button's
 * type.
 */
package com.velsatro.chat.model;

import java.util.List;

public class VpPanelData {
    private String packageName;     // 包名
    private String targetName;      // 目标聊天对象，如群聊
    private String userInputText;   // 输入框中的文字

    private String type;
    private boolean enableInject;
    private String defaultInput;

    private String inputHint;
    /**
     * Style/type pairs; the buttons panel casts this to ArrayList and, as a last fallback,
     * preselects the styles whose type equals tabName.
     */
    private List<StyleAndTypeData> styles;
    /**
     * Button labels in display order. Both panels cast the result of getButtons() to ArrayList, so
     * a list of another kind makes bind throw ClassCastException.
     */
    private List<String> buttons;
    private List<String> haveSelectedStyles;
    private List<String> haveAnalyzerSelectedStyles;
    private List<String> haveTopicSelectedStyles;

    private String tabName;
    private boolean autoGatherEnable;

    public boolean isEnableInject() {
        return enableInject;
    }

    public void setEnableInject(boolean enableInject) {
        this.enableInject = enableInject;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<StyleAndTypeData> getStyles() {
        return styles;
    }

    public void setStyles(List<StyleAndTypeData> styles) {
        this.styles = styles;
    }

    public List<String> getButtons() {
        return buttons;
    }

    public void setButtons(List<String> buttons) {
        this.buttons = buttons;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getDefaultInput() {
        return defaultInput;
    }

    public void setDefaultInput(String defaultInput) {
        this.defaultInput = defaultInput;
    }

    public String getInputHint() {
        return inputHint;
    }

    public void setInputHint(String inputHint) {
        this.inputHint = inputHint;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public boolean isAutoGatherEnable() {
        return autoGatherEnable;
    }

    public void setAutoGatherEnable(boolean autoGatherEnable) {
        this.autoGatherEnable = autoGatherEnable;
    }

    public List<String> getHaveSelectedStyles() {
        return haveSelectedStyles;
    }

    public void setHaveSelectedStyles(List<String> haveSelectedStyles) {
        this.haveSelectedStyles = haveSelectedStyles;
    }

    public String getUserInputText() {
        return userInputText;
    }

    public void setUserInputText(String userInputText) {
        this.userInputText = userInputText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getHaveAnalyzerSelectedStyles() {
        return haveAnalyzerSelectedStyles;
    }

    public void setHaveAnalyzerSelectedStyles(List<String> haveAnalyzerSelectedStyles) {
        this.haveAnalyzerSelectedStyles = haveAnalyzerSelectedStyles;
    }

    public List<String> getHaveTopicSelectedStyles() {
        return haveTopicSelectedStyles;
    }

    public void setHaveTopicSelectedStyles(List<String> haveTopicSelectedStyles) {
        this.haveTopicSelectedStyles = haveTopicSelectedStyles;
    }
}
