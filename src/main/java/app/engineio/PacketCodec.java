/*
 * Converts packets to and from a text wire form: one type digit followed by the payload text, or
 * 'b' plus Base64 for binary payloads, with several packets joined by the U+001E separator
 * character. Decoding splits a batch, parses each part and passes each result to a
 * PacketPredicate, which can stop the loop by returning false. Encoding goes the other way through
 * PacketConsumer callbacks, and encodePackets gathers each packet's Base64 form into one string.
 * Malformed input is reported through the shared ERROR_PACKET.
 */
package app.engineio;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class PacketCodec {
    public static final Map<String, Integer> TYPE_IDS = new HashMap<String, Integer>() {{
        put("open", 0);
        put("close", 1);
        put("ping", 2);
        put("pong", 3);
        put("message", 4);
        put("upgrade", 5);
        put("noop", 6);
    }};
    /**
     * Filled from TYPE_IDS in the static block below, which runs after TYPE_IDS is built because
     * static initializers run in textual order.
     */
    public static final Map<Integer, String> ID_TYPES = new HashMap<>();
    static {
        TYPE_IDS.forEach((k, v) -> ID_TYPES.put(v, k));
    }
    public static final Packet<String> ERROR_PACKET = new Packet<>("error", "parser error");

    /**
     * A leading 'b' means a Base64 binary message, so "bAQI=" gives a message holding the decoded
     * bytes; any other text goes to parsePayload, so "4hi" gives message "hi".
     */
    public static Packet parsePacket(String packet) {
        if (packet == null) {
            return ERROR_PACKET;
        }
        if (!packet.isEmpty() && packet.charAt(0) == 'b') {
            return new Packet("message", Base64.decode(packet.substring(1), 0));
        }
        return parsePayload(packet);
    }

    public static Packet<String> parsePayload(String packet) {
        if (packet == null) {
            return ERROR_PACKET;
        }
        int id = -1;
        try {
            // An empty string throws here and leaves id at -1; a non-digit such as 'a' yields 10,
            // which the range check below rejects because only ids 0 to 6 exist.
            id = Character.getNumericValue(packet.charAt(0));
        } catch (IndexOutOfBoundsException ignored) {}
        if (id < 0 || id >= ID_TYPES.size()) {
            return ERROR_PACKET;
        }
        // "2" gives a ping with null data, while "2probe" gives a ping whose data is "probe".
        if (packet.length() > 1) {
            return new Packet<>(ID_TYPES.get(id), packet.substring(1));
        } else {
            return new Packet<>(ID_TYPES.get(id));
        }
    }

    public static Packet<byte[]> binaryPacket(byte[] packet) {
        return new Packet("message", packet);
    }

    /**
     * Null or empty input is reported as ERROR_PACKET at index 0 of 1. Any part that fails to
     * parse stops the whole batch with that same report, so the callback sees no later packets.
     */
    public static void decodePackets(String packets, PacketPredicate<String> callback) {
        if (packets == null || packets.length() == 0) {
            callback.test(ERROR_PACKET, 0, 1);
            return;
        }
        String[] encodedPackets = packets.split(String.valueOf('\u001e'));
        int encodedPacketsCount = encodedPackets.length;
        for (int i = 0; i < encodedPackets.length; i ++) {
            Packet packet = parsePacket(encodedPackets[i]);
            // Compares by type and data rather than by reference, so any packet equal to
            // ERROR_PACKET counts as the failure.
            if (ERROR_PACKET.type.equals(packet.type) && ERROR_PACKET.data.equals(packet.data)) {
                callback.test(ERROR_PACKET, 0, 1);
                return;
            }
            // A false return from the callback ends decoding early.
            if (!callback.test(packet, i, encodedPacketsCount)) {
                return;
            }
        }
    }

    /**
     * Binary data goes to the callback unchanged as a byte[]; anything else becomes the type id
     * followed by String.valueOf(data), so a message "hi" becomes "4hi" and a ping with no data
     * becomes "2".
     */
    public static void encodePacket(Packet packet, PacketConsumer callback) {
        if (packet.data instanceof byte[]) {
            callback.accept(packet.data);
        } else {
            String encodedPacket = TYPE_IDS.get(packet.type) + (packet.data != null ? String.valueOf(packet.data) : "");
            callback.accept(encodedPacket);
        }
    }

    /**
     * Only byte[] payloads differ from encodePacket: bytes {1, 2} become "b" followed by their
     * Base64 text.
     */
    public static void encodePacketBase64(Packet packet, PacketConsumer<String> callback) {
        if (packet.data instanceof byte[]) {
            callback.accept("b" + Base64.encodeToString((byte[]) packet.data, 0));
        } else {
            encodePacket(packet, callback);
        }
    }

    /**
     * An empty array yields "0:" instead of an empty string.
     */
    public static void encodePackets(Packet[] packets, PacketConsumer<String> callback) {
        if (packets.length == 0) {
            callback.accept("0:");
            return;
        }
        StringBuilder result = new StringBuilder();
        int packetsCount = packets.length;
        for (int i = 0; i < packetsCount; i ++) {
            // Computed per iteration so the anonymous consumer can capture it; it keeps the
            // separator off the last packet, so two pings give "2", U+001E, "2".
            boolean last = i == packetsCount - 1;
            encodePacketBase64(packets[i], new PacketConsumer<String>() {
                @Override
                public void accept(String encodedPacket) {
                    result.append(encodedPacket);
                    if (!last) {
                        result.append('\u001e');
                    }
                }
            });
        }
        // The per-packet callbacks run synchronously, so result is complete by this point.
        callback.accept(result.toString());
    }

    public interface PacketPredicate<T> {

        boolean test(Packet<T> packet, int index, int total);
    }

    public interface PacketConsumer<T> {

        void accept(T data);
    }
}
