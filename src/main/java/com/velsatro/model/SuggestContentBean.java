/*
 * Suggestion content with two lists: default requests, each holding a style and a type string, and
 * tabs, each holding a name, a type and a list of button strings. Getters return the stored lists,
 * which stay null until set. The nested classes are static, so they can be created without an
 * outer instance.
 */
package com.velsatro.model;

import com.velsatro.ReflectModel;

import java.util.List;

@ReflectModel
public class SuggestContentBean {

    private List<DefaultRequests> defaultRequests;

    private List<Tabs> tabs;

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
     * One default request: a style and a type string. Both are null until set.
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
     * One tab: a name, a type and the button strings it shows. Each is null until set.
     */
    @ReflectModel
    public static class Tabs {
        private List<String> buttons;
        private String name;
        private String type;

        /**
         * Returns the stored list itself, so changes to it show up in this tab.
         */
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
