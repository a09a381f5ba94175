package app.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/** Calendar-day arithmetic on epoch milliseconds, in the device's time zone. */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    private static LocalDate dateOf(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Whole calendar days from the date of from to the date of to (negative when to is earlier). */
    public static int daysBetween(long from, long to) {
        return (int) ChronoUnit.DAYS.between(dateOf(from), dateOf(to));
    }

    /** Calendar's day of week: 1 for Sunday through 7 for Saturday. */
    public static int getDayOfWeek(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static boolean isToday(long millis) {
        return dateOf(millis).equals(LocalDate.now(ZoneId.systemDefault()));
    }

    /** True for a time on a later date than today. */
    public static boolean isFutureNotToday(long millis) {
        return dateOf(millis).isAfter(LocalDate.now(ZoneId.systemDefault()));
    }
}
