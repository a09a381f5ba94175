package event;

/**
 * Posted when the day's chat word allowance (app.chat3.ChatCache) is stored anew.
 */
public class WordCountEvent extends Event<Void> {

    public WordCountEvent(String name) {
        super(name);
    }
}
