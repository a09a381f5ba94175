package app.variate;

import java.time.LocalTime;

public interface TimeVariateValue extends VariateResult {
    String formatTimes(LocalTime[] value);

    LocalTime[] parseTimes(String timeStr);

    boolean saveTimes(LocalTime[] value);

    boolean isValidTime(String value);

    LocalTime[] getTimes();
}
