/*
 * Wraps an error code, an optional message and an optional cause Error into an immutable value
 * whose text form chains down through its causes. Codes come from ErrorCode implementations,
 * normally enum constants. The public of factories either take a code directly or look one up by
 * its number in an array of codes; a number with no match gets a synthesized code that keeps the
 * number. The lookup, and the constructor for enum codes, throw a RuntimeException when two
 * constants share a numeric value.
 */
package com.tencent.cloud.auth.lib;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * license 有关的错误类
 */
public class Error {

    /**
     * 错误码
     */
    public interface ErrorCode {
        /**
         * 错误码名字
         */
        String getName();
        int getCodeValue();
    }

    /**
     * 判断常量规则是否合法
     */
    private static void checkedDuplicateCodeValue(ErrorCode[] codes) {
        // Fewer than two codes cannot collide, and a null array arrives here from the constructor
        // when the code's class is not an enum.
        if (codes == null || codes.length < 2) {
            return;
        }
        Set<Integer> codeSet = new HashSet<>(codes.length);
        for (ErrorCode code : codes) {
            // Set.add returns false on the second occurrence of a value, so the exception names
            // the later of the two colliding codes.
            if (!codeSet.add(code.getCodeValue())) {
                throw new RuntimeException("枚举类 " + code.getName() + " 的 codeValue 重复, 请检查代码");
            }
        }
    }

    /**
     * 根据 codeValue 查找 ErrorCode
     *
     * @param codes 枚举类实例
     * @param codeValue 错误码
     * @return ErrorCode 如果找不到, 就新建一个匿名类实例. 找到了就返回
     */
    private static ErrorCode findCode(final ErrorCode[] codes,final int codeValue) {
        // The duplicate scan runs on every lookup, before any matching.
        checkedDuplicateCodeValue(codes);
        for (ErrorCode code : codes) {
            if (code.getCodeValue() == codeValue) {
                return code;
            }
        }
        // 找不到时返回未定义的错误码, 保留原 codeValue
        return new ErrorCode() {
            @Override
            public String getName() {
                // The name comes from the first array element's class, e.g. value 99 looked up in
                // an enum AuthCode whose constants lack 99 gives the code text
                // AuthCode.UNDEFINE_ERROR(99).
                return codes[0].getClass().getSimpleName() + "." + "UNDEFINE_ERROR";
            }

            @Override
            public int getCodeValue() {
                return codeValue;
            }
        };
    }


    private final ErrorCode mCode;
    private final String mMsg;
    private final Error mCause;

    public static Error of(ErrorCode[] codes, int codeValue, String msg, Error cause) {
        return Error.of(findCode(codes, codeValue), msg, cause);
    }

    /**
     * Formats the code as name(value), e.g. a code FOO with value 3 gives FOO(3).
     */
    public String getCode() {
        return mCode.getName() + "(" + mCode.getCodeValue() + ")";
    }

    /**
     * 获取错误码
     * @return .
     */
    public int getCodeNumber() {
        return mCode.getCodeValue();
    }

    public String getErrorChain() {

        StringBuilder errorMsg = new StringBuilder();
        {
            errorMsg.append(getCode());
        }

        if (mMsg != null && !mMsg.isEmpty()) {
            errorMsg.append("[").append(mMsg).append("]");
        }

        // The cause's toString is its own getErrorChain, so each nested cause adds another line
        // starting with a tab and <<, e.g. A(1)[timeout] then a line with << B(2).
        if (mCause != null) {
            errorMsg.append("\n\t<< ").append(mCause.toString());
        }

        return errorMsg.toString();
    }

    /**
     * 判断是否为网络不可用错误
     *
     * @return .
     */
    public boolean isNetWorkErr() {
        // Compares only the numeric value, whichever ErrorCode set produced it.
        return mCode.getCodeValue() == -111;
    }

    public boolean isSucceed() {
        // Zero means success regardless of which code set the code belongs to.
        return mCode.getCodeValue() == 0;
    }

    @Override
    public String toString() {
        return getErrorChain();
    }

    private Error(final ErrorCode code, final String msg, final Error cause)
    {
        Objects.requireNonNull(code, "Error.code can not be null");
        // getEnumConstants returns null for classes that are not enums, such as the anonymous
        // codes built in findCode and EmptyErrorHolder, so only enum codes get the duplicate check
        // here.
        checkedDuplicateCodeValue( (ErrorCode[]) code.getClass().getEnumConstants() );
        this.mCode = code;
        this.mMsg = msg;
        this.mCause = cause;
    }

    public static Error of(ErrorCode[] codes, int codeValue, String msg) {
        return Error.of(findCode(codes, codeValue), msg);
    }

    public static Error of(ErrorCode[] codes, int codeValue, Error cause) {
        return Error.of(findCode(codes, codeValue), cause);
    }

    public static Error of(ErrorCode[] codes, int codeValue) {
        return Error.of(findCode(codes, codeValue));
    }

    private static Error of(final ErrorCode code,final String msg,final Error cause) {
        return new Error(code, msg, cause);
    }

    private static Error of(final ErrorCode code,final String msg) {
        return new Error(code, msg, null);
    }

    public static Error of(final ErrorCode code,final Error cause) {
        return new Error(code, null, cause);
    }

    public static Error of(final ErrorCode code) {
        return new Error(code, null, null);
    }

    /**
     * 空错误对象
     */
    public static class EmptyErrorHolder {
        /**
         * A shared instance with its own code of value -1 and no cause; its message is the same
         * text as its name.
         */
        public static final Error EMPTY_ERROR = new Error(new ErrorCode() {
            @Override
            public String getName() {
                return "EMPTY_ERROR";
            }

            @Override
            public int getCodeValue() {
                return -1;
            }
        }, "EMPTY_ERROR", null);

        /**
         * Each holder instance starts out pointing at the shared EMPTY_ERROR.
         */
        public Error defaultError = EMPTY_ERROR;
    }

}
