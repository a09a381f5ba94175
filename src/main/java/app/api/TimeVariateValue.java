package app.api;

import java.time.LocalTime;

public interface TimeVariateValue extends VariateResult {
    LocalTime[] getTimes();

    boolean saveTimes(LocalTime[] times);

    boolean isValidTime(String value);

    default boolean setTimes(LocalTime[] times) {
        return saveTimes(times);
    }

    @Override
    default boolean isValidValue(String value) {
        return isValidTime(value);
    }

    LocalTime[] parseTimes(String value);

    String formatTimes(LocalTime[] times);
}
