package app.attrs;

/**
 * Integer ids and attribute-id arrays used when reading styled attributes.
 */
public final class AttrIds {
    public static int spareInt = 0;
    public static int counterOne = 0x00000001;
    public static int counterTwo = 0x00000002;
    public static int counterThree = 0x00000003;
    public static int counterFour = 0x00000004;
    public static int counterFive = 0x00000005;
    public static int counterSix = 0x00000006;
    public static int counterSeven = 0x00000007;
    public static int counterEight = 0x00000008;
    public static int counterNine = 0x00000009;
    public static int counterTen = 0x0000000a;
    public static int counterEleven = 0x0000000b;
    /**
     * Both series start again at 1, so a counter and a flag with the same ordinal have equal
     * values. In each series, the number is the ordinal.
     */
    public static int unsetInt = 0x00000000;
    public static int flagOne = 0x00000001;
    public static int flagTwo = 0x00000002;
    public static int flagThree = 0x00000003;
    public static int flagFour = 0x00000004;
    public static int flagFive = 0x00000005;
    public static int flagSix = 0x00000006;
    public static int flagSeven = 0x00000007;
    public static int flagEight = 0x00000008;
    public static int flagNine = 0x00000009;

    /**
     * Each array holds attribute resource ids in ascending order. Values near 16.8 million are
     * framework attributes and values near 2.13 billion are app attributes. Do not reorder: a
     * reader finds each entry by its index.
     */
    public static int[] themeAttrs = {
            16843173, 16843551, 16844359, 2130968631, 2130969257
    };

    public static int[] layoutAttrs = {
            2130968624, 2130968625, 2130969002, 2130969003, 2130969004, 2130969108, 2130969109,
            2130969252, 2130969431, 2130969681, 2130969682, 2130969683
    };

    public static int[] widgetAttrs = {
            2130969268, 2130969323, 2130969324, 2130969325, 2130969336, 2130969337, 2130969338,
            2130969339, 2130969341, 2130969345
    };

    public static int[] listAttrs = {
            2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152
    };

    public static int[] textAttrs = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969144, 2130969153,
            2130969154, 2130969155, 2130969960
    };

    public static int[] viewAttrs = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static int[] colorAttrs = {
            16843173, 16844052
    };

    public static int[] dialogAttrs = {
            16842948, 16842987, 16842993, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104,
            2130969267, 2130969616, 2130969707, 2130969736
    };
}
