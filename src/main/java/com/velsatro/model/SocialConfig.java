package com.velsatro.model;

/**
 * The suggestion settings that /social/config answers with.
 */
public class SocialConfig {
    private SuggestContentBean content;

    public SuggestContentBean getContent() {
        return content;
    }
}
