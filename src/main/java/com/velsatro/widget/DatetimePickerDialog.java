/*
 * Lets the user pick a date and a time inside a DialogOverlay, showing one picker at a time. Both
 * pickers write their fields into one shared Calendar. Each picker change and each press of the
 * switch button runs updateView, which chooses the visible picker and rewrites the summary text as
 * yyyy-MM-dd HH:mm. setDateTime seeds the calendar and both pickers later on the UI thread.
 * getLocalDateTime, getTimeStamp, formatDateTime and formatWithPattern all read that same
 * calendar.
 */
package com.velsatro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.util.DeviceUtils;

import app.resources.IdRes2;
import app.resources.LayoutRes2;
import app.resources.StringRes;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

public class DatetimePickerDialog extends DialogOverlay {
    public TimePicker timePicker;
    public DatePicker datePicker;
    public TextView switchButton;
    public TextView dateTimeText;
    public Calendar calendar;
    /**
     * Pattern for the summary text; it stops at minutes, so any seconds held in calendar never
     * show there.
     */
    public SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * The values 1 and 2 are chosen so that 3 - mode2 flips between them.
     */
    public final int modeDate = 1;
    public final int modeTime = 2;
    public int mode2;

    public DatetimePickerDialog(Context context) {
        this(context, null);
    }

    public DatetimePickerDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public DatetimePickerDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must run before the findViewById calls below, because the picker views come from this
        // inflated layout.
        setContentLayout(LayoutRes2.datetimePicker);

        // mode 2 shows the secondary button layout
        setMode(2);
        setTitleText("完成");
        // Bottom padding of 10 dp, converted to pixels for the current screen density.
        getDialogContainer().setPadding(0, 0, 0, DeviceUtils.dpToPx(context, 10));
        getDialogContainer().setBackgroundColor(0xffffffff);

        // 用这个 mode 记录控件应该展示的状态
        mode2 = modeDate;

        timePicker = findViewById(IdRes2.timePicker);
        datePicker = findViewById(IdRes2.datePicker);
        switchButton = findViewById(IdRes2.switchButton);
        dateTimeText = findViewById(IdRes2.dateTimeText);
        timePicker.setIs24HourView(true);

        // Pressing the switch button flips mode2 between date and time and refreshes the view; it
        // does not close the dialog.
        switchButton.setOnClickListener(this::onDismissClick);

        timePicker.setOnTimeChangedListener(this::onTimeChanged);
        datePicker.setOnDateChangedListener(this::onDateChanged);

        // Starts from the current moment, seconds and milliseconds included; the pickers only ever
        // set year, month, day, hour and minute, so those seconds stay in getTimeStamp and
        // getLocalDateTime.
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        updateView();
    }

    private void onDismissClick(View v) {
        // 3 - 1 = 2 and 3 - 2 = 1.
        mode2 = 3 - mode2; // switch between modeDate and modeTime
        updateView();
    }

    private void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        updateView();
    }

    private void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        // DatePicker months are zero-based like Calendar.MONTH, so no shift is needed.
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateView();
    }

    /**
     * 设置所选中的日期
     * @param timestamp 时间戳
     */
    public void setDateTime(long timestamp){
        // Posted to the text view's message queue, so the change happens later on the UI thread;
        // calling getTimeStamp right after this returns the previous value.
        dateTimeText.post(()->applyMillis(timestamp));
    }

    public void setDateTime(LocalDateTime datetime){
        dateTimeText.post(()-> applyLocalDateTime(datetime));
    }

    /**
     * Replaces the whole calendar value, seconds included, then copies date and time into both
     * pickers.
     */
    private void applyMillis(long timestamp){
        calendar.setTimeInMillis(timestamp);
        datePicker.updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        int curMinute = calendar.get(Calendar.MINUTE);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        timePicker.setHour(curHour);
        timePicker.setMinute(curMinute);
    }

    private void applyLocalDateTime(LocalDateTime dt){
        calendar.set(Calendar.YEAR,dt.getYear());
        // LocalDateTime months run 1 to 12 and Calendar months 0 to 11, so March (3) becomes 2.
        calendar.set(Calendar.MONTH,dt.getMonthValue()-1);
        calendar.set(Calendar.DAY_OF_MONTH,dt.getDayOfMonth());
        calendar.set(Calendar.HOUR_OF_DAY,dt.getHour());
        // Seconds and milliseconds are not set from dt and keep whatever calendar held before.
        calendar.set(Calendar.MINUTE,dt.getMinute());
        datePicker.updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        int curMinute = calendar.get(Calendar.MINUTE);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        timePicker.setHour(curHour);
        timePicker.setMinute(curMinute);
    }

    /**
     * A mode2 other than 1 or 2 leaves both pickers' visibility as it was, but the text is still
     * rewritten.
     */
    public void updateView() {
        if (mode2 == modeDate) {
            timePicker.setVisibility(View.GONE);
            datePicker.setVisibility(View.VISIBLE);
            switchButton.setText(getContext().getString(StringRes.switchToTime));
        } else if (mode2 == modeTime) {
            timePicker.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.GONE);
            switchButton.setText(getContext().getString(StringRes.switchToDate));
        }
        String display = formatDateTime();
        dateTimeText.setText(display);
    }

    public LocalDateTime getLocalDateTime() {
        int year = calendar.get(Calendar.YEAR);
        // Shifts back to 1-based; Calendar month 11 becomes 12 (December).
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth =  calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        return LocalDateTime.of(year, month, dayOfMonth, hour, min, sec);
    }

    public long getTimeStamp() {
        return calendar.getTimeInMillis();
    }

    public final String formatDateTime() {
        return formatter.format(calendar.getTime());
    }

    /**
     * Builds a java.time formatter on each call, and this local formatter shadows the
     * SimpleDateFormat field; an invalid pattern makes DateTimeFormatter.ofPattern throw
     * IllegalArgumentException.
     */
    public String formatWithPattern(String pattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        LocalDateTime localDateTime = getLocalDateTime();
        return formatter.format(localDateTime);
    }
}
