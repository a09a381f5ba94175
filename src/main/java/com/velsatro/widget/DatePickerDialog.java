/*
 * Shows a dialog overlay holding a DatePicker and a text line with the chosen date as yyyy-MM-dd.
 * A Calendar, started at the current time, holds the selected date. Picker changes write into it
 * and refresh the text, while the getters and formatters read from it. Both setDate methods post
 * their update to the text view's message queue, so the change happens later on the UI thread.
 */
package com.velsatro.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import res.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import app.util.DeviceUtils;

public class DatePickerDialog extends DialogOverlay {
    public DatePicker datePicker;
    public TextView dateText;
    public Calendar calendar;

    public DatePickerDialog(@NonNull Context context) {
        this(context, null);
    }

    public DatePickerDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePickerDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setContentLayout(R.layout.datepicker_layout);
        setMode(2);

        setTitleText("\u5b8c\u6210");

        getDialogContainer().setPadding(0, 0, 0, DeviceUtils.dpToPx(context, 10.0F));
        getDialogContainer().setBackgroundColor(Color.WHITE);

        datePicker = findViewById(R.id.datepicker_input);
        dateText = findViewById(R.id.datepicker_date_text);

        datePicker.setOnDateChangedListener(this::onDateChanged);

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        updateDateText();
    }

    private void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        // Calendar.MONTH is zero-based, like the picker's monthOfYear, so no offset is needed
        // here.
        calendar.set(Calendar.DATE, dayOfMonth);
        updateDateText();
    }


    public void setDate(long timeStamp) {
        // Because the update is posted, getters called right after setDate still return the
        // previous date until the posted task runs.
        dateText.post(() -> applyMillis(timeStamp));
    }

    /**
     * Keeps the full timestamp in the calendar, including the time of day; only year, month and
     * day are passed to the picker.
     */
    private void applyMillis(long timeStamp) {
        calendar.setTimeInMillis(timeStamp);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    public void setDate(LocalDate date) {
        dateText.post(() -> applyLocalDate(date));
    }

    private void applyLocalDate(LocalDate date) {
        calendar.set(Calendar.YEAR, date.getYear());
        // LocalDate months run from 1 to 12 and Calendar months from 0 to 11, so March (3) is
        // stored as 2; getLocalDate adds the 1 back.
        calendar.set(Calendar.MONTH, date.getMonthValue() - 1);
        calendar.set(Calendar.DATE, date.getDayOfMonth());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    public LocalDate getLocalDate() {
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
    }

    /**
     * The calendar keeps the time of day from construction or from the last long setDate, so the
     * result is not midnight of the chosen date.
     */
    public long getTimeStamp() {
        return calendar.getTimeInMillis();
    }


    public final String formatIsoDate() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd").format(getLocalDate());
    }


    public String formatDate(String pattern){
        return DateTimeFormatter.ofPattern(pattern).format(getLocalDate());
    }

    /**
     * Called on construction and after each picker change, so the text always follows the
     * calendar's current date.
     */
    public void updateDateText() {
        String text = formatIsoDate();
        dateText.setText(text);
    }
}
