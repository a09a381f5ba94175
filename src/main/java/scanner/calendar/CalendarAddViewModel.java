/*
 * Backs a form for adding a calendar event parsed from text. populateForm and the DataSource calls
 * fill formValues, the shared state. buildEventValues, buildRrule, buildReminderValues and
 * uploadEdit read it to write an event into the system calendar provider or into an insert intent
 * for the calendar app. setCalendarInfo must come before the change checks, openCalendar and
 * addEvent, since they use calendarInfo unchecked. A successful addEvent sets resultState to 2 and
 * stores eventId, which switches openCalendar from inserting to viewing. uploadEdit compares the
 * edited values with the original CalendarInfo and reports which fields differ through ApiClient
 * and TrackerManager.
 */
package scanner.calendar;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.velsatro.model.CalendarInfo;

import util.ListUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import common.AppRepository;
import app.util.RomInfo;

import app.api.ApiClient;

import app.analytics.TrackerManager;

import app.form3.FormField;

public class CalendarAddViewModel extends AndroidViewModel implements CalendarFormAdapter.DataSource {

    public final String logTag = CalendarAddViewModel.class.getSimpleName();

    /**
     * Reminder offsets in minutes before the start. -1 means no reminder. These are the keys of
     * remindLabels and the values stored under the "remind" form key.
     */
    public final int noRemind = -1;
    public final int remindOnTime = 0;
    public final int remind5Min = 5;
    public final int remind10Min = 10;
    public final int remind15Min = 15;
    public final int remind30Min = 30;
    public final int remind60Min = 60;
    public final int remind120Min = 2 * 60;
    public final int remind1440Min = 24 * 60;

    /**
     * Bit flags that uploadEdit ORs into infoUpdateFlag, one per field that differs from the
     * original; a changed subject and time give 1 | 4 = 5.
     */
    public final int flagTopic = 1;
    public final int flagLocation = 1 << 1;
    public final int flagTime = 1 << 2;
    public final int flagRepeat = 1 << 3;
    public final int flagNotice = 1 << 4;

    /**
     * Values stored under the "repeat" form key. week_1 to week_7 count weekdays from Monday, as
     * buildRrule maps them.
     */
    public final String repeatNone = "none";
    public final String repeatEveryday = "everyday";
    public final String repeatWeek1 = "week_1";
    public final String repeatWeek2 = "week_2";
    public final String repeatWeek3 = "week_3";
    public final String repeatWeek4 = "week_4";
    public final String repeatWeek5 = "week_5";
    public final String repeatWeek6 = "week_6";
    public final String repeatWeek7 = "week_7";
    public final String repeatWorkday = "workday";
    public final String repeatWeekend = "weekend";
    public final String repeatEveryMonth = "every_month";
    public final String repeatEveryYear = "every_year";

    /**
     * Millisecond spans that getTimeRange uses to give single-point times a default length.
     */
    public final long msPerMinute = 60 * 1000;
    public final long msPerHour = 60 * 60 * 1000;
    /**
     * The product is computed in int, but 86,400,000 fits in an int, so it does not overflow
     * before widening to long.
     */
    public final long msPerDay = 24 * 60 * 60 * 1000;

    /**
     * Posted with postValue, so addEvent may run off the main thread.
     */
    public MutableLiveData<Integer> resultState = new MutableLiveData<>(0); // 2 once the event has been added

    /**
     * Field name to value, read back through AppRepository getters: subject, address, start_time
     * and end_time as epoch millis, repeat as a repeat key, remind as minutes.
     */
    public Map<String, Object> formValues;

    /**
     * The parsed source event. Edits are compared against it, and uploadEdit puts the edited
     * values into a copy of it.
     */
    public CalendarInfo calendarInfo;

    /**
     * SparseArray keeps keys sorted, so getRemindOptions lists reminders in ascending minutes with
     * -1 first.
     */
    public SparseArray<String> remindLabels;

