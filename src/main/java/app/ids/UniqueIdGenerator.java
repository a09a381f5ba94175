/*
 * Produces string ids from the current millisecond time written in base 64 with the alphabet
 * below. A repeat within the same millisecond gets a dot and a per-millisecond counter appended,
 * kept in static state.
 */
package app.ids;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class UniqueIdGenerator {

    public static char[] alphabet;
    public static String lastId;

    public static int base = (alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray()).length;
    public static int counter = 0;
    public static Map<Character, Integer> indexByChar = new HashMap<>(base);

    static {
        for (int i = 0; i < base; i++) {
            indexByChar.put(alphabet[i], i);
        }
    }

    /**
     * Prepends one digit per division by 64, so 100 gives 36 ('a') then 1 ('1'), that is "1a"; the
     * do-while makes 0 yield "0".
     */
    public static String encode(long n) {
        StringBuilder stringBuilder = new StringBuilder();
        do {
            char inChar = alphabet[(int) (n % base)];
            stringBuilder.insert(0, inChar);
            n /= base;
        } while (n > 0);
        return stringBuilder.toString();
    }

    public static String nextId() {
        String id = encode(new Date().getTime());
        if (!id.equals(lastId)) {
            counter = 0;
            lastId = id;
            return id;
        }
        // same millisecond as the previous id: append a running counter
        return id + "." + encode(counter++);
    }
}
