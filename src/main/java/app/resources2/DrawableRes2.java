/*
 * Holds twenty numbered int values as public static fields; being non-final they are not
 * compile-time constants, cannot serve as switch case labels, and any code may reassign them.
 */
package app.resources2;

public final class DrawableRes2 {
    /**
     * Numbering follows ascending value order, DRAWABLE_1 holding the smallest value and
     * DRAWABLE_20 the largest.
     */
    public static int DRAWABLE_1 = 2131230892;
    public static int DRAWABLE_2 = 2131230907;
    public static int DRAWABLE_3 = 2131230908;
    public static int DRAWABLE_4 = 2131230950;
    public static int DRAWABLE_5 = 2131231059;
    public static int DRAWABLE_6 = 2131231068;
    public static int DRAWABLE_7 = 2131231164;
    public static int DRAWABLE_8 = 2131231207;
    public static int DRAWABLE_9 = 2131231232;
    public static int DRAWABLE_10 = 2131231246;
    public static int DRAWABLE_11 = 2131231276;
    public static int DRAWABLE_12 = 2131231350;
    public static int DRAWABLE_13 = 2131231351;
    public static int DRAWABLE_14 = 2131231539;
    public static int DRAWABLE_15 = 2131231632;
    public static int DRAWABLE_16 = 2131231634;
    public static int DRAWABLE_17 = 2131231661;
    public static int DRAWABLE_18 = 2131231662;
    public static int DRAWABLE_19 = 2131231669;
    public static int DRAWABLE_20 = 2131231670;
}