    /**
     * LinkedHashMap keeps insertion order, so getRepeatOptions lists options in the order initData
     * adds them.
     */
    public Map<String, String> repeatLabels;

    /**
     * Selected option indices per field name, kept for the adapter; this class only stores and
     * returns them.
     */
    public Map<String, Set<Integer>> selections;

    /**
     * The same pattern parses times in getTimeRange and writes them back in uploadEdit, so a
     * timespan round-trips in the same text form.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Row id of the event that addEvent inserts; openCalendar only switches to viewing when it is
     * positive.
     */
    public long eventId;

    public String trackId;

    /**
     * Set to "to_system" by openCalendar and to "success" or "fail" by addEvent.
     */
    public String lastAction;

    /**
     * initData runs here, so the maps exist before the adapter calls getValue or putValue.
     */
    public CalendarAddViewModel(@NonNull Application application) {
        super(application);
        initData();
    }

    public String getLastAction() {
        return this.lastAction;
    }

    /**
     * Returns null for an empty name and for a name that was never set.
     */
    public Set<Integer> getSelection(String name) {
        if (TextUtils.isEmpty(name) || this.selections == null) {
            return null;
        }
        return this.selections.get(name);
    }

    public boolean hasSelection(String name) {
        if (this.selections == null || TextUtils.isEmpty(name)) {
            return false;
        }
        return this.selections.containsKey(name);
    }

    /**
     * Marked final because the constructor calls it. It replaces formValues and selections with
     * empty maps, dropping any earlier entries.
     */
    public final void initData() {
        this.formValues = new ArrayMap<>();
        this.selections = new ArrayMap<>();
        this.remindLabels = new SparseArray<>();
        this.remindLabels.put(noRemind, "无提醒");
        this.remindLabels.put(remindOnTime, "准时提醒");
        this.remindLabels.put(remind5Min, "提前5分钟");
        // When RomInfo.isRestricted() is true, the 10-minute option is left out, so
        // getRemindMinutes turns a 10-minute advance into noRemind.
        if (!RomInfo.isRestricted()) {
            this.remindLabels.put(remind10Min, "提前10分钟");
        }
        this.remindLabels.put(remind15Min, "提前15分钟");
        this.remindLabels.put(remind30Min, "提前30分钟");
        this.remindLabels.put(remind60Min, "提前1小时");
        this.remindLabels.put(remind120Min, "提前2小时");
        this.remindLabels.put(remind1440Min, "提前1天");

        this.repeatLabels = new LinkedHashMap<>();
        this.repeatLabels.put(repeatNone, "无重复");
        this.repeatLabels.put(repeatEveryday, "每天");
        this.repeatLabels.put(repeatWeek1, "每周一");
        this.repeatLabels.put(repeatWeek2, "每周二");
        this.repeatLabels.put(repeatWeek3, "每周三");
        this.repeatLabels.put(repeatWeek4, "每周四");
        this.repeatLabels.put(repeatWeek5, "每周五");
        this.repeatLabels.put(repeatWeek6, "每周六");
        this.repeatLabels.put(repeatWeek7, "每周日");
        this.repeatLabels.put(repeatWorkday, "每周工作日");
        this.repeatLabels.put(repeatWeekend, "每周六日");
        this.repeatLabels.put(repeatEveryMonth, "每月");
        // Yearly repeat is left out under the same condition; getRepeatType checks it too before
        // returning every_year.
        if (!RomInfo.isRestricted()) {
            this.repeatLabels.put(repeatEveryYear, "每年");
        }
    }

    /**
     * Feeds flagLocation in uploadEdit. It reads the live form value, so it reflects the user's
     * latest edit.
     */
    public boolean isAddressChanged() {
        String address = AppRepository.getString(this.formValues, "address");
        return address != null && !address.equals(this.calendarInfo.getAddress()) ||
                address == null && TextUtils.isEmpty(this.calendarInfo.getAddress());
    }

