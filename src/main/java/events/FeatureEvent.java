package events;

/**
 * The outcome of a chat pre-check (network, login, the remote switch) for one conversation,
 * posted on the EventBus: its name, the server's message if any, and the conversation's id.
 */
public class FeatureEvent<T> {
    private final String name;
    private final String message;
    private final String aiId;

    public FeatureEvent(String name, String aiId) {
        this(name, null, aiId);
    }

    public FeatureEvent(String name, String message, String aiId) {
        this.name = name;
        this.message = message;
        this.aiId = aiId;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getAiId() {
        return aiId;
    }
}
