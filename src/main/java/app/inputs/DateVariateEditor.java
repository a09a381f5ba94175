/*
 * Builds and validates the date fields of a DateVariate editor. createFields adds an initial-value
 * field, a current-value field, both or neither, depending on the variate's scope and time limit.
 * isFieldValid sends both date keys through applyDateValue. That method parses the field text with
 * the field's own yyyy/MM/dd format and hands the resulting date array to the bound DateVariate.
 * onEditTextChanged copies each keystroke into the variate as raw text, so the model holds
 * unparsed text until validation runs.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.velsatro.widget.ToastUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.form3.FormField;

import app.model.BaseVariate;
import app.model.DateVariate;

import util.ListUtils;

/**
 * Editor for {@link DateVariate}. Validates the yyyy/MM/dd date input before form fields are committed.
 */
public class DateVariateEditor extends VariateEditorBase {

    public DateVariateEditor(Context context) {
        super(context);
    }

    @Override
    public boolean isFieldValid(String key, FormField<String> field) {
        // Either date key validates through applyDateValue, which looks the field up again by its
        // name; any other key falls through to the base validation.
        if ("initValue".equals(key)) {
            return applyDateValue(field.getName());
        }
        if ("value".equals(key)) {
            return applyDateValue(field.getName());
        }
        return super.isFieldValid(key, field);
    }

    /**
     * Creates the initial-value field when the scope is 2 and the current-value field when the scope is 1 or the
     * time limit is 2.
     */
    @Override
    public List<FormField<String>> createFields(BaseVariate variate) {
        List<FormField<String>> fields = ListUtils.newList();
        DateVariate dateVariable = (DateVariate) variate;
        // Example: scope 2 with time limit 2 yields both fields, scope 1 yields only the current
        // value, and scope 3 with time limit 1 yields an empty list.
        if (variate.getScope() == 2) {
            fields.add(new FormField()
                    .setKind(1)
                    .setName("initValue")
                    .setFormat("yyyy/MM/dd")
                    .setMaxWidth(getLabelWidth())
                    .setWidth(130)
                    .setLabel("初始值")
                    .setValue(dateVariable.getLabel())
                    .setClickable(true)
                    .setCaption("日期输入格式如“2008/08/08”"));
        }
        if (variate.getScope() == 1 ||
                variate.getTimeLimit() == 2) {
            fields.add(new FormField()
                    .setKind(1)
                    .setName("value")
                    .setFormat("yyyy/MM/dd")
                    .setMaxWidth(getLabelWidth())
                    .setWidth(130)
                    .setLabel("当前值")
                    .setValue(dateVariable.getValue()));
        }
        return fields;
    }

    public final boolean applyDateValue(String name) {
        FormField<String> field = getItem(name);
        if (field == null) {
            ToastUtils.showText(getContext(), "未找到指定字段");
            return false;
        }
        // Empty text skips parsing; the method passes null to the model and returns true.
        if (!TextUtils.isEmpty(field.getValueAsString())) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(field.getFormat());
                // Commas and whitespace both separate tokens, and only one date is allowed.
                // "2008/08/08," gives one token and passes, while "2008/08/08 2009/01/01" gives
                // two and is rejected. Leading whitespace yields an empty first token, so "
                // 2008/08/08" is rejected too.
                String[] tokens = field.getValueAsString().split("[,\\s]+");
                if (tokens.length > 1) {
                    ToastUtils.showText(getContext(), "格式不正确");
                    return false;
                }
                LocalDate[] dates = new LocalDate[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    dates[i] = LocalDate.parse(tokens[i], formatter);
                }
                if ("initValue".equals(name)) {
                    getDateModel().validateDates(dates);
                } else if ("value".equals(name)) {
                    getDateModel().verifyDates(dates);
                }
            } catch (Exception e) {
                // Any exception inside the try lands here, such as a DateTimeParseException for
                // "2008-08-08" or anything thrown by validateDates or verifyDates, and it produces
                // a toast for the matching field.
                if ("initValue".equals(name)) {
                    ToastUtils.showText(getContext(), "初始值格式不正确");
                } else if ("value".equals(name)) {
                    ToastUtils.showText(getContext(), "当前值格式不正确");
                }
                return false;
            }
        } else {
            if ("initValue".equals(name)) {
                getDateModel().validateDates(null);
            } else if ("value".equals(name)) {
                getDateModel().verifyDates(null);
            }
        }
        return true;
    }

    public DateVariate getDateModel() {
        if (getVariate() instanceof DateVariate) {
            return (DateVariate) getVariate();
        }
        return null;
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> field) {
        // Initial-value edits go to setStringValue and current-value edits to setValue, both
        // before the base handler runs.
        if ("initValue".equals(field.getName())) {
            getVariate().setStringValue(editText.getText().toString());
        } else if ("value".equals(field.getName())) {
            getVariate().setValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, field);
    }
}
