/*
 * Scores how closely a text matches a pattern, mainly for Chinese input, by turning both into
 * uppercase normalized pinyin letters and ranking prefix, substring and edit-distance matches on a
 * scale near 10000. Normalization maps each syllable through the two parallel lists, so spelling
 * variants of the same sound compare equal. The case-insensitive variant lets callers set the
 * exact-match score and switch containment and fuzzy matching on or off. Regex helpers and an
 * initials builder sit beside the scoring code.
 */
package pcg.talkbackplus.directive;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pinyin.PinyinUtils;

public class PinyinMatcher {

    /**
     * Parallel to PINYIN_SHORT_FORMS by index, 28 entries each: YI maps to I, YUE to YE, JU to JY.
     * Both lists must keep the same order and length.
     */
    public static final List<String> PINYIN_SYLLABLES = Arrays.asList(
            "YI", "YA", "YE", "YAO", "YOU", "YAN", "YIN", "YANG", "YING", "YONG",
            "WU", "WA", "WO", "WAI", "WEI", "WAN", "WEN", "WANG", "WENG",
            "YU", "YUE", "YUAN", "YUN", "JU", "QU", "XU", "LV", "NV");

    public static final List<String> PINYIN_SHORT_FORMS = Arrays.asList(
            "I", "IA", "IE", "IAO", "IOU", "IAN", "IN", "IANG", "ING", "IONG",
            "U", "UA", "UO", "UAI", "UEI", "UAN", "UEN", "UANG", "UENG",
            "Y", "YE", "YAN", "YUN", "JY", "QY", "XY", "LY", "NY");

    /**
     * 根据给定的文本和模式计算匹配得分。
     * <p>
     * 此方法支持中文到拼音的转换，并计算模式与文本的匹配程度。
     * 它根据模式是否完全匹配文本的开头、是否包含在文本中，或通过编辑距离差异度量来计算匹配得分。
     *
     * @param text    要匹配的文本，可以是中文或拼音。
     * @param pattern 模式文本，也可以是中文或拼音。
     * @return 一个整数，表示模式与文本匹配的程度。得分越高，匹配程度越好。
     * 返回0表示文本或模式为空，或匹配失败。
     */
    public static int matchScore(String text, String pattern) {
        if (text == null || pattern == null) {
            return 0;
        }

        // Characters that are neither Chinese nor letters are dropped, so an input of only digits
        // or punctuation becomes empty and scores 0.
        text = toPinyinLetters(text); // 转换 text 为拼音字母形式
        pattern = toPinyinLetters(pattern); // 转换 pattern 为拼音字母形式

        if (pattern.length() == 0 || text.length() == 0) {
            return 0; // 任一字符串为空，则匹配分数为 0
        }

        // 基于匹配方式计算基础分数
        int baseScore;
        if (text.startsWith(pattern)) {
            // Prefix: full-length match scores 9500, shorter ones less; text NIHAO, pattern NI
            // gives 9500 - (int)(0.6*100) = 9440.
            baseScore = 9500 - (int) ((1.0 - (double) pattern.length() / text.length()) * 100);
        } else if (text.contains(pattern)) {
            // Substring: a longer pattern scores lower; text NIHAO, pattern HAO gives 9000 - 60 =
            // 8940.
            baseScore = 9000 - (int) ((double) pattern.length() / text.length() * 100);
        } else {
            // 差异度量方式，使用编辑距离计算相似度
            int maxPossibleDistance = Math.max(text.length(), pattern.length());
            int distance = editDistance(text, pattern);
            // Edit distance never exceeds the longer length, so this lies in 0 to 10000; ABC
            // against ABD gives distance 1 and 10000 - 3333 = 6667.
            baseScore = 10000 - (int) (((double) distance / maxPossibleDistance) * 10000);
        }

        return baseScore;
    }

