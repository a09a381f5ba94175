/*
 * Shows a variate's initial and current values as editable text and checks that each entry is a
 * number. createFields picks the fields by scope and time limit and fills them through initialText
 * and currentText. For NumberVariates, those join the stored entries with spaces and newlines
 * respectively. isFieldValid splits the text back on commas and whitespace and parses each token
 * as a double, and onEditTextChanged writes the raw text into the variate as it changes.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.velsatro.widget.ToastUtils;

import java.util.List;

import app.model.BaseVariate;
import app.model.NumberVariate;

import app.form3.FormField;

import util.ListUtils;

/**
 * Editor for variates whose values are numbers separated by commas or whitespace.
 */
public class TextVariateEditor extends VariateEditorBase {

    public TextVariateEditor(Context context) {
        super(context);
    }

    @Override
    public boolean isFieldValid(String currentField, FormField<String> field) {
        if ("initValue".equals(field.getName()) || "value".equals(field.getName())) {
            // Empty text skips the number check and goes straight to the base validation.
            if (!TextUtils.isEmpty(field.getValueAsString())) {
                try {
                    // The newlines and spaces that initialText and currentText insert both match
                    // the separator, so displayed values validate unchanged. For example, "1, 2.5
                    // 3" gives three parsable tokens, while "1,a" or a leading space, which yields
                    // an empty first token, makes parseDouble throw.
                    String[] tokens = field.getValueAsString().split("[,\\s]+");
                    for (int i = 0; i < tokens.length; i++) {
                        Double.parseDouble(tokens[i]);
                    }
                } catch (Exception e) {
                    ToastUtils.showText(getContext(), "initValue".equals(field.getName()) ? "初始值格式不正确" : "当前值格式不正确");
                    return false;
                }
            }
        }
        return super.isFieldValid(currentField, field);
    }

    /**
     * Creates the initial-value field unless the scope is 1, and the current-value field when the time limit is 2
     * or the scope is 1.
     */
    @Override
    public List<FormField<String>> createFields(BaseVariate variate) {
        List<FormField<String>> fields = ListUtils.newList();
        // Example: scope 2 with time limit 1 shows just the initial value, and scope 2 with time
        // limit 2 shows both.
        if (variate.getScope() != 1) {
            fields.add(new FormField()
                    .setKind(1)
                    .setName("initValue")
                    .setMaxWidth(getLabelWidth())
                    .setWidth(130)
                    .setLabel("初始值")
                    .setMinLength(1)
                    .setMaxLength(1)
                    .setValue(initialText(variate)));
        }
        if (variate.getTimeLimit() == 2 ||
                variate.getScope() == 1) {
            fields.add(new FormField()
                    .setKind(1)
                    .setName("value")
                    .setMaxWidth(getLabelWidth())
                    .setWidth(-1)
                    .setLabel("当前值")
                    .setMinLength(4)
                    .setMaxLength(4)
                    .setFontSize(48)
                    .setValue(currentText(variate)));
        }
        return fields;
    }

    /**
     * Returns the textual form of the variate's initial value; number variates join their entries with spaces.
     */
    public final String initialText(BaseVariate variable) {
        if (variable instanceof NumberVariate) {
            NumberVariate numberVariate = (NumberVariate) variable;
            StringBuilder sb = new StringBuilder();
            // Labels ["1", "2", "3"] give "1 2 3"; a null array gives an empty string.
            String[] labels = numberVariate.getLabelArray();
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    sb.append(labels[i]);
                    if (i < labels.length - 1) {
                        sb.append(" ");
                    }
                }
            }
            return sb.toString();
        } else {
            return getVariate().getLabel();
        }
    }

    /**
     * Returns the textual form of the current value; number variates join their entries with newlines.
     */
    public final String currentText(BaseVariate variable) {
        if (variable instanceof NumberVariate) {
            NumberVariate numberVariate = (NumberVariate) variable;
            StringBuilder sb = new StringBuilder();
            // Values ["4", "5"] give 4 and 5 on separate lines; a null array gives an empty
            // string.
            String[] values = numberVariate.getValueArray();
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    sb.append(values[i]);
                    if (i < values.length - 1) {
                        sb.append("\n");
                    }
                }
            }
            return sb.toString();
        } else {
            return getVariate().getValue();
        }
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> field) {
        // The initial value is written with setStringValue and the current one with setValue,
        // before the base handler is notified.
        if ("initValue".equals(field.getName())) {
            getVariate().setStringValue(editText.getText().toString());
        } else if ("value".equals(field.getName())) {
            getVariate().setValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, field);
    }
}
