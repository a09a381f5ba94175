/*
 * Keeps a variate's value as space-separated times and converts between such strings and LocalTime
 * arrays. Writing always formats with HH:mm:ss, while reading accepts any pattern in timeFormats,
 * tried in order for each item.
 */
package app.model;

import android.text.TextUtils;

import app.api.TimeVariateValue;

import com.velsatro.rpa.variate.Variate;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class TimeVariate extends BaseVariate implements TimeVariateValue {
    /**
     * parseTimes tries these in this order, and the first pattern that parses an item wins.
     */
    public final String[] timeFormats = new String[]{
            "HH:mm:ss",
            "HH:mm",
            "HH时mm分ss秒",
            "HH时mm分",
            "HH时mm分ss秒SSS毫秒"
    };

    public TimeVariate(int serviceType, String serviceId) {
        // 8 is the time variate type
        super(serviceType, serviceId, 8);
    }

    public TimeVariate(int serviceType, String serviceId, Variate variate) {
        super(serviceType, serviceId, variate);
    }

    /**
     * 设置时间值
     * @param value 时间值
     * @return 是否设置成功
     */
    public boolean setTimes(LocalTime[] value) {
        return setValue(value, true);
    }

    /**
     * 设置值
     * @param value 时间值
     * @param isDefault 是否设置为默认值
     * @return 是否设置成功
     */
    public final boolean setValue(LocalTime[] value, boolean isDefault) {
        // When isDefault is true the label is written. Otherwise the value is written through
        // BaseVariate directly, which skips the single-time check in setValue(String), so a list
        // of several times can be stored. A null element makes formatTimes throw, and the call
        // returns false.
        try {
            String valueStr = formatTimes(value);
            if (isDefault)
                return super.setStringValue(valueStr);
            else
                return super.setValue(valueStr);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 格式化时间
     * @param value 时间
     * @return 字符串表示
     */
    @Override
    public String formatTimes(LocalTime[] value) {
        // A null array gives null and an empty array gives empty text; 09:05 and 13:30:15 become
        // "09:05:00 13:30:15" once the trailing space is removed.
        if (value == null) return null;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        StringBuilder builder = new StringBuilder();
        for (LocalTime t : value) {
            builder.append(t.format(formatter));
            builder.append(" ");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * 设置时间值
     *
     * @param value 时间字符串
     * @return 是否设置成功
     */
    @Override
    public boolean setValue(String value) {
        // Empty text is accepted so the value can be cleared. Otherwise the whole string must be
        // one two-digit HH:mm:ss time, so "9:05:00", "09:05" or a list of times returns false.
        if (!TextUtils.isEmpty(value) && !isValidTime(value)) {
            return false;
        }
        return super.setValue(value);
    }

    /**
     * 解析时间
     * @param timeStr 时间字符串
     * @return 时间
     */
    @Override
    public LocalTime[] parseTimes(String timeStr) {
        // If any item matches no pattern, the whole result is null rather than a partial array.
        // For "08:30, 17:45:10", the first item parses with HH:mm and the second with HH:mm:ss.
        try {
            if (TextUtils.isEmpty(timeStr)) return null;
            String[] timeStrs = timeStr.split("[,\\s]+");
            LocalTime[] times = new LocalTime[timeStrs.length];
            for (int i = 0; i < timeStrs.length; i++) {
                for (String format : this.timeFormats) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
                    try {
                        times[i] = LocalTime.parse(timeStrs[i], formatter);
                    } catch (Exception e) {
                        continue;
                    }
                    break;
                }
                if (times[i] == null)
                    throw new DateTimeParseException("parse time fail", timeStrs[i], 0);
            }
            return times;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 保存时间值
     *
     * @param value 时间
     * @return 是否保存成功
     */
    @Override
    public boolean saveTimes(LocalTime[] value) {
        return setValue(value, false);
    }

    /**
     * 判断是否为合法时间
     *
     * @param value 时间
     * @return 是否合法
     */
    @Override
    public boolean isValidTime(String value) {
        // Only the strict HH:mm:ss pattern is used here, unlike parseTimes.
        try {
            LocalTime.parse(value, DateTimeFormatter.ofPattern("HH:mm:ss"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public LocalTime[] getTimes() {
        return parseTimes(getValue());
    }
}
