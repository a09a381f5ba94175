/*
 * Builds the editor form for a text-input step. A spinner picks the input mode: constant mode adds
 * a text field, variable mode adds a variable picker, and clipboard mode adds neither. Two
 * checkboxes control whether existing text is cleared and whether a specific input control is
 * targeted; the second one adds the base class's control rows. Change callbacks and
 * applySelectorValue copy field values into the page record. The handlers that alter which rows
 * appear call onDismissed after updating the record.
 */
package app.form2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.form3.FormField;

import util.ListUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class InputTextFormAdapter extends CustomShortcutStepFormAdapter {
    public final String adapterName = "InputTextFormAdapter";
    /**
     * Created on the first render in variable mode and reused on later renders. The same field
     * object, with its current value, therefore comes back each time the form is rebuilt.
     */
    public FormField<String> variateItem;

    public InputTextFormAdapter(Context context) {
        super(context);
    }

    /**
     * Spinner option keyed by the input-mode constant as decimal text.
     */
    public static Pair<String, String> inputModePair(Integer item) {
        return new Pair<>(item + "", ShortcutPageRecord.inputModeToString(item));
    }

    private View buildView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    private View buildSubView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    @Override
    public boolean isFieldValid(String key, FormField<String> value) {
        // Empty text fails only in constant mode; in the other modes the field may stay empty.
        if ("inputText".equals(key)) {
            if (TextUtils.isEmpty(value.getValueAsString())) {
                if (getPageRecord().getInputMode() == ShortcutPageRecord.INPUT_MODE_CONSTANT) {
                    ToastUtils.showText(getContext(), "输入文本不能为空");
                    return false;
                }
            }
        } else if ("selectVariate".equals(value.getName())) {
            if (findVariateByKey(value.getValueAsString(), true) == null) {
                ToastUtils.showText(getContext(), "请选择变量");
                return false;
            }
        }
        // Every other field passes, and the base class's field check is not called.
        return true;
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("inputText".equals(item.getName())) {
            getPageRecord().setInputConstantText(item.getValueAsString());
        }
        super.onEditTextChanged(editText, item);
    }

    @Override
    public void onCheckboxChanged(CheckBox checkBox, String selectedKey, boolean isChecked, FormField<String> item) {
        // A checkbox counts as ticked when its value array is non-null and non-empty. The two
        // boxes handled here skip the base handler; every other checkbox goes to it.
        if ("clearInput".equals(item.getName())) {
            String[] array = item.getValueAsArray();
            getPageRecord().setClearInput(array != null && array.length > 0);
        } else if ("useSelectorInputNode".equals(item.getName())) {
            String[] array = item.getValueAsArray();
            getPageRecord().setUseSelectorInputNode(array != null && array.length > 0);
            // The rows depend on this flag, because createPrimaryViews adds the control rows only
            // while it is set.
            onDismissed();
        } else {
            super.onCheckboxChanged(checkBox, selectedKey, isChecked, item);
        }
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String selectedKey, String selectedValue, FormField item) {
        if (!"inputMode".equals(item.getName())) {
            super.onSpinnerSelected(spinner, selectedKey, selectedValue, item);
            return;
        }
        // The mode is read from the field's own value, not from selectedKey, and the base handler
        // is skipped for this spinner.
        getPageRecord().setInputMode(item.getValueAsInt());
        onDismissed();
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord record) {
        List<FormField> items = ListUtils.newArrayList();

        FormField typeItem = new FormField()
                .setKind(1)
                .setMaxWidth(64)
                .setWidth(80)
                .setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT));

        FormField inputModeItem = new FormField()
                .setKind(4)
                .setName("inputMode")
                .setMaxWidth(64)
                .setLabel("模式")
                .setValue(record.getInputMode())
                .setExtras(ListUtils.asList(ShortcutPageRecord.INPUT_MODE_CONSTANT, ShortcutPageRecord.INPUT_MODE_CLIPBOARD, ShortcutPageRecord.INPUT_MODE_VARIATE).stream()
                        .map(InputTextFormAdapter::inputModePair)
                        .collect(Collectors.toList()));

        FormField inputTextItem = new FormField()
                .setKind(1)
                .setName("inputText")
                .setMaxWidth(64)
                .setWidth(80)
                .setLabel("文案")
                .setValue(record.getInputConstantText());

        FormField clearInputItem = new FormField()
                .setKind(7)
                .setName("clearInput")
                .setMaxWidth(64)
                .setVisible(true)
                .setValueFromArray(record.shouldClearInput() ? new String[]{"clear_input"} : null)
                .setExtras(ListUtils.asList(new Pair<>("clear_input", "输入时清空原有文案")));

        items.add(typeItem);
        items.add(inputModeItem);
        // Clipboard mode, or any other mode, falls through both branches and adds no text or
        // variable row.
        if (record.getInputMode() == ShortcutPageRecord.INPUT_MODE_CONSTANT) {
            items.add(inputTextItem);
        } else if (record.getInputMode() == ShortcutPageRecord.INPUT_MODE_VARIATE) {
            if (variateItem == null) {
                variateItem = createVariateItem(64, "变量", "selectVariate", getPageRecord().getUseVariateKey());
            }
            items.add(variateItem);
        }
        items.add(clearInputItem);

        items.add(new FormField()
                .setKind(7)
                .setName("useSelectorInputNode")
                .setMaxWidth(64)
                .setVisible(true)
                .setValueFromArray(record.isUseSelectorInputNode() ? new String[]{"use_selector_input_node"} : null)
                .setExtras(ListUtils.asList(new Pair<>("use_selector_input_node", "指定输入控件"))));

        // The control rows are appended last, after both checkboxes.
        if (getPageRecord().isUseSelectorInputNode()) {
            items.addAll(buildControlItems());
        }

        return items.stream()
                .map(this::buildView)
                .collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord record) {
        Collection<FormField<String>> items = buildFailExecuteItems();
        if (items != null) {
            return items.stream()
                    .map(this::buildSubView)
                    .collect(Collectors.toList());
        } else {
            return ListUtils.newArrayList();
        }
    }

    @Override
    public void onViewLabelChanged(View view, String label) {
        if ("selectVariate".equals(label)) {
            // Tapping the variable row opens the picker for that field; other labels go to the
            // base handler.
            openVariatePicker(label, 15, 0);
        } else {
            super.onViewLabelChanged(view, label);
        }
    }

    @Override
    public void applySelectorValue(String key, FormField<String> record) {
        // Copies the three fields this form owns into the record; any other field is left to the
        // base class.
        if ("clearInput".equals(record.getName())) {
            String[] array = record.getValueAsArray();
            getPageRecord().setClearInput(array != null && array.length > 0);
        } else if ("inputText".equals(record.getName())) {
            getPageRecord().setInputConstantText(record.getValueAsString());
        } else if ("selectVariate".equals(record.getName())) {
            getPageRecord().setUseVariateKey(record.getValueAsString());
        } else {
            super.applySelectorValue(key, record);
        }
    }
}
