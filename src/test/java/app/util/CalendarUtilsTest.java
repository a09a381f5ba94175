package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

public class CalendarUtilsTest {
    private static long at(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Weekly alarms move a stored time by whole calendar days, not by 24-hour spans. */
    @Test
    public void countsCalendarDaysAndTellsTodayFromLaterDays() {
        LocalDateTime lateEvening = LocalDateTime.of(2026, 3, 6, 23, 30); // a Friday
        assertEquals(1, CalendarUtils.daysBetween(at(lateEvening), at(lateEvening.plusHours(1))));
        assertEquals(3, CalendarUtils.daysBetween(at(lateEvening), at(lateEvening.plusDays(3).minusHours(20))));
        assertEquals(6, CalendarUtils.getDayOfWeek(at(lateEvening)));

        LocalDateTime now = LocalDateTime.now();
        assertTrue(CalendarUtils.isToday(at(now)));
        assertFalse(CalendarUtils.isFutureNotToday(at(now.withHour(23).withMinute(59))));
        assertTrue(CalendarUtils.isFutureNotToday(at(now.plusDays(1))));
    }
}
