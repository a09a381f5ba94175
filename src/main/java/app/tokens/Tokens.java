/*
 * Contract for a string value that can be copied and tested against token lists.
 */
package app.tokens;

public interface Tokens {
    Tokens copy();

    String getValue();

    boolean contains(String str);

    @Override // java.lang.Object
    String toString();
}
