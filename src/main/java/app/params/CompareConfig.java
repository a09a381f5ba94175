/*
 * Gives a typed view over one record's parameter map for a variable compare or compute step. Each
 * getter reads a fixed key through RecordParams with its own default, and each setter writes that
 * key back. The expression list and the compare target are stored as JSON strings via Gson and
 * decoded again on every read, so each read returns a newly built object. The other settings are
 * plain ints. getLiteralValues combines both JSON fields, and the unprefixed accessors near the
 * end read the same stored keys under other names.
 */
package app.params;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.rpa.model.ExpressionInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompareConfig extends RecordParams {
    /**
     * All keys share one prefix and live in the same record map; renaming a key means values
     * already stored under the old name are no longer read.
     */
    private static final String KEY_INPUT_TIPS = "variate_input_tips";
    private static final String KEY_CALCULATE_EXPRESSION = "variate_calculate_expression";
    private static final String KEY_COMPARE_TYPE = "variate_compare_type";
    private static final String KEY_COMPARE_TARGET = "variate_compare_target";
    private static final String KEY_ARRAY_LENGTH_MODE = "variate_array_length_mode";
    private static final String KEY_FIXED_ARRAY_LENGTH = "variate_fixed_array_length";
    private static final String KEY_ARRAY_OPERATE_TYPE = "variate_array_operate_type";
    private static final String KEY_OPERATE_TYPE = "variate_operate_type";
    private static final String KEY_ARRAY_COMPARE_MEET_COUNT = "variate_array_compare_meet_count";
    private static final String KEY_ARRAY_COMPARE_MODE = "variate_array_compare_mode";

    public CompareConfig(ShortcutPageRecord record) {
        super(record);
    }

    /**
     * Maps compare codes 1 to 14 to a display label; any other code, including 0, yields the empty
     * string rather than null.
     */
    public static String describeOperator(int operator) {
        String vType = "";
        switch (operator) {
            case 1:
                vType = "\u7b49\u4e8e";
                break;
            case 2:
                vType = "\u4e0d\u7b49\u4e8e";
                break;
            case 3:
                vType = "\u5927\u4e8e\u7b49\u4e8e";
                break;
            case 4:
                vType = "\u5927\u4e8e";
                break;
            case 5:
                vType = "\u5c0f\u4e8e\u7b49\u4e8e";
                break;
            case 6:
                vType = "\u5c0f\u4e8e";
                break;
            case 7:
                vType = "\u5305\u542b";
                break;
            case 8:
                vType = "\u4e0d\u5305\u542b";
                break;
            case 9:
                vType = "\u5f00\u5934\u4e3a";
                break;
            case 10:
                vType = "\u7ed3\u5c3e\u4e3a";
                break;
            case 11:
                vType = "\u51fa\u73b0\u5728";
                break;
            case 12:
                vType = "\u672a\u51fa\u73b0\u5728";
                break;
            case 13:
                vType = "\u4e3a\u7a7a";
                break;
            case 14:
                vType = "\u4e0d\u4e3a\u7a7a";
                break;
        }
        return vType;
    }

    /**
     * Returns null both when nothing is stored and when parsing fails, because the exception is
     * swallowed; stored JSON text null also decodes to null.
     */
    public List<ExpressionInfo> getCalculateExpressions() {
        try {
            Gson gson = new Gson();
            String json = getString(KEY_CALCULATE_EXPRESSION);
            if (json != null) {
                return gson.fromJson(json, new TypeToken<List<ExpressionInfo>>(){}.getType());
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * A null list is stored as the JSON text null, which getCalculateExpressions later decodes
     * back to null.
     */
    public void setCalculateExpressions(List<ExpressionInfo> expressionInfo) {
        try {
            Gson gson = new Gson();
            putParam(KEY_CALCULATE_EXPRESSION, gson.toJson(expressionInfo));
        } catch (Exception ignored) {

        }
    }

    public String getInputTips() {
        return getString(KEY_INPUT_TIPS);
    }

    public void setInputTips(String tips) {
        putParam(KEY_INPUT_TIPS, tips);
    }

    /**
     * Same decode-or-null rule as getCalculateExpressions, but for a single ExpressionInfo.
     */
    public ExpressionInfo getCompareTarget() {
        try {
            Gson gson = new Gson();
            String json = getString(KEY_COMPARE_TARGET);
            if (json != null) {
                return gson.fromJson(json, new TypeToken<ExpressionInfo>(){}.getType());
            }
        } catch (Exception e) {

        }
        return null;
    }

    public void setCompareTarget(ExpressionInfo target) {
        try {
            Gson gson = new Gson();
            putParam(KEY_COMPARE_TARGET, gson.toJson(target));
        } catch (Exception ignored) {

        }
    }

    /**
     * Defaults to 1 when unset, the first code that describeOperator labels.
     */
    public int getCompareType() {
        return getInt(KEY_COMPARE_TYPE, 1);
    }

    public void setCompareType(int operator) {
        putParam(KEY_COMPARE_TYPE, operator);
    }

    public int getOperateType() {
        return getInt(KEY_OPERATE_TYPE, 0);
    }

    public void setOperateType(int operateType) {
        putParam(KEY_OPERATE_TYPE, operateType);
    }

    /**
     * Defaults to 2 when unset; the mode codes are listed on getLoopMode below.
     */
    public int getArrayLengthMode() {
        return getInt(KEY_ARRAY_LENGTH_MODE, 2);
    }

    public int getFixedArrayLength() {
        return getInt(KEY_FIXED_ARRAY_LENGTH, 0);
    }

    public int getArrayOperateType() {
        return getInt(KEY_ARRAY_OPERATE_TYPE, 0);
    }

    public void setArrayOperateType(int operateType) {
        putParam(KEY_ARRAY_OPERATE_TYPE, operateType);
    }

    public int getArrayCompareMode() {
        return getInt(KEY_ARRAY_COMPARE_MODE, 4);
    }

    public int getArrayCompareMeetCount() {
        return getInt(KEY_ARRAY_COMPARE_MEET_COUNT, 0);
    }

    /**
     * 获取所有的字面量值
     */
    public Set<String> getLiteralValues() {
        // Gathers the data string of every type-2 entry from the expression list and from the
        // compare target, skipping null or empty data. The set drops duplicates, so two entries
        // both holding "5" yield one element.
        Set<String> literalValues = new HashSet<>();
        // getCalculateExpressions decodes the JSON anew on each call, so the loop runs over a
        // second decoded copy, not the one checked for null here.
        if (getCalculateExpressions() != null) {
            for (ExpressionInfo info : getCalculateExpressions()) {
                if (info.getType() == 2 && !TextUtils.isEmpty(info.getData())) {
                    literalValues.add(info.getData());
                }
            }
        }
        // The target is decoded again on each getCompareTarget call; if any decode fails it is
        // null and adds nothing.
        if (getCompareTarget() != null && getCompareTarget().getType() == 2
                && !TextUtils.isEmpty(getCompareTarget().getData())) {
            literalValues.add(getCompareTarget().getData());
        }
        return literalValues;
    }

    /**
     * Where the new value comes from, the operate type: 1 number expression, 2 user input,
     * 3 variate (array) operation, 4 date/time expression, 5 string expression.
     */
    public int getValueFrom() {
        return getOperateType();
    }

    /** The array operation of operate type 3. */
    public int getVariateOperation() {
        return getArrayOperateType();
    }

    /**
     * Same result as getCalculateExpressions, including null on missing or bad JSON.
     */
    public List<ExpressionInfo> getExpressions() {
        return getCalculateExpressions();
    }

    /** The array length mode: 1 longest, 2 shortest, 3 the variate's own count, 4 fixed. */
    public int getLoopMode() {
        return getArrayLengthMode();
    }

    /** The fixed length of loop mode 4. */
    public int getLoopCount() {
        return getFixedArrayLength();
    }

    /** The input dialog's title is the input tips. */
    public String getTitle() {
        return getInputTips();
    }
}
