/*
 * Builds the settings panel rows for a time variate and turns the typed initial time into
 * LocalTime values on the model. buildExtraViews reuses or creates the TimeVariate; when it has no
 * label, it seeds the current time formatted as HH:mm:ss. isFieldValid sends the initial-value
 * field to validateTime, which parses the text with the field's own format pattern and stores the
 * result with setTimes. Other fields use the superclass rules. onEditTextChanged also copies the
 * raw text into the model as the user types.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.form3.FormField;
import app.model.TimeVariate;

import com.velsatro.widget.ToastUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import util.ListUtils;

public class TimeFieldEditor extends VariateSettingPanel {
    public TimeFieldEditor(Context context, int row) {
        super(context, row);
    }

    @Override
    public boolean isFieldValid(String s, FormField<String> item) {
        if ("initValue".equals(item.getName())) {
            // For this field the time check replaces the superclass check instead of adding to it.
            return validateTime(item.getName());
        } else {
            return super.isFieldValid(s, item);
        }
    }

    @Override
    public List<View> buildExtraViews() {
        TimeVariate timeVariate;
        if (getVariateModel() == null) {
            timeVariate = new TimeVariate(getRow(), getVariateName());
            setVariateModel(timeVariate);
        } else {
            timeVariate = getTimeVariate();
        }
        List<View> views = ListUtils.newList();
        views.addAll(createNameAndTypeViews(74));

        FormField<String> editField = new FormField<String>()
                .setKind(1).setName("initValue").setFormat("HH:mm:ss")
                .setMaxWidth(74).setWidth(130)
                .setLabel("初始值").setValue(timeVariate.getLabel())
                .setClickable(true).setCaption("时间输入格式如“00:00:00”");
        // without an initial value, default to the current time
        if (timeVariate.getLabel() == null) {
            // The formatter uses the field's own pattern, so the seeded text matches what
            // validateTime later parses; for example, a current time of 9:05:03 shows as
            // "09:05:03".
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(editField.getFormat());
            LocalTime now = LocalTime.now();
            // The model receives the LocalTime itself, which can hold a sub-second part that the
            // displayed text drops.
            timeVariate.setTimes(new LocalTime[]{now});
            editField.setValue(now.format(formatter));
        }
        views.add(createView(editField));

        views.add(createAdvancedToggle());

        views.addAll(createScopeAndTimeViews(74));
        return views;
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("initValue".equals(item.getName())) {
            getVariateModel().setStringValue(editText.getText().toString());
        } else if ("value".equals(item.getName())) {
            getVariateModel().setValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, item);
    }

    public final boolean validateTime(String name) {
        // When no row with this name exists, a toast is shown and the value counts as invalid.
        FormField<String> formField = getItem(name);
        if (formField == null) {
            ToastUtils.showText(getContext(), "未找到指定字段");
            return false;
        }
        if (!TextUtils.isEmpty(formField.getValueAsString())) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formField.getFormat());
                // Splitting on commas and whitespace means an input such as "10:00:00, 11:00:00"
                // gives two parts and is rejected below.
                String[] splits = formField.getValueAsString().split("[,\\s]+");
                // only a single time value is accepted
                if (splits.length > 1) {
                    ToastUtils.showText(getContext(), "格式不正确");
                    return false;
                }
                LocalTime[] list = new LocalTime[splits.length];
                for (int i = 0; i < splits.length; i++) {
                    // Text that doesn't match the pattern, like "9:5" against HH:mm:ss, throws
                    // here and ends in the catch block.
                    list[i] = LocalTime.parse(splits[i], formatter);
                }
                // Valid initial text replaces the model's times through setTimes; a field named
                // "value" goes to saveTimes instead.
                if ("initValue".equals(name)) {
                    getTimeVariate().setTimes(list);
                } else if ("value".equals(name)) {
                    getTimeVariate().saveTimes(list);
                }
            } catch (Exception e) {
                if ("initValue".equals(name)) {
                    ToastUtils.showText(getContext(), "初始值格式不正确");
                } else if ("value".equals(name)) {
                    ToastUtils.showText(getContext(), "当前值格式不正确");
                }
                return false;
            }
        } else {
            // Empty text is valid and clears the matching times with null.
            if ("initValue".equals(name)) {
                getTimeVariate().setTimes(null);
            } else if ("value".equals(name)) {
                getTimeVariate().saveTimes(null);
            }
        }
        return true;
    }

    /**
     * Returns null unless the model is a TimeVariate.
     */
    public TimeVariate getTimeVariate() {
        TimeVariate timeVariate = null;
        if (getVariateModel() instanceof TimeVariate) {
            timeVariate = (TimeVariate) getVariateModel();
        }
        return timeVariate;
    }
}
