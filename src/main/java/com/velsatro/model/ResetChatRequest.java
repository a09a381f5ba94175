/*
 * Session request that adds a reset_chat_flag, which can be set but not read.
 */
package com.velsatro.model;

public class ResetChatRequest extends SessionRequest {

    private boolean reset_chat_flag;

    public void setResetChatFlag(boolean resetChatFlag) {
        this.reset_chat_flag = resetChatFlag;
    }
}
