/*
 * Wraps a non-null string and tests it against comma-separated token lists; equality, hash code
 * and text form all come from that string alone.
 */
package app.tokens;

import java.util.regex.Pattern;

public class TokenList implements Tokens {
    public static final Pattern COMMA;
    public static final Pattern SPACE;
    public final String value;

    static {
        Pattern compile = Pattern.compile(" ");
        SPACE = compile;
        COMMA = Pattern.compile(",");
    }

    /**
     * A null string is rejected with IllegalArgumentException, so value is never null.
     */
    public TokenList(String str) {
        if (str != null) {
            this.value = str;
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override // app.tokens.Tokens
    public Tokens copy() {
        return new TokenList(getValue());
    }

    @Override // app.tokens.Tokens
    public String getValue() {
        return this.value;
    }

    @Override // app.tokens.Tokens
    public boolean contains(String str) {
        // An empty value matches any input, even a list that does not contain it.
        if ("".equals(this.value)) {
            return true;
        }
        // Spaces are removed before splitting, so the input "a, b" yields tokens "a" and "b" and a
        // value of "b" matches. The value itself is not stripped, so a value " b" never matches.
        String withoutSpaces = SPACE.matcher(str).replaceAll("");
        for (String token : COMMA.split(withoutSpaces)) {
            if (this.value.equals(token)) {
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return this.value.equals(((TokenList) obj).value);
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override // java.lang.Object
    public String toString() {
        return getValue();
    }
}
