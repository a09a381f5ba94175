/*
 * One tab definition as listed in ConfigData.tabs. It holds a display name, a type string, a focus
 * flag, an injection switch, an input hint, target and package names, and button labels. The
 * string constants are the type names the class declares. setType does not check against them, so
 * any string can be stored. Setters return nothing and store the given list object itself.
 */
package com.velsatro.chat.model;

import java.util.List;

public class TabsData {
    /**
     * Candidate values for type. Compare with equals, since a value read from elsewhere is a
     * different String object from these constants.
     */
    public static final String TAB_TYPE_BUTTONS = "buttons";
    public static final String TAB_TYPE_TOPIC = "topic";
    public static final String TAB_TYPE_INPUT = "input";
    public static final String TAB_TYPE_MORE = "more";
    public static final String TAB_TYPE_ANALYZER = "analyzer";

    private String name;
    /**
     * Read through isGetFocus() and written through setGetFocus(); it is false until set.
     */
    private boolean getFocus;
    private String type;

    private boolean enableInject;
    private String inputHint;
    private String targetName;
    private String packageName;

    private List<String> buttons;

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

    public void setType(String type) {
        this.type = type;
    }


    /**
     * Leaves out getFocus, targetName and packageName, so two tabs that differ only in those print
     * the same.
     */
    @Override
    public String toString() {
        return "TabsData{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", enableInject=" + enableInject +
                ", inputHint='" + inputHint + '\'' +
                ", buttons=" + buttons +
                '}';
    }
}
