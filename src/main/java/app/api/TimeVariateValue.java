package app.api;

import java.time.LocalTime;

public interface TimeVariateValue extends VariateResult {
    LocalTime[] getTimes();

    boolean setTimes(LocalTime[] times);

    LocalTime[] parseTimes(String value);

    String formatTimes(LocalTime[] times);
}
