/*
 * Compares a current search text with its original value; the dirty flag records whether they
 * differed the last time updateDirty ran.
 */
package guide;

public class SearchInput {

    public String currentValue;
    public String originalValue;
    public Boolean dirty;
    public int index = -1;

    public boolean isDirty() {
        // dirty starts as a null Boolean, so calling this before updateDirty throws
        // NullPointerException.
        return dirty;
    }

    public boolean isCurrentEmpty() {
        return currentValue == null || currentValue.isEmpty();
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public void updateDirty() {
        // A null original always counts as dirty; original "a" with current "a" gives false.
        dirty = originalValue == null || !originalValue.equals(currentValue);
    }
}
