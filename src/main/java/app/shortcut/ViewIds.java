package app.shortcut;

/**
 * View resource ids, kept as plain fields. Each value must match the generated id, or view lookups
 * find nothing.
 */
public final class ViewIds {
    public static int viewId01 = 2131296373;
    public static int viewId02 = 2131296374;
    public static int viewId03 = 2131296462;
    public static int viewId04 = 2131296463;
    public static int viewId05 = 2131296464;
    public static int viewId06 = 2131296522;
    public static int viewId07 = 2131296550;
    public static int viewId08 = 2131296551;
    public static int viewId09 = 2131296605;
    public static int viewId10 = 2131296645;
    public static int viewId11 = 2131296646;
    public static int viewId12 = 2131296683;
    public static int viewId13 = 2131296684;
    public static int viewId14 = 2131297091;
    public static int viewId15 = 2131297752;
}
