package app.payload;

import java.util.Map;

/**
 * A self-describing event: its type ("ue") and the data the app gives.
 */
public class UnstructuredEvent {
    public final String type;
    public final Map<String, Object> data;

    public UnstructuredEvent(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }
}
