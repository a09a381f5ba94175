/*
 * Supplies the type-specific form rows for a string variate inside the VariateEditorBase editor
 * and writes edits back into the variate held there. createFields adds a separator spinner filled
 * from getSplitOptions. It adds an initial-value edit when scope is 2 and a current-value edit
 * when scope is 1 or the time limit is 2. Non-string variates get no rows. onEditTextChanged and
 * onSpinnerSelected route each change to the matching setter by field name, and then the
 * superclass handler runs.
 */
package app.inputs;

import android.content.Context;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Spinner;

import app.form3.FormField;
import app.model.BaseVariate;
import app.model.StringVariate;

import java.util.List;
import java.util.stream.Collectors;

import util.ListUtils;

public class SplitStringField extends VariateEditorBase {

    public SplitStringField(Context context) {
        super(context);
    }

    /**
     * Builds a spinner option whose key is the separator code as a string and whose label comes
     * from StringVariate.separatorName; for example, code 1 gives the pair ("1",
     * separatorName(1)).
     */
    public static Pair<String, String> toSplitOption(Integer i) {
        return new Pair<>("" + i, StringVariate.separatorName(i));
    }

    @Override
    public List<FormField<String>> createFields(BaseVariate variate) {
        List<FormField<String>> list = ListUtils.newList();
        if (variate instanceof StringVariate) {
            StringVariate stringVariate = (StringVariate) variate;
            list.add(new FormField().setKind(4).setName("splitString")
                    .setMaxWidth(getLabelWidth()).setLabel("分组符").setValue(Integer.valueOf(stringVariate.getSeparatorType()))
                    .setExtras(getSplitOptions()).setClickable(true)
                    .setCaption("如需使用文本组，请选择特殊分隔符号以区分不同元素，注意分隔符不属于文本。"));
            // The two conditions are tested independently, so a string variate can get both value
            // edits, only one, or neither.
            if (stringVariate.getScope() == 2) {
                list.add(new FormField<String>().setKind(1).setName("initValue")
                        .setMaxLength(4).setMinLength(4).setMaxWidth(getLabelWidth()).setWidth(-1)
                        .setLabel("初始值").setFontSize(48).setValue(variate.getLabel()));
            }
            if (stringVariate.getScope() == 1 || stringVariate.getTimeLimit() == 2) {
                list.add(new FormField<String>().setKind(1).setName("value")
                        .setMaxLength(4).setMinLength(4).setMaxWidth(getLabelWidth()).setFontSize(48).setWidth(-1)
                        .setLabel("当前值").setValue(variate.getValue()));
            }
        }
        return list;
    }

    /**
     * Lists the separator codes 0, 1 and 2 in that order as (key, label) pairs for the spinner.
     */
    public List<Pair<String, String>> getSplitOptions() {
        return ListUtils.listOf(new Integer[]{0, 1, 2})
                .stream()
                .map(o -> toSplitOption(o)).collect(Collectors.toList());
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("initValue".equals(item.getName())) {
            // The initial text goes through setStringValue and the current value through setValue,
            // so each row updates the variate through a different setter.
            getVariate().setStringValue(editText.getText().toString());
        } else if ("value".equals(item.getName())) {
            getVariate().setValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, item);
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String inputType, String preset, FormField<String> item) {
        if ("splitString".equals(item.getName())) {
            BaseVariate stringVariate = getVariate();
            // The type check guards the cast; for other variate types the selection reaches only
            // the superclass handler.
            if (stringVariate instanceof StringVariate) {
                ((StringVariate) stringVariate).setSeparatorType(item.getValueAsInt());
            }
        }
        super.onSpinnerSelected(spinner, inputType, preset, item);
    }

}
