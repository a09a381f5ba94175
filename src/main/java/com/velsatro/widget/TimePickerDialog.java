/*
 * Dialog overlay holding three number pickers for hour, minute and second, bounded to 0-23, 0-59
 * and 0-59, whose values it returns as ints, as a LocalTime or as a formatted string.
 */
package com.velsatro.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import app.util.DeviceUtils;

public class TimePickerDialog extends DialogOverlay {
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public NumberPicker secondsPicker;

    public TimePickerDialog(Context context) {
        this(context, null);
    }

    public TimePickerDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The content layout must be set before findViewById, since the three pickers come from it.
     */
    public TimePickerDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContentLayout(LayoutRes2.dialog_time_picker);
        setMode(2);
        setTitleText("完成");
        getDialogContainer().setPadding(0, 0, 0, DeviceUtils.dpToPx(context, 10));
        getDialogContainer().setBackgroundColor(Color.WHITE);
        hourPicker = findViewById(IdRes2.hour);
        minutePicker = findViewById(IdRes2.minute);
        secondsPicker = findViewById(IdRes2.second);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
    }

    public int getHour() {
        return hourPicker.getValue();
    }

    /**
     * Picker bounds keep each value within the range LocalTime.of accepts.
     */
    public LocalTime getLocalTime() {
        return LocalTime.of(getHour(), getMinute(), getSecond());
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondsPicker.getValue();
    }

    /**
     * Example: 9:05:07 with pattern HH:mm:ss gives 09:05:07; an invalid pattern makes ofPattern
     * throw IllegalArgumentException.
     */
    public String formatTime(String pattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        return formatter.format(getLocalTime());
    }

    /**
     * Values are not checked here; each picker's own bounds apply.
     */
    public void setHourMinuteSecond(int hour, int minute, int second) {
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        secondsPicker.setValue(second);
    }

    public void setTime(LocalTime localTime) {
        setHourMinuteSecond(localTime.getHour(), localTime.getMinute(), localTime.getSecond());
    }
}
