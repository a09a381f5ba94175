/*
 * Holds suggestion content as a list of Tabs and a list of DefaultRequests, both nested here. The
 * outer class and both nested classes carry @ReflectModel. SuggestResult holds one of these as its
 * content. The shapes match TabsData and StyleAndTypeData, but they are separate types with no
 * conversion between them in this class.
 */
package com.velsatro.chat.model;

import com.velsatro.base.ReflectModel;

import java.util.List;

@ReflectModel
public class SuggestContentBean {
    private List<Tabs> tabs;
    private List<DefaultRequests> defaultRequests;

    public List<DefaultRequests> getDefaultRequests() {
        return defaultRequests;
    }

    public List<Tabs> getTabs() {
        return tabs;
    }

    public void setDefaultRequests(List<DefaultRequests> defaultRequests) {
        this.defaultRequests = defaultRequests;
    }

    public void setTabs(List<Tabs> tabs) {
        this.tabs = tabs;
    }

    /**
     * Static nested class, so it can be created without an outer SuggestContentBean. It pairs a
     * style string with a type string, the same two fields as StyleAndTypeData.
     */
    @ReflectModel
    public static class DefaultRequests{
        private String style;
        private String type;

        public String getStyle() {
            return style;
        }

        public String getType() {
            return type;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public void setType(String type) {
            this.type = type;
        }
    }


    /**
     * Describes one tab by type string, name and button labels. The buttons list stays null until
     * setButtons runs.
     */
    @ReflectModel
    public static class Tabs{
        private String type;
        private String name;
        private List<String> buttons;

        public List<String> getButtons() {
            return buttons;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public void setButtons(List<String> buttons) {
            this.buttons = buttons;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
