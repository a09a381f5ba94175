package events;

/**
 * The result code of checking a chat text (chatcheck.TextMessageChecker) for one conversation,
 * posted on the EventBus.
 */
public class TextCheckMessage {
    private final String name;
    private final int code;
    private final String aiId;

    public TextCheckMessage(String name, int code, String aiId) {
        this.name = name;
        this.code = code;
        this.aiId = aiId;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String getAiId() {
        return aiId;
    }
}
