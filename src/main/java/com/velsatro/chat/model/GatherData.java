/*
 * Serializable bundle of gathered chat context: message and topic text, target and app or package
 * names, gather mode and content, and a UIData reference. Every setter returns this, so an
 * instance can be built in one chained expression. Fields left unset stay null, and
 * gatherMessageType stays 0.
 */
package com.velsatro.chat.model;

import java.io.Serializable;

/**
 * Java serialization also writes the uiData field, so writing an instance works only when the
 * UIData object it holds is itself serializable or the field is null.
 */
public class GatherData implements Serializable {
    private String messages;
    private String topics;
    private String topicSuggest;
    private String targetName;
    private String gatherMode;
    private String gatherContent;
    private String backTabType;
    private UIData uiData;
    private String appName;
    private String gatherRefiningContent;
    private String packageName;
    /**
     * Plain int with no constants defined here, so 0 is both the default and a possible real
     * value.
     */
    private int gatherMessageType;
    private String gatherMessageEndText;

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

    /**
     * Setters assign and return the same instance rather than a copy. For example, new
     * GatherData().setAppName(a).setPackageName(p) yields one object carrying both values.
     */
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

    public GatherData setGatherMessageType(int gatherMessageType) {
        this.gatherMessageType = gatherMessageType;
        return this;
    }

    public GatherData setGatherMode(String gatherMode) {
        this.gatherMode = gatherMode;
        return this;
    }

    public GatherData setGatherRefiningContent(String gatherRefiningContent) {
        this.gatherRefiningContent = gatherRefiningContent;
        return this;
    }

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

    public GatherData setUiData(UIData uiData) {
        this.uiData = uiData;
        return this;
    }
}
