/*
 * Holds thirty-seven numbered int values as public static, non-final fields, so reads go through
 * the field at run time, they cannot be switch case labels, and any code may overwrite one.
 */
package app.resources2;

// 布局文件资源id
public final class LayoutRes2 {
    /**
     * LAYOUT_1 to LAYOUT_11 rise in value with gaps, for example LAYOUT_6 is 2131493313 and
     * LAYOUT_7 is 2131493315.
     */
    public static int LAYOUT_1 = 2131493308;
    public static int LAYOUT_2 = 2131493309;
    public static int LAYOUT_3 = 2131493310;
    public static int LAYOUT_4 = 2131493311;
    public static int LAYOUT_5 = 2131493312;
    public static int LAYOUT_6 = 2131493313;
    public static int LAYOUT_7 = 2131493315;
    public static int LAYOUT_8 = 2131493316;
    public static int LAYOUT_9 = 2131493319;
    public static int LAYOUT_10 = 2131493321;
    public static int LAYOUT_11 = 2131493322;
    /**
     * From LAYOUT_12 the values restart lower and rise again through LAYOUT_37, whose value is
     * still below LAYOUT_1, so numbering does not follow value order across the class.
     */
    public static int LAYOUT_12 = 2131492898;
    public static int LAYOUT_13 = 2131492907;
    public static int LAYOUT_14 = 2131492929;
    public static int LAYOUT_15 = 2131492937;
    public static int LAYOUT_16 = 2131492986;
    public static int LAYOUT_17 = 2131492987;
    public static int LAYOUT_18 = 2131492989;
    public static int LAYOUT_19 = 2131492992;
    public static int LAYOUT_20 = 2131492999;
    public static int LAYOUT_21 = 2131493001;
    public static int LAYOUT_22 = 2131493063;
    public static int LAYOUT_23 = 2131493069;
    public static int LAYOUT_24 = 2131493130;
    public static int LAYOUT_25 = 2131493155;
    public static int LAYOUT_26 = 2131493172;
    public static int LAYOUT_27 = 2131493175;
    public static int LAYOUT_28 = 2131493228;
    public static int LAYOUT_29 = 2131493229;
    public static int LAYOUT_30 = 2131493244;
    public static int LAYOUT_31 = 2131493259;
    public static int LAYOUT_32 = 2131493295;
    public static int LAYOUT_33 = 2131493297;
    public static int LAYOUT_34 = 2131493298;
    public static int LAYOUT_35 = 2131493299;
    public static int LAYOUT_36 = 2131493302;
    public static int LAYOUT_37 = 2131493306;
}
