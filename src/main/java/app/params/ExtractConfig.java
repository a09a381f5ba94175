/*
 * Gives a typed view over a record's parameter map for an extract step. Setters store ints or a
 * boolean under fixed keys, and getters read the numbers back as doubles cast to int. The static
 * describe methods turn each code into a display label and return an empty string for unknown
 * codes. getParamKeys and parseParamKeys convert the need-same-path flag to and from a list of key
 * names; no other setting is handled that way.
 */
package app.params;

import com.velsatro.rpa.model.ShortcutPageRecord;

import util.ListUtils;

import java.util.List;

public class ExtractConfig extends RecordParams {
    private static final String KEY_TYPE = "extract_type";
    private static final String KEY_STRATEGY = "extract_strategy";
    private static final String KEY_FROM = "extract_from";
    private static final String KEY_WRITE_TYPE = "extract_write_type";
    private static final String KEY_MULTI_VALUE_TYPE = "extract_multi_value_type";
    private static final String KEY_MULTI_VALUE_INDEX = "extract_multi_value_index";

    /**
     * Stored as a boolean, unlike the int codes above, and the only key that getParamKeys can
     * emit.
     */
    private static final String KEY_NEED_SAME_PATH = "extract_need_same_path";

    public ExtractConfig(ShortcutPageRecord record) {
        super(record);
    }

    public static String describeType(int type) {
        String vType = "";
        switch (type) {
            case 1:
                vType = "\u6587\u672c";
                break;
            case 2:
                vType = "\u6570\u503c";
                break;
            case 3:
                vType = "\u56fe\u7247";
                break;
        }
        return vType;
    }

    public static String describeStrategy(int strategy) {
        String vType = "";
        switch (strategy) {
            case 1:
                vType = "\u5355\u4e2a\u8282\u70b9";
                break;
            case 2:
                vType = "\u6240\u6709\u76f8\u4f3c\u8282\u70b9";
                break;
        }
        return vType;
    }

    public static String describeSource(int strategy) {
        String vType = "";
        switch (strategy) {
            case 1:
                vType = "\u4ece\u63a7\u4ef6";
                break;
            case 2:
                vType = "\u4ece\u622a\u56fe";
                break;
            case 3:
                vType = "\u4ece\u9875\u9762";
                break;
        }
        return vType;
    }

    /**
     * The case order 1, 3, 2 has no effect on the result; each code maps to its own label, and 0
     * or 4 yields an empty string.
     */
    public static String describeMultiValueType(int type) {
        String vType = "";
        switch (type) {
            case 1:
                vType = "\u63d0\u53d6\u7b2c1\u9879";
                break;
            case 3:
                vType = "\u9009\u62e9\u67d0\u9879";
                break;
            case 2:
                vType = "\u6210\u7ec4\u63d0\u53d6";
                break;
        }
        return vType;
    }

    public static String describeWriteType(int writeType) {
        String vType = "";
        switch (writeType) {
            case 1:
                vType = "\u8986\u76d6";
                break;
            case 2:
                vType = "\u63d2\u5165\u5230\u7ec4\u5934";
                break;
            case 3:
                vType = "\u6dfb\u52a0\u5230\u7ec4\u5c3e";
                break;
        }
        return vType;
    }

    public void setType(int type) {
        putParam(KEY_TYPE, type);
    }

    public int getType() {
        // Read through getDouble and truncated, so a stored 2.0 yields 2 and 2.9 would also yield
        // 2; defaults to 1 when unset or when there is no record.
        return (int) getDouble(KEY_TYPE, 1.0);
    }

    public void setStrategy(int strategy) {
        putParam(KEY_STRATEGY, strategy);
    }

    public int getStrategy() {
        return (int) getDouble(KEY_STRATEGY, 1.0);
    }

    public void setFrom(int from) {
        putParam(KEY_FROM, from);
    }

    public int getFrom() {
        return (int) getDouble(KEY_FROM, 1.0);
    }

    public void setWriteType(int writeType) {
        putParam(KEY_WRITE_TYPE, writeType);
    }

    public int getWriteType() {
        return (int) getDouble(KEY_WRITE_TYPE, 1.0);
    }

    public void setMultiValueType(int type) {
        putParam(KEY_MULTI_VALUE_TYPE, type);
    }

    public int getMultiValueType() {
        return (int) getDouble(KEY_MULTI_VALUE_TYPE, 1.0);
    }

    public void setMultiValueIndex(int index) {
        putParam(KEY_MULTI_VALUE_INDEX, index);
    }

    public int getMultiValueIndex() {
        // Defaults to 0, unlike the other codes here, which default to 1; it is read as a double
        // and truncated the same way.
        return (int) getDouble(KEY_MULTI_VALUE_INDEX, 0.0);
    }

    public void setNeedSamePath(boolean isNeedSamePath) {
        putParam(KEY_NEED_SAME_PATH, isNeedSamePath);
    }

    public boolean isNeedSamePath() {
        return getBoolean(KEY_NEED_SAME_PATH, false);
    }

    /**
     * Adds KEY_NEED_SAME_PATH only when the flag is true, so a false flag gives an empty array,
     * never null.
     */
    public String[] getParamKeys() {
        List<String> keys = ListUtils.newList();
        if (isNeedSamePath()) {
            keys.add(KEY_NEED_SAME_PATH);
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Resets the flag first, so a null list or a list without the key leaves it false. Repeating
     * the key has the same effect as listing it once.
     */
    public void parseParamKeys(List<String> keys) {
        setNeedSamePath(false);
        if (keys != null) {
            for (String key : keys) {
                if (KEY_NEED_SAME_PATH.equals(key)) {
                    setNeedSamePath(true);
                }
            }
        }
    }
}
