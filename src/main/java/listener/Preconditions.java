/*
 * Static guards that throw IllegalArgumentException for a false condition and NullPointerException
 * for a null reference, turning any message into text with String.valueOf.
 */
package listener;

import androidx.annotation.RestrictTo;

/**
 * Argument and null checks.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Preconditions {

    public static void checkArgument(boolean expression) {
        if(!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if(!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Returns the reference itself so the check can sit inline in an assignment.
     */
    public static <T> T checkNotNull(T reference) {
        if(reference == null) {
            throw new NullPointerException();
        } else {
            return reference;
        }
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if(reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

}