    /**
     * 计算两个字符串在忽略大小写的情况下的匹配度分数。
     * 此方法旨在通过多种策略（如精确匹配、部分匹配、模糊匹配）来评估text与pattern之间的相似度，
     * 并为每种匹配类型分配不同的分数。
     *
     * @param text          要匹配的主文本字符串，忽略大小写。
     * @param pattern       需要匹配的模式字符串，忽略大小写。
     * @param exactScore    精确匹配时的分数。
     * @param allowContains 是否允许包含关系的匹配。
     * @param allowFuzzy    是否允许模糊匹配。
     * @return 返回基于不同匹配策略计算出的分数，值越高表示匹配度越好。
     */
    public static int matchScoreIgnoreCase(String text, String pattern,
                                           int exactScore, boolean allowContains, boolean allowFuzzy) {
        if (text == null || pattern == null) return 0;

        // Both are uppercased and trimmed, so surrounding spaces and letter case never affect the
        // score.
        text = text.toUpperCase().trim();
        pattern = pattern.toUpperCase().trim();

        // 精确匹配 - 使用传入的 exactScore
        if (pattern.equals(text)) return exactScore;

        // 前缀匹配
        if (text.startsWith(pattern))
            return 9500 - (int) ((1 - (double) pattern.length() / text.length()) * 100);

        // 包含匹配（根据allowContains决定是否启用）
        if (allowContains) {
            // Equality is checked before the prefix test because an equal string is also a prefix
            // and would otherwise get 9500 instead of exactScore.
            if (text.contains(pattern))
                return 9000 - (int) ((double) pattern.length() / text.length() * 100);

            // Reverse containment: text AB inside pattern ABCD gives 9000 - (int)(0.5*100) = 8950.
            if (pattern.contains(text))
                return 9000 - (int) ((1 - (double) text.length() / pattern.length()) * 100);
        }

        // 模糊匹配（独立控制）
        if (allowFuzzy) {
            // When fuzzy matching is on, its score is returned even if low or negative; only with
            // it off does a non-match give 0.
            return fuzzyScore(text, pattern);
        }

        return 0;
    }

    /**
     * 给定一段文本，返回转换后各片段首字符拼接成的字符串。
     *
     * @param text 需要获取首字母缩写的文本。
     * @return 返回文本的首字母缩写，如果输入为null，则返回空字符串。
     */
    public static String toInitials(String text) {
        // 首先处理输入为null的情况，直接返回空字符串
        if (text == null) {
            return "";
        }

        // 以空格作为分隔符转换文本
        text = PinyinUtils.toPinyinWithSeparator(text, " ");
        // 将处理后的文本按空白分割成片段数组
        String[] words = text.split("\\s+");
        // 使用reduce归约操作，将所有片段的首字符合并成一个字符串
        return Arrays.stream(words)
                .reduce("", (a, b) -> appendFirstChar(a, b));
    }

    /**
     * 对拼音进行归一化
     *
     * @param pinyin 拼音
     * @return 归一化后拼音
     */
    public static String normalizePinyin(String pinyin) {
        // 1. 处理整体认读音节，去除末尾的 'I'
        if (Arrays.asList("ZHI", "CHI", "SHI", "RI", "ZI", "CI", "SI").contains(pinyin)) {
            pinyin = pinyin.substring(0, pinyin.length() - 1);
            // 2. 处理需要匹配缩写的完整的音节
        } else if (PINYIN_SYLLABLES.contains(pinyin)) {
            // Full syllable swapped for its short form at the same index, e.g. YUN stays YUN and
            // JU becomes JY.
            pinyin = PINYIN_SHORT_FORMS.get(PINYIN_SYLLABLES.indexOf(pinyin));
            // 3. 处理简写和正式拼音
        } else if (pinyin.endsWith("IU")) {
            // Short spellings expand to their full finals: LIU becomes LIOU, DUI becomes DUEI, SUN
            // becomes SUEN.
            pinyin = pinyin.replace("IU", "IOU");
        } else if (pinyin.endsWith("UI")) {
            pinyin = pinyin.replace("UI", "UEI");
        } else if (pinyin.endsWith("UN")) {
            pinyin = pinyin.replace("UN", "UEN");
        }
        return pinyin;
    }

