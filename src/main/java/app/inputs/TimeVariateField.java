/*
 * Supplies the time-specific rows of the VariateEditorBase editor and validates typed times before
 * they reach the TimeVariate. createFields casts the variate to TimeVariate. It adds an
 * initial-value edit for scope 2 and a current-value edit for scope 1 or time limit 2, both with
 * the HH:mm:ss format. isFieldValid sends both of these fields through validateTime, which parses
 * a single time with that format. The result is stored with setTimes for the initial value or with
 * saveTimes for the current value. Raw text edits are also copied into the variate through
 * onEditTextChanged.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import app.form3.FormField;
import app.model.BaseVariate;
import app.model.TimeVariate;

import com.velsatro.widget.ToastUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import util.ListUtils;

public class TimeVariateField extends VariateEditorBase {
    public TimeVariateField(Context context) {
        super(context);
    }

    @Override
    public boolean isFieldValid(String formName, FormField<String> item) {
        boolean valid;
        // Both time rows skip the superclass check, so their validity rests only on validateTime.
        if ("initValue".equals(item.getName()) || "value".equals(item.getName())) {
            valid = validateTime(item.getName());
        } else {
            valid = super.isFieldValid(formName, item);
        }
        return valid;
    }

    @Override
    public List<FormField<String>> createFields(BaseVariate variate) {
        List<FormField<String>> list = ListUtils.newList();
        // The cast runs before any scope test, so passing anything other than a TimeVariate throws
        // ClassCastException here.
        TimeVariate timeVariate = (TimeVariate) variate;
        if (variate.getScope() == 2) {
            list.add(new FormField<String>().setKind(1).setName("initValue")
                    .setFormat("HH:mm:ss").setMaxWidth(getLabelWidth()).setWidth(130).setLabel("初始值")
                    .setValue(timeVariate.getLabel()).setClickable(true).setCaption("时间输入格式如“00:00:00”"));
        }
        // This is tested separately from the scope-2 branch, so a variate with scope 2 and time
        // limit 2 gets both rows.
        if (variate.getScope() == 1 || variate.getTimeLimit() == 2) {
            list.add(new FormField<String>().setKind(1).setName("value")
                    .setFormat("HH:mm:ss").setMaxWidth(getLabelWidth()).setWidth(130).setLabel("当前值")
                    .setValue(timeVariate.getValue()));
        }
        return list;
    }

    public final boolean validateTime(String name) {
        FormField<String> formField = getItem(name);
        // When the row is missing, a toast is shown and the value is reported invalid.
        if (formField == null) {
            ToastUtils.showText(getContext(), "未找到指定字段");
            return false;
        }
        if (!TextUtils.isEmpty(formField.getValueAsString())) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formField.getFormat());
                // A comma or whitespace anywhere in the text yields more than one part; for
                // example, "08:00:00 09:00:00" splits into two parts and is rejected.
                String[] splits = formField.getValueAsString().split("[,\\s]+");
                // only a single time value is accepted
                if (splits.length > 1) {
                    ToastUtils.showText(getContext(), "格式不正确");
                    return false;
                }
                LocalTime[] list = new LocalTime[splits.length];
                for (int i = 0; i < splits.length; i++) {
                    // A parse failure here, or an invalid pattern passed to ofPattern above, ends
                    // in the catch block.
                    list[i] = LocalTime.parse(splits[i], formatter);
                }
                // The initial value replaces the times through setTimes, while the current value
                // is stored through saveTimes.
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
            // Blank input is valid and clears the corresponding times with null.
            if ("initValue".equals(name)) {
                getTimeVariate().setTimes(null);
            } else if ("value".equals(name)) {
                getTimeVariate().saveTimes(null);
            }
        }
        return true;
    }

    public TimeVariate getTimeVariate() {
        TimeVariate timeVariate = null;
        // Reads the variate stored by setVariate; returns null when it is unset or is not a
        // TimeVariate.
        if (getVariate() instanceof TimeVariate) {
            timeVariate = (TimeVariate) getVariate();
        }
        return timeVariate;
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("initValue".equals(item.getName())) {
            getVariate().setStringValue(editText.getText().toString());
        } else if ("value".equals(item.getName())) {
            getVariate().setValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, item);
    }
}
