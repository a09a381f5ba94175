/*
 * Keeps a variate value that is a space-separated list of dates in yyyy/MM/dd form, with type code
 * 4 passed to the base. Dates are turned into text by formatDates and stored through one of two
 * setters. verifyDates uses the validating setValue override, while validateDates uses the base
 * setStringValue. parseDates reads the value back and accepts several separators and date
 * patterns.
 */
package app.model;

import android.text.TextUtils;

import com.velsatro.rpa.variate.Variate;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import app.api.DateVariateApi;

public class DateVariate extends BaseVariate implements DateVariateApi {

    public DateVariate(int scope, String label, Variate base) {
        super(scope,label,base);
    }

    public DateVariate(int scope, String label) {
        super(scope,label, 4);
    }

    public final boolean checkDates(LocalDate[] dates, boolean setDirectly) {
        try {
            // Any exception, such as a null element in the array, makes this return false. A null
            // array formats to null, and the base setters receive that.
            String value = formatDates(dates);
            if (setDirectly) {
                return super.setStringValue(value);
            } else {
                return super.setValue(value);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean validateDates(LocalDate[] dates) {
        return checkDates(dates, true);
    }

    @Override
    public boolean verifyDates(LocalDate[] dates) {
        return checkDates(dates, false);
    }

    @Override
    public String formatDates(LocalDate[] dates) {
        if (dates == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        StringBuilder sb = new StringBuilder();
        for (LocalDate date : dates) {
            // Each date is written as yyyy/MM/dd followed by a space. The last space is trimmed,
            // so an empty array gives an empty string.
            sb.append(date.format(formatter));
            sb.append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public final String[] patterns = new String[] {
            "yyyy/MM/dd",
            "yyyy-MM-dd",
            "yyyy.MM.dd",
            "yyyy年MM月dd日",
    };

    @Override
    public LocalDate[] parseDates(String string) {
        try {
            if (TextUtils.isEmpty(string)) {
                return null;
            }
            // Splits on runs of commas and whitespace, so "A, B" and "A B" both give two tokens. A
            // leading separator yields an empty first token, which no pattern parses.
            String[] split = string.split("[,\\s]+");
            LocalDate[] dates = new LocalDate[split.length];
            for (int i = 0; i < split.length; i++) {
                // Patterns are tried in order and the first that parses wins. MM and dd take
                // exactly two digits.
                for (String pattern : patterns) {
                    DateTimeFormatter formatter =
                            DateTimeFormatter.ofPattern(pattern);
                    try {
                        dates[i] = LocalDate.parse(split[i], formatter);
                        break;
                    } catch (Exception ignore) {
                    }
                }
                // One token that no pattern parses fails the whole list, and the outer catch turns
                // that into null.
                if (dates[i] == null) {
                    throw new DateTimeParseException("parse date fail", split[i], 0);
                }
            }
            return dates;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public LocalDate[] getDates() {
        return parseDates(getValue());
    }

    @Override
    public boolean setValue(String value) {
        // 如果设置的日期非法，则忽略它
        // 允许设置空值
        if (TextUtils.isEmpty(value) || isValidValue(value)) {
            return super.setValue(value);
        } else {
            return false;
        }
    }

    @Override
    public boolean isValidValue(String string) {
        // Accepts exactly one date in yyyy/MM/dd. A space-separated list fails the parse, so
        // setValue, and through it verifyDates, only store a single date.
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
            LocalDate.parse(string, formatter);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
