/*
 * Pairs a chat switch checker and a text checker built with the same context and session id, and
 * forwards each call to one of them; results arrive only as EventBus posts from those checkers.
 */
package chatcheck;

import android.content.Context;

public class ChatCheckFacade {
    public ChatSwitchChecker switchChecker;
    public TextMessageChecker textChecker;
    public Context context;
    public String sessionId;

    public ChatCheckFacade(Context context, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;
        this.switchChecker = new ChatSwitchChecker(context, this.sessionId);
        this.textChecker = new TextMessageChecker(context, this.sessionId);
    }

    public void checkAll() {
        this.switchChecker.checkAll();
    }

    public void checkText(String text) {
        this.textChecker.validateText(text);
    }

    /**
     * True when the stored account uid is empty, judged by the switch checker.
     */
    public boolean isNotLoggedIn() {
        return this.switchChecker.isTokenEmpty();
    }
}
