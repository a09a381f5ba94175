/*
 * A mutable pair of a packet type name and an optional payload, left null when absent.
 */
package app.engineio;

public class Packet<T> {
    public String type;
    public T data;

    public Packet(String type) {
        this(type, null);
    }

    public Packet(String type, T data) {
        this.type = type;
        this.data = data;
    }
}
