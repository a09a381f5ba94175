/*
 * A fixed-size cache of interned strings with one entry per bucket, used so repeated names read
 * from a buffer can share one String. The bucket is hash & mask. A bucket hit with equal content
 * returns the stored string, while a collision returns a fresh uninterned copy. The constructor
 * seeds "$ref" and JsonSettings.DEFAULT_KEY.
 */
package json.parse;

public class SymbolTable {

    public final int mask;

    public final String[] table;

    public SymbolTable(int capacity) {
        // Capacity should be a power of two so the mask covers every bucket: 256 gives mask 255,
        // which spans buckets 0 to 255.
        this.mask = capacity - 1;
        this.table = new String[capacity];
        // 1185263 is the hash code of "$ref"
        this.addSymbol("$ref", 0, 4, 1185263);
        String sym=json.JsonSettings.DEFAULT_KEY;
        addSymbol(sym, 0, sym.length(), sym.hashCode());
    }

    /**
     * Copies charsLen characters starting at offset into a new String.
     */
    public static String substring(String chars, int offset, int charsLen) {
        char[] chars1 = new char[charsLen];
        chars.getChars(offset, offset + charsLen, chars1, 0);
        return new String(chars1);
    }

    public String addSymbol(String buffer, int offset, int len, int hash) {
        return addSymbolOrLookup(buffer, offset, len, hash, false);
    }

    public String addSymbolOrLookup(String buffer, int offset, int len, int hash,
                           boolean addOrLookup) {
        // The caller must pass the String.hashCode of the slice; otherwise matches are missed and
        // entries land in other buckets.
        final int bucket = hash & mask;
        String symbol = table[bucket];
        if (symbol != null) {
            // startsWith at offset checks that the slice's characters match the stored symbol.
            if ((hash == symbol.hashCode()) && len == symbol.length()
                    && buffer.startsWith(symbol, offset)) {
                return symbol;
            }
            symbol = SymbolTable.substring(buffer, offset, len);
            // Only a true flag replaces the occupant; addSymbol passes false, so the first string
            // stored in a bucket stays there.
            if (addOrLookup) {
                table[bucket] = symbol;
            }
            return symbol;
        }

        // When len equals the whole buffer length, the buffer string is used as is instead of
        // being copied.
        if (len != buffer.length()) {
            symbol = SymbolTable.substring(buffer, offset, len);
        } else {
            symbol = buffer;
        }
        symbol = symbol.intern();
        table[bucket] = symbol;
        return symbol;
    }

    /**
     * The char[] variant compares characters one by one and never replaces an occupied bucket; a
     * collision just returns a new String.
     */
    public String addSymbol(final char[] buffer, final int offset, final int len,
                            final int hash) {
        final int bucket = hash & mask;
        String symbol = table[bucket];
        if (symbol != null) {
            if (hash == symbol.hashCode() && len == symbol.length()) {
                boolean eqs = true;
                for (int i = 0; i < len; ++i) {
                    if (buffer[offset + i] != symbol.charAt(i)) {
                        eqs = false;
                        break;
                    }
                }
                if (eqs) {
                    return symbol;
                }
            }
            return new String(buffer, offset, len);
        }

        symbol = new String(buffer, offset, len).intern();
        table[bucket] = symbol;
        return symbol;
    }
}
