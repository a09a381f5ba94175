package app.api;

/**
 * A variate with its value loaded for one shortcut (app.model.BaseVariate is its implementation).
 * The steps call some methods by other names than the implementation: those are defaults here.
 */
public interface VariateResult {
    int getType();

    String getValue();

    boolean setValue(String value);

    String getFirstItem();

    /** Number and date variates check their text; other types take any value. */
    default boolean isValidValue(String value) {
        return true;
    }

    int countItems();

    default boolean isValid(String value) {
        return isValidValue(value);
    }

    default int getSize() {
        return countItems();
    }

    /** The value as a step shows it to the user. */
    default String toDisplayText() {
        return getValue();
    }
}
