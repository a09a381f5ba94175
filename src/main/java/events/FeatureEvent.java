package events;

import event.Event;

/** A chat pre-check outcome (network, login, switch) for the conversation with the given AI id. */
public class FeatureEvent<T> extends Event<T> {
    public FeatureEvent(String name, T aiId) {
        super(name, aiId);
    }

    public String getAiId() {
        return String.valueOf(getData());
    }
}
