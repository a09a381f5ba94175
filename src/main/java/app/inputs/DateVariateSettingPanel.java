/*
 * Sets up a new or existing DateVariate in a settings panel and validates its single initial-value
 * date field. buildExtraViews creates the model on first use and lays out its views. The date
 * field is prefilled with the stored label or, when there is none, with today's date, which is
 * also pushed into the model. isFieldValid routes the initValue tag to applyDateText, which parses
 * the text with the field's format and passes the one resulting date to the model's validateDates.
 * onEditTextChanged copies raw text into the model as the user types.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velsatro.widget.ToastUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.form3.FormField;

import app.model.DateVariate;

import util.ListUtils;

/**
 * 日期变量设置面板：{@link #buildExtraViews()} 依次添加变量名称/类别控件、日期输入框、高级开关以及范围/时间控件。
 */
public class DateVariateSettingPanel extends VariateSettingPanel {

    public DateVariateSettingPanel(Context context, int variableCategory) {
        super(context, variableCategory);
    }

    @Override
    public boolean isFieldValid(String tag, FormField<String> field) {
        if ("initValue".equals(tag)) {
            return applyDateText(field.getName());
        }
        return super.isFieldValid(tag, field);
    }

    /**
     * 添加日期变量特定控件；初始值为空时填入今天的日期。
     */
    @Override
    public List<View> buildExtraViews() {
        DateVariate dateVariate;
        // A missing model is created from the panel's row and variable name and then stored, so
        // later calls such as getDateModel see it.
        if (getVariateModel() == null) {
            dateVariate = new DateVariate(getRow(), getVariateName());
            setVariateModel(dateVariate);
        } else {
            dateVariate = (DateVariate) getVariateModel();
        }
        List<View> extraViews = ListUtils.newList();
        extraViews.addAll(createNameAndTypeViews(74));

        FormField<String> leadingDateField = new FormField<String>()
                .setKind(1)
                .setName("initValue")
                .setFormat("yyyy/MM/dd")
                .setMaxWidth(74)
                .setWidth(130)
                .setLabel("初始值")
                .setValue(dateVariate.getLabel())
                .setClickable(true)
                .setCaption("日期输入格式如“2008/08/08”");
        // With no stored label, the model is given today's date and the field shows it formatted
        // as yyyy/MM/dd, the same text applyDateText later parses back.
        if (dateVariate.getLabel() == null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(leadingDateField.getFormat());
            LocalDate localDate = LocalDate.now();
            dateVariate.validateDates(new LocalDate[]{localDate});
            leadingDateField.setValue(localDate.format(formatter));
        }
        extraViews.add(createView(leadingDateField));

        extraViews.add(createAdvancedToggle());
        extraViews.addAll(createScopeAndTimeViews(74));
        return extraViews;
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> field) {
        if ("initValue".equals(field.getName())) {
            getVariateModel().setStringValue(editText.getText().toString());
        } else if ("value".equals(field.getName())) {
            getVariateModel().setValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, field);
    }

    /**
     * 从表单读取日期文本，校验格式后转换为 {@link LocalDate} 并写回模型。
     */
    public final boolean applyDateText(String name) {
        FormField<String> field = getItem(name);
        if (field == null) {
            ToastUtils.showText(getContext(), "未找到指定字段");
            return false;
        }
        if (!TextUtils.isEmpty(field.getValueAsString())) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(field.getFormat());
                // Splitting on commas and whitespace must leave exactly one token. A trailing
                // comma is dropped by split, but any leading separator creates an empty first
                // token, so that text is rejected.
                String[] tokens = field.getValueAsString().split("[,\\s]+");
                if (tokens.length > 1) {
                    ToastUtils.showText(getContext(), "格式不正确");
                    return false;
                }
                LocalDate[] dates = new LocalDate[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    // LocalDate.parse throws for text that does not match the pattern, such as
                    // "2008-08-08", and the catch below turns that into a toast and false.
                    dates[i] = LocalDate.parse(tokens[i], formatter);
                }
                if ("initValue".equals(name)) {
                    getDateModel().validateDates(dates);
                } else if ("value".equals(name)) {
                    getDateModel().verifyDates(dates);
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
            // Empty text is still accepted: the model receives null instead of a date array and
            // the method returns true.
            if ("initValue".equals(name)) {
                getDateModel().validateDates(null);
            } else if ("value".equals(name)) {
                getDateModel().verifyDates(null);
            }
        }
        return true;
    }

    public DateVariate getDateModel() {
        if (getVariateModel() instanceof DateVariate) {
            return (DateVariate) getVariateModel();
        }
        return null;
    }
}