    /**
     * The form default noRemind matches the fallback of getRemindMinutes. A one-hour advance reads
     * as 60, and a form value of 60 counts as unchanged.
     */
    public boolean isRemindChanged() {
        return AppRepository.getInt(this.formValues, "remind", noRemind) != getRemindMinutes(this.calendarInfo);
    }

    /**
     * A null repeat is unchanged. Special values compare by name with the original. Other values
     * count as changed if the original is not "simple". Otherwise everyday, every_month and
     * every_year are unchanged only when the period's matching count is 1, and any week_ value
     * counts as changed.
     */
    public boolean isRepeatChanged() {
        String repeat = AppRepository.getString(this.formValues, "repeat");
        if (repeat != null) {
            // Includes "restday", which populateForm can copy from CalendarInfo.getRepeat even
            // though it is not a repeatLabels key.
            List<String> specialRepeats = ListUtils.listOf(new String[]{"workday", "restday", "weekend", "none"});
            if (specialRepeats.contains(repeat)) {
                return !repeat.equals(this.calendarInfo.getRepeat());
            } else if (!this.calendarInfo.getRepeat().equals("simple")) {
                return true;
            } else {
                if (repeat.equals(repeatEveryday)) {
                    CalendarInfo.Time period = this.calendarInfo.getPeriod();
                    return period.getDay() != 1;
                } else if (repeat.equals(repeatEveryMonth)) {
                    CalendarInfo.Time period = this.calendarInfo.getPeriod();
                    return period.getMonth() != 1;
                } else if (repeat.equals(repeatEveryYear)) {
                    CalendarInfo.Time period = this.calendarInfo.getPeriod();
                    return period.getYear() != 1;
                } else if (repeat.startsWith("week_")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Feeds flagTopic in uploadEdit.
     */
    public boolean isSubjectChanged() {
        String subject = AppRepository.getString(this.formValues, "subject");
        return (!TextUtils.isEmpty(subject) && !subject.equals(this.calendarInfo.getSubject())) ||
                (TextUtils.isEmpty(subject) && TextUtils.isEmpty(this.calendarInfo.getSubject()));
    }

    /**
     * If the original times cannot be resolved (unknown type or a parse failure), the time counts
     * as changed.
     */
    public boolean isTimeChanged() {
        long startTime = AppRepository.getLong(this.formValues, "start_time");
        long endTime = AppRepository.getLong(this.formValues, "end_time");
        long[] oldTimes = getTimeRange(this.calendarInfo);
        if (oldTimes == null || oldTimes.length != 2) {
            return true;
        } else {
            return oldTimes[0] != startTime && oldTimes[1] != endTime;
        }
    }

    public void openCalendar(Context context) {
        Intent insert = null;
        // Only after addEvent has succeeded (state 2 and a positive id) does this open the
        // calendar at the start time instead of an insert screen.
        if (this.getResultState().getValue() != null && this.getResultState().getValue() == 2 && this.eventId > 0) {
            trackEvent("02010607", null);
            long startTime = AppRepository.getLong(this.formValues, "start_time");
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, startTime);
            insert = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        } else {
            trackEvent("02010604", null);
            insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
            // Every entry is copied as a typed extra, including beginTime and endTime, which the
            // insert screen reads for its time fields. Entries of other types are not copied.
            ContentValues values = buildEventValues(this.calendarInfo.getRawText());
            if (values != null) {
                for (Map.Entry<String, Object> kv : values.valueSet()) {
                    if (kv.getValue() instanceof String) {
                        insert.putExtra(kv.getKey(), kv.getValue().toString());
                    } else if (kv.getValue() instanceof Long) {
                        insert.putExtra(kv.getKey(), ((Long) kv.getValue()).longValue());
                    } else if (kv.getValue() instanceof Integer) {
                        insert.putExtra(kv.getKey(), ((Integer) kv.getValue()).intValue());
                    } else if (kv.getValue() instanceof Boolean) {
                        insert.putExtra(kv.getKey(), ((Boolean) kv.getValue()).booleanValue());
                    }
                }
            }
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            insert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(insert);
        // Reports with status 4 after handing off to the calendar app, whichever branch ran.
        this.uploadEdit(4);
        this.setLastAction("to_system");
    }

    /**
     * Ignores an empty name. It stores the set as given, null included.
     */
    public void setSelection(String name, Set<Integer> values) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (this.selections != null) {
            this.selections.put(name, values);
        }
    }

    /**
     * With no calendarInfo, it completes at once with an empty string. Otherwise ApiClient
     * extracts the place from the raw text and uuid.
     */
    public CompletableFuture<String> loadAsync() {
        String placeName = "";
        if (this.calendarInfo == null) {
            return CompletableFuture.completedFuture(placeName);
        }
        return ApiClient.getInstance().extractPlace(this.calendarInfo.getRawText(), this.calendarInfo.getUuid());
    }

    /**
     * Returns this so that calls can be chained.
     */
    public CalendarAddViewModel setCalendarInfo(CalendarInfo calendarInfo) {
        this.calendarInfo = calendarInfo;
        return this;
    }

    public void setTrackId(String tid) {
        this.trackId = tid;
    }

    public void setLastAction(String action) {
        this.lastAction = action;
    }

    /**
     * Writes id and track_id into the caller's map, overwriting any entries with those keys.
     */
    public void trackEvent(String id, Map<String, Object> extras) {
        if (extras == null) {
            extras = new ArrayMap<>();
        }
        extras.put("id", id);
        extras.put("track_id", this.trackId);
        TrackerManager.trackSelfDescribing("ScanTracker", extras);
    }

    /**
     * Reports the edit: it builds an edited copy, computes the change flags and uploads both
     * versions. openCalendar passes status 4 and addEvent passes 5, and only 5 sends a tracking
     * event. It returns early without calendarInfo.
     */
    public void uploadEdit(int status) {
        if (this.calendarInfo == null) {
            return;
        }
        try {
            // Works on a copy so calendarInfo stays the baseline for the change checks below.
            CalendarInfo clone = this.calendarInfo.copy();
            String subject = AppRepository.getString(this.formValues, "subject");
            String address = AppRepository.getString(this.formValues, "address");
            long startTime = AppRepository.getLong(this.formValues, "start_time");
            long endTime = AppRepository.getLong(this.formValues, "end_time");
            String repeat = AppRepository.getString(this.formValues, "repeat");
            int remindMinute = AppRepository.getInt(this.formValues, "remind", noRemind);

            clone.setSubject(subject);
            clone.setAddress(address);

            boolean hasValidTime = false;
            long[] oldTimes = getTimeRange(this.calendarInfo);
            // If either bound matches the original, the copy keeps the original type and formatted
            // text. Otherwise it becomes a timespan whose two bounds are formatted with
            // dateFormat.
            if (oldTimes != null && oldTimes.length == 2 && (oldTimes[0] == startTime || oldTimes[1] == endTime)) {
                hasValidTime = false;
                clone.setType(this.calendarInfo.getType2());
                clone.setFormated(this.calendarInfo.getFormated());
            } else {
                hasValidTime = true;
                clone.setType("timespan");
                String[] formatedList = new String[]{
                        this.dateFormat.format(new Date(startTime)),
                        this.dateFormat.format(new Date(endTime))
                };
                clone.setFormatedList(ListUtils.listOf(formatedList));
            }

            if (repeat != null) {
                List<String> specialRepeats = ListUtils.listOf(new String[]{"workday", "restday", "weekend", "none"});
                if (specialRepeats.contains(repeat)) {
                    if (!hasValidTime && !repeat.equals(this.calendarInfo.getRepeat())) {
                    }
                    clone.setRepeat(repeat);
                } else {
                    int flag = 0;
                    if (hasValidTime || !this.calendarInfo.getRepeat().equals("simple")) {
                        flag = 1;
                    }
                    // everyday, every_month and every_year become "simple" with a count of 1 in
                    // the matching unit. week_ values keep their name and get no period. Any other
                    // value becomes "simple" with an empty Time.
                    CalendarInfo.Time time = new CalendarInfo.Time();
                    if (repeat.equals(repeatEveryday)) {
                        repeat = "simple";
                        time.setDay(1);
                        if (flag == 0) {
                            this.calendarInfo.getPeriod().getDay();
                        }
                    } else if (repeat.equals(repeatEveryMonth)) {
                        repeat = "simple";
                        time.setMonth(1);
                        if (flag == 0) {
                            this.calendarInfo.getPeriod().getMonth();
                        }
                    } else if (repeat.equals(repeatEveryYear)) {
                        repeat = "simple";
                        time.setYear(1);
                        if (flag == 0) {
                            this.calendarInfo.getPeriod().getYear();
                        }
                    } else if (repeat.startsWith("week_")) {
                    } else {
                        repeat = "simple";
                    }
                    clone.setRepeat(repeat);
                    if (repeat.equals("simple")) {
                        clone.setPeriod(time);
                    }
                }
            }

            // noRemind gives a null advance. Otherwise the whole offset goes into the minute
            // field, so 1440 is stored as 1440 minutes, not one day.
            CalendarInfo.Time time = null;
            if (remindMinute > -1) {
                time = new CalendarInfo.Time().setMinute(remindMinute);
            }
            int oldRemindMinute = getRemindMinutes(this.calendarInfo);
            clone.setAdvance(time);
            // Each check compares the live form against the original; any mix of the five bits is
            // possible.
            int infoUpdateFlag = 0;
            if (isSubjectChanged()) {
                infoUpdateFlag |= flagTopic;
            }
            if (isAddressChanged()) {
                infoUpdateFlag |= flagLocation;
            }
            if (isTimeChanged()) {
                infoUpdateFlag |= flagTime;
            }
            if (isRepeatChanged()) {
                infoUpdateFlag |= flagRepeat;
            }
            if (isRemindChanged()) {
                infoUpdateFlag |= flagNotice;
            }
            // The original and the edited copy are uploaded together, along with the flags and the
            // raw text.
            ApiClient.getInstance().uploadSchedule(status, infoUpdateFlag, this.calendarInfo.getRawText(), this.calendarInfo, clone);
            // Each extra is the masked bit, not 0 or 1; a changed location reports 2 and a changed
            // time reports 4. not_edit is 1 only when no bit is set.
            if (status == 5) {
                Map<String, Object> extras = new ArrayMap<>();
                extras.put("topic", infoUpdateFlag & flagTopic);
                extras.put("location", infoUpdateFlag & flagLocation);
                extras.put("time", infoUpdateFlag & flagTime);
                extras.put("repeat", infoUpdateFlag & flagRepeat);
                extras.put("notice", infoUpdateFlag & flagNotice);
                extras.put("not_edit", infoUpdateFlag == 0 ? 1 : 0);
                trackEvent("02010605", extras);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public Object getValue(String name) {
        // A null name returns null rather than reaching the map.
        if (name == null) {
            return null;
        }
        return this.formValues.get(name);
    }

    @Override
    public List<FormField<CalendarInfo>> getItems() {
        List<FormField<CalendarInfo>> list = ListUtils.newList();
        list.add(new FormField()
                .setKind(1)
                .setLabel("主题")
                .setName("subject"));
        list.add(new FormField()
                .setKind(1)
                .setLabel("地点")
                .setName("address"));
        list.add(new FormField()
                .setKind(3)
                .setLabel("时间")
                .setError("开始")
                .setName("start_time"));
        list.add(new FormField()
                .setKind(3)
                .setError("结束")
                .setName("end_time"));
        list.add(new FormField()
                .setKind(4)
                .setError("重复")
                .setName("repeat"));
        list.add(new FormField()
                .setKind(4)
                .setError("提醒")
                .setName("remind"));
        return list;
    }

    @Override
    public String formatRemind(String remindMinute) {
        // Returns "" when the text is not an integer. An integer with no label gives null from
        // SparseArray.get.
        try {
            return this.remindLabels == null ? "" : this.remindLabels.get(Integer.parseInt(remindMinute));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public List<FormField<CalendarInfo>> getPreviewItems() {
        List<FormField<CalendarInfo>> list = ListUtils.newList();
        list.add(new FormField().setKind(1).setLabel("主题").setName("subject"));
        list.add(new FormField().setKind(1).setLabel("地点").setName("address"));
        list.add(new FormField().setKind(2).setLabel("时间").setName("remind_set"));
        return list;
    }

    @Override
    public List<Pair<String, String>> getRemindOptions() {
        int size = this.remindLabels.size();
        List<Pair<String, String>> result = ListUtils.newList();
        for (int i = 0; i < size; i++) {
            result.add(new Pair<>(String.valueOf(this.remindLabels.keyAt(i)), this.remindLabels.valueAt(i)));
        }
        return result;
    }

    @Override
    public void putValue(String name, Object value) {
        // Null names are dropped. The value is stored as-is and later read by the AppRepository
        // getters.
        if (name == null) {
            return;
        }
        this.formValues.put(name, value);
    }

    @Override
    public String formatRepeat(String repeatValue) {
        // Returns null for a key that is not in repeatLabels.
        return this.repeatLabels == null ? "" : this.repeatLabels.get(repeatValue);
    }

    @Override
    public List<Pair<String, String>> getRepeatOptions() {
        // Follows the insertion order of repeatLabels.
        return this.repeatLabels.keySet().stream()
                .map(this::repeatPair)
                .collect(Collectors.toList());
    }

    private Pair<String, String> repeatPair(String key) {
        return new Pair<>(key, this.repeatLabels.get(key));
    }

    /**
     * Inserts the event, plus a reminder if one is set, into the first calendar the provider
     * returns. It returns false and sets lastAction to "fail" on any exception or a non-positive
     * id.
     */
    public boolean addEvent() {
        try {
            // The edit is reported before the insert, so the report is sent even when the insert
            // then fails.
            this.uploadEdit(5);
            // Takes the first calendar returned, with no filter on account or write access.
            List<Pair<String, String>> result = queryCalendars(1);
            if (result.size() == 0) {
                throw new RuntimeException("no available calendar id");
            }
            ContentResolver cr = getApplication().getContentResolver();
            ContentValues eventValues = buildEventValues(this.calendarInfo.getRawText());
            // beginTime and endTime are intent extras, not Events columns, so they must not reach
            // the provider insert.
            eventValues.remove("beginTime");
            eventValues.remove("endTime");
            eventValues.put(CalendarContract.Events.CALENDAR_ID, result.get(0).first);
            // The provider requires EVENT_TIMEZONE for timed events; this uses the device's
            // default zone.
            eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, eventValues);
            // The new row id is the last path segment. A null URI throws here and lands in the
            // fail path.
            long eventID = Long.parseLong(eventUri.getLastPathSegment());
            if (eventID <= 0) {
                return false;
            }
            // A reminder row is added only when remind is zero or more.
            ContentValues reminderValues = buildReminderValues(eventID);
            if (reminderValues != null) {
                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
            }
            // The state is posted before eventId is set, so an observer reacting right away might
            // still see the old id.
            this.getResultState().postValue(2);
            this.eventId = eventID;
            this.setLastAction("success");
            return true;
        } catch (Exception e) {
        }
        this.setLastAction("fail");
        return false;
    }

    /**
     * Builds the shared event values. The description is the caller's text (the raw source text at
     * both call sites). A null or empty rule adds no RRULE, so the event does not repeat.
     */
    public ContentValues buildEventValues(String description) {
        long startTime = AppRepository.getLong(this.formValues, "start_time");
        long endTime = AppRepository.getLong(this.formValues, "end_time");
        String subject = AppRepository.getString(this.formValues, "subject");
        String address = AppRepository.getString(this.formValues, "address");
        String rrule = buildRrule();

        ContentValues values = new ContentValues();
        // beginTime/endTime serve as intent extras; addEvent removes them before inserting
        values.put("beginTime", startTime);
        values.put(CalendarContract.Events.DTSTART, startTime);
        values.put("endTime", endTime);
        values.put(CalendarContract.Events.DTEND, endTime);

        values.put(CalendarContract.Events.TITLE, subject);
        values.put(CalendarContract.Events.EVENT_LOCATION, address);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        if (!TextUtils.isEmpty(rrule)) {
            values.put(CalendarContract.Events.RRULE, rrule);
        }
        return values;
    }

    public ContentValues buildReminderValues(long eventId) {
        // A missing remind value defaults to noRemind, so no reminder is built.
        int remindMinute = AppRepository.getInt(this.formValues, "remind", noRemind);
        if (remindMinute < 0) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // An alert that fires this many minutes before the start; 0 fires at the start.
        values.put(CalendarContract.Reminders.MINUTES, remindMinute);
        return values;
    }

    /**
     * Returns noRemind when the advance or its seconds field is null. Otherwise it sums day×1440 +
     * hour×60 + minute; hour 2 gives 120, which matches remind120Min. A sum with no label, such as
     * 45, also gives noRemind.
     */
    public final int getRemindMinutes(CalendarInfo calendarInfo) {
        CalendarInfo.Time ft = calendarInfo.getAdvance();
        if (ft == null || ft.getSecond() == null) {
            return noRemind;
        }
        int remindMinute = ft.getDay() * 24 * 60 + ft.getHour() * 60 + ft.getMinute();
        if (this.remindLabels.indexOfKey(remindMinute) > -1) {
            return remindMinute;
        }
        return noRemind;
    }

    /**
     * Skips a null or invalid info. Times and repeat are written only when they resolve, while
     * remind is always written, at least as noRemind.
     */
    public void populateForm(CalendarInfo calendarInfo) {
        if (calendarInfo == null || !calendarInfo.isValid()) {
            return;
        }

        this.formValues.put("subject", calendarInfo.getSubject());
        this.formValues.put("address", calendarInfo.getAddress());

        long[] dateRange = getTimeRange(calendarInfo);
        if (dateRange != null) {
            this.formValues.put("start_time", dateRange[0]);
            this.formValues.put("end_time", dateRange[1]);
        }

        String repeatValue = getRepeatType(calendarInfo);
        if (repeatValue != null) {
            this.formValues.put("repeat", repeatValue);
        }

        int remindMinute = getRemindMinutes(calendarInfo);
        this.formValues.put("remind", remindMinute);
    }

    public MutableLiveData<Integer> getResultState() {
        return this.resultState;
    }

    /**
     * Returns (id, display name) pairs for up to limit calendars. The loop adds a row before it
     * checks the count, so a limit of 0 or less still returns the first row. A null cursor or a
     * query failure gives an empty list.
     */
    public List<Pair<String, String>> queryCalendars(int limit) {
        List<Pair<String, String>> result = ListUtils.newList();
        final String[] projection = {
                "_id",
                "calendar_displayName",
        };
        // The same URI as CalendarContract.Calendars.CONTENT_URI.
        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        ContentResolver cr = getApplication().getContentResolver();
        try (Cursor cursor = cr.query(uri, projection, null, null, null)) {
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(projection[1]);
                int idIndex = cursor.getColumnIndex(projection[0]);
                // With limit 1, the first row is added, ++count becomes 1, which is not below 1,
                // and the loop stops.
                int count = 0;
                do {
                    String displayName = cursor.getString(nameIndex);
                    String id = cursor.getString(idIndex);
                    result.add(new Pair<>(id, displayName));
                } while (++count < limit && cursor.moveToNext());
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Turns the info's time into [start, end] millis. A timespan parses both strings. A timedelta
     * offsets now and lasts one hour. A timestamp lasts one hour and a daystamp one day. An
     * unknown type or a parse failure gives null.
     */
    public final long[] getTimeRange(CalendarInfo info) {
        long[] result = null;
        if (info.getType2() != null) {
            switch (info.getType2()) {
                case "timespan":
                    try {
                        Date start = this.dateFormat.parse(info.getFormatedList().get(0));
                        Date end = this.dateFormat.parse(info.getFormatedList().get(1));
                        if (start != null && end != null) {
                            result = new long[]{start.getTime(), end.getTime()};
                        }
                    } catch (Exception e) {
                    }
                    break;
                case "timedelta":
                    try {
                        CalendarInfo.Time time = info.getFormatedTime();
                        Calendar calendar = Calendar.getInstance();
                        // Offsets count from the current moment, so the same info gives a
                        // different range on each call.
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.add(Calendar.YEAR, time.getYear());
                        calendar.add(Calendar.MONTH, time.getMonth());
                        calendar.add(Calendar.DATE, time.getDay());
                        calendar.add(Calendar.HOUR, time.getHour());
                        calendar.add(Calendar.MINUTE, time.getMinute());
                        calendar.add(Calendar.SECOND, time.getSecond());
                        result = new long[]{
                                calendar.getTimeInMillis(),
                                calendar.getTimeInMillis() + msPerHour
                        };
                    } catch (Exception e) {
                    }
                    break;
                case "timestamp":
                    try {
                        Date date = this.dateFormat.parse(info.getFormatedStr());
                        if (date != null) {
                            result = new long[]{date.getTime(), date.getTime() + msPerHour};
                        }
                    } catch (Exception e) {
                    }
                    break;
                case "daystamp":
                    try {
                        Date date = this.dateFormat.parse(info.getFormatedStr());
                        if (date != null) {
                            result = new long[]{date.getTime(), date.getTime() + msPerDay};
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Maps the form's repeat key to an iCalendar RRULE. A null key, "none" and unmatched keys give
     * null.
     */
    public String buildRrule() {
        String repeat = AppRepository.getString(this.formValues, "repeat");
        if (repeat == null) {
            return null;
        }
        switch (repeat) {
            case repeatEveryday:
                return "FREQ=DAILY;";
            case repeatEveryMonth:
                return "FREQ=MONTHLY;";
            case repeatEveryYear:
                return "FREQ=YEARLY;";
            case repeatWeekend:
                return "FREQ=WEEKLY;BYDAY=SA,SU";
            case repeatWorkday:
                return "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR";
            default:
                // indexed by the number after "week_", 1 = Monday
                String[] dayRules = new String[]{
                        "MO",
                        "MO",
                        "TU",
                        "WE",
                        "TH",
                        "FR",
                        "SA",
                        "SU"
                };
                try {
                    if (repeat.startsWith("week_")) {
                        int weekday = Integer.parseInt(repeat.substring(5));
                        return "FREQ=WEEKLY;BYDAY=" + dayRules[weekday];
                    }
                } catch (Exception e) {
                }
                return null;
        }
    }

    /**
     * For "simple", year wins over month and month over day; a period with month and day both 1
     * gives every_month. A yearly period under the restricted check falls through to the month and
     * day tests. Any other repeat value, null included, is returned unchanged.
     */
    public final String getRepeatType(CalendarInfo calendarInfo) {
        if ("simple".equals(calendarInfo.getRepeat())) {
            CalendarInfo.Time period = calendarInfo.getPeriod();
            if (period.getYear() == 1 && !RomInfo.isRestricted()) {
                return repeatEveryYear;
            } else if (period.getMonth() == 1) {
                return repeatEveryMonth;
            } else if (period.getDay() == 1) {
                return repeatEveryday;
            }
            return null;
        }

        return calendarInfo.getRepeat();
    }
}
