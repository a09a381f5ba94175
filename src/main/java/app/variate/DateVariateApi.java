package app.variate;

import java.time.LocalDate;

public interface DateVariateApi extends VariateResult {
    boolean verifyDates(LocalDate[] dates);

    String formatDates(LocalDate[] dates);

    LocalDate[] parseDates(String string);

    LocalDate[] getDates();

    boolean isValidValue(String string);
}