    /**
     * 将文本中的汉字转换为归一化后的拼音，字母保持不变，其他字符丢弃，然后统一转为大写。
     *
     * @param text 待转换的文本字符串。
     * @return 转换后的拼音字母字符串。
     */
    public static String toPinyinLetters(String text) {

        StringBuilder pinyin = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each Chinese character is converted and normalized on its own; uppercasing at the
            // end lets lowercase Latin letters match.
            if (PinyinUtils.isChinese(text.charAt(i))) {
                // 将汉字转换为拼音，并进行音节归一化处理
                String syllable = PinyinUtils.toPinyin(text.charAt(i));
                pinyin.append(normalizePinyin(syllable));
            } else if (Character.isLetter(text.charAt(i))) {
                // 字母保持不变
                pinyin.append(text.charAt(i));
            }
        }
        return pinyin.toString().toUpperCase();
    }

    /**
     * 计算两个字符串的编辑距离
     *
     * @param s1 字符串1
     * @param s2 字符串2
     * @return 两个字符串的编辑距离
     */
    public static int editDistance(String s1, String s2) {
        int len1 = s1.length();
        int len2 = s2.length();

        if (len1 == 0) return len2;
        if (len2 == 0) return len1;

        // dp[i][j] holds the distance between the first i chars of s1 and the first j of s2, with
        // substitution, insertion and deletion each costing 1; KITTEN to SITTING gives 3.
        int[][] dp = new int[len1 + 1][len2 + 1];

        for (int i = 0; i <= len1; i++) {
            for (int j = 0; j <= len2; j++) {
                if (i == 0) {
                    dp[i][j] = j;
                } else if (j == 0) {
                    dp[i][j] = i;
                } else if (s1.charAt(i - 1) == s2.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1];
                } else {
                    dp[i][j] = Math.min(dp[i - 1][j - 1],
                            Math.min(dp[i][j - 1],
                                    dp[i - 1][j])) + 1;
                }
            }
        }

        return dp[len1][len2];
    }

    public static int fuzzyScore(String text, String pattern) {
        // 编辑距离按最长不超过 8 的长度归一化
        int distance = editDistance(text, pattern);
        int maxLen = Math.max(text.length(), pattern.length());
        // Division by at most 8 makes long strings fall off fast: ABCD against ABXD gives 10000 -
        // 2500 = 7500, while distance 12 on 20 chars gives -5000.
        return 10000 - (int) (((float) distance / Math.min(8, maxLen)) * 10000);
    }

    public static boolean matchesPattern(String regex, String text) {
        if (regex == null || text == null) {
            return false;
        }
        // String.matches needs the whole text to match, not just a part.
        return text.matches(regex);
    }

    public static String matchGroup(String regex, String text) {
        if (regex == null || text == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.matches()) {
            // The regex must define at least one capturing group, or group(1) throws
            // IndexOutOfBoundsException.
            return matcher.group(1);
        }
        return null;
    }

    public static Pair<Integer, Integer> matchGroupRange(String regex, String text) {
        if (regex == null || text == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.matches()) {
            // Start is inclusive and end exclusive; both are -1 if group 1 took no part in the
            // match.
            return new Pair<>(matcher.start(1), matcher.end(1));
        }
        return null;
    }

    /**
     * 以空串作为分隔符转换文本。
     *
     * @param text 原始字符串
     * @return 转换后的字符串，输入为 null 时返回空字符串
     */
    public static String stripSeparators(String text) {
        if (text == null) {
            return "";
        }

        // Converts with an empty separator, so pinyin syllables run together with no spaces.
        return PinyinUtils.toPinyinWithSeparator(text, "");
    }


    public static String appendFirstChar(String init, String word) {
        // Empty pieces, such as the leading one split() yields for text that starts with
        // whitespace, add nothing.
        return init + (word.length() > 0 ? word.charAt(0) : "");
    }
}
