/*
 * Works out when a trigger should next fire from its time and a string of weekday digits, then
 * hands that time to AlarmScheduler. scheduleAt computes the time first and schedules only if the
 * alarm repeats on some day or its time is still ahead.
 */
package alarm;

import android.content.Context;

import app.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeeklyScheduler {
    public Context context;

    public WeeklyScheduler(Context context) {
        this.context = context;
    }

    /**
     * An empty frequency means a one-off alarm, which has nothing left once its time has passed.
     */
    public final boolean hasRemaining(long expectTime, String frequency) {
        return (parseDays(frequency).size() != 0 || expectTime >= System.currentTimeMillis());
    }

    public void schedule(long id, long expectTime, String frequency) {
        scheduleAt(id, expectTime, frequency, false);
    }

    public void scheduleAt(long id, long expectTime, String frequency, boolean forced) {
        long time = nextOccurrence(expectTime, frequency, forced);
        if (hasRemaining(expectTime, frequency)) {
            AlarmScheduler.getInstance(context).schedule(id, time);
        }
    }

    // 周日：1 -> 7, 周一：2 -> 1, ...
    public final int toIsoDay(int dayOfWeek) {
        if (dayOfWeek == 1)
            return 7;
        return dayOfWeek - 1;
    }

    /**
     * Each character must be a digit, or Integer.parseInt throws. An empty string gives an empty
     * list, and a null string throws.
     */
    public final List<Integer> parseDays(String weeks) {
        char[] chars = weeks.toCharArray();
        List<Integer> days = new ArrayList<>();
        for (char c : chars) {
            int isoDay = toIsoDay(Integer.parseInt(String.valueOf(c)));
            days.add(isoDay);
        }
        return days;
    }

    // frequency：每个字符是一个 Calendar 星期值（1 为周日）
    public final long nextOccurrence(long expectTime, String frequency, boolean forced) {
        List<Integer> days = parseDays(frequency);
        if (days.size() == 0) {
            return expectTime;
        }
        long now = System.currentTimeMillis();
        long time;
        if (expectTime < now) {
            // 1 -> 7, 2 -> 1, ...
            int past = CalendarUtils.daysBetween(expectTime, now);
            int todayInWeek = toIsoDay(CalendarUtils.getDayOfWeek(now));
            if (days.contains(todayInWeek)) {
                if (forced && !CalendarUtils.isToday(expectTime)) {
                    time = past * 86400000L + expectTime;
                    if (time > now) {
                        return time;
                    }
                }
            }
            if (!days.contains(todayInWeek)) {
                days.add(todayInWeek);
            }
            Collections.sort(days);
            int index = days.indexOf(todayInWeek);
            int next = days.get(index < days.size() - 1 ? index + 1 : 0);
            // A single listed day equal to today wraps to itself and lands a full week ahead.
            if (todayInWeek < next) {
                time = expectTime + (86400000L * (past + next - todayInWeek));
            } else {
                time = expectTime + (86400000L * (past + next + 7 - todayInWeek));
            }
        } else {
            // A future time on a listed day is kept as it is. Otherwise the next listed weekday is
            // found the same way: days [1, 5] with expectTime on Wednesday give [1, 3, 5] and next
            // 5, so two days are added.
            int isoDay = toIsoDay(CalendarUtils.getDayOfWeek(expectTime));
            if (days.contains(isoDay))
                return expectTime;
            days.add(isoDay);
            Collections.sort(days);
            int index = days.indexOf(isoDay);
            int next = days.get(index == days.size() - 1 && days.size() > 1 ? 0 : index + 1);
            if (isoDay < next) {
                time = expectTime + (86400000L * (next - isoDay));
            } else {
                time = expectTime + (86400000L * (next + 7 - isoDay));
            }
        }
        return time;
    }
}
