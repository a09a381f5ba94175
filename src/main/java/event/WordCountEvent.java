package event;

/** Posted when the stored chat word count changes. */
public class WordCountEvent extends Event<Void> {
    public WordCountEvent(String name) {
        super(name);
    }
}
