/*
 * Compares two chars for equality, optionally ignoring letter case.
 */
package app.text;

public class CaseMatcher extends CaseMatcherBase {

    public static final boolean charsMatch(char thisChar, char thatChar, boolean ignoreCase) {
        // Under ignoreCase, 'a' and 'A' match by the upper-case test; the second test also catches
        // chars whose upper forms differ but whose lower forms agree.
        return thisChar == thatChar || (ignoreCase && (Character.toUpperCase(thisChar) == Character.toUpperCase(thatChar) || Character.toLowerCase(Character.toUpperCase(thisChar)) == Character.toLowerCase(Character.toUpperCase(thatChar))));
    }
}
