package app.api;

import java.time.LocalDate;

public interface DateVariateApi extends VariateResult {
    LocalDate[] getDates();

    LocalDate[] parseDates(String value);

    String formatDates(LocalDate[] dates);

    boolean checkDates(LocalDate[] dates, boolean setDirectly);

    boolean verifyDates(LocalDate[] dates);

    default void setDates(LocalDate[] dates) {
        checkDates(dates, true);
    }
}
