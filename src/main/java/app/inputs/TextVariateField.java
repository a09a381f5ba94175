/*
 * Builds the settings panel rows for a text variate and mirrors the initial value and separator
 * choice into its StringVariate model. buildExtraViews creates the model when none exists. It then
 * adds the name and type rows, an initial-value edit, the advanced toggle, a separator spinner and
 * the scope and time rows. The spinner's visibility follows the advanced state at the moment the
 * rows are built. The edit and spinner callbacks update the model by field name and then defer to
 * VariateSettingPanel.
 */
package app.inputs;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.form3.FormField;
import app.model.StringVariate;

import java.util.List;
import java.util.stream.Collectors;

import util.ListUtils;

public class TextVariateField extends VariateSettingPanel {
    public TextVariateField(Context context, int row) {
        super(context, row);
    }

    /**
     * Pairs the separator code, as a string key, with its display name, the same mapping
     * SplitStringField uses for its spinner.
     */
    public static Pair<String, String> toSplitOption(Integer i) {
        return new Pair<>("" + i, StringVariate.separatorName(i));
    }

    @Override
    public List<View> buildExtraViews() {
        // Creating the model first lets getTextVariate return it when the fields below read its
        // label and separator type.
        if (getVariateModel() == null) {
            setVariateModel(new StringVariate(getRow(), getVariateName()));
        }
        List<View> list = ListUtils.newList();
        list.addAll(createNameAndTypeViews(74));

        list.add(createView(new FormField<String>()
                .setKind(1).setName("initValue").setMaxLength(3).setMaxWidth(74)
                .setWidth(130).setLabel("初始值").setValue(getTextVariate().getLabel()).setClickable(true)
                .setCaption("如需使用文本组，请在高级设置中选择特殊分隔符号。")));

        list.add(createAdvancedToggle());

        // the separator row is only shown while the advanced settings are open
        list.add(createView(new FormField().setKind(4).setName("splitString")
                .setMaxWidth(74).setLabel("分组符").setValue(Integer.valueOf(getTextVariate().getSeparatorType()))
                .setExtras(getSplitOptions()).setVisibility(isAdvancedVisible() ? View.VISIBLE : View.GONE).setClickable(true)
                .setCaption("如需使用文本组，请选择特殊分隔符号以区分不同元素，注意分隔符不属于文本。")));

        list.addAll(createScopeAndTimeViews(74));
        return list;
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("initValue".equals(item.getName())) {
            getVariateModel().setStringValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, item);
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String inputType, String preset, FormField<String> item) {
        if ("splitString".equals(item.getName())) {
            StringVariate stringVariate = getTextVariate();
            // The selection is read back as an int, matching the integer codes the options were
            // built from.
            stringVariate.setSeparatorType(item.getValueAsInt());
        }
        super.onSpinnerSelected(spinner, inputType, preset, item);
    }

    /**
     * Offers separator codes 0, 1 and 2, in that order, as (key, label) pairs.
     */
    public List<Pair<String, String>> getSplitOptions() {
        return ListUtils.listOf(new Integer[]{0, 1, 2})
                .stream()
                .map(o -> toSplitOption(o)).collect(Collectors.toList());
    }

    /**
     * Yields null when the model is missing or is not a StringVariate.
     */
    public StringVariate getTextVariate() {
        StringVariate stringVariate = null;
        if (getVariateModel() instanceof StringVariate) {
            stringVariate = (StringVariate) getVariateModel();
        }
        return stringVariate;
    }

}
