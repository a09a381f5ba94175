package events;

import event.Event;

/** The result code of checking a chat text (0 passes) for the conversation with the given AI id. */
public class TextCheckMessage extends Event<String> {
    private final int code;

    public TextCheckMessage(String name, int code, String aiId) {
        super(name, aiId);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getAiId() {
        return getData();
    }
}
