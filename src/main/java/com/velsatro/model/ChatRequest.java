/*
 * Chat request sent within a session. It inherits session_id and id from SessionRequest and adds
 * the message content, the repeat and personal flags, and the prior turns as a history list.
 */
package com.velsatro.model;

import java.util.List;

public class ChatRequest extends SessionRequest {
    public ChatRequest() {
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRepeat(boolean repeat) {
        is_repeat = repeat;
    }

    public void setPersonal(boolean personal) {
        is_personal = personal;
    }

    /**
     * Keeps the given list reference, so later changes to that list show up in the request.
     */
    public void setHistory(List<ChatTurn> history) {
        this.history = history;
    }

    private String content;

    private boolean is_repeat;

    private boolean is_personal;

    private List<ChatTurn> history;


    /**
     * One earlier exchange, holding the user's text and the assistant's reply.
     */
    public static class ChatTurn {

        public void setAssistant(String assistant) {
            this.assistant = assistant;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getAssistant() {
            return assistant;
        }

        public String getUser() {
            return user;
        }

        private String assistant;

        private String user;
    }
}
