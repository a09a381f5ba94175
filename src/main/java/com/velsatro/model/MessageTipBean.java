package com.velsatro.model;

import java.util.List;

/**
 * The server's messages shown as tips: data.data holds the messages, each with its buttons as a
 * JSON text.
 */
public class MessageTipBean {
    private int code;
    private String msg;
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<MessageData> data;

        public List<MessageData> getData() {
            return data;
        }
    }

    public static class MessageData {
        private String title;
        private String content;
        private String buttons;
        private int priority;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getButtons() {
            return buttons;
        }

        public int getPriority() {
            return priority;
        }
    }

    public static class Buttons {
        private String text;
        private String link;
        private String type;

        public String getText() {
            return text;
        }

        public String getLink() {
            return link;
        }

        public String getType() {
            return type;
        }
    }
}
