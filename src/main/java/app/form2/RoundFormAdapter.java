/*
 * Builds the editor form for a loop step and routes its edits into the page record and the step
 * graph. The loop mode chooses the rows: a count field, a condition row with an all-conditions
 * checkbox, or the rows of an embedded colour or picture matching form that becomes childForm.
 * Validation, value changes and selector values are forwarded to childForm when one is set, so the
 * embedded form keeps applying its own updates. Spinner choices for the fulfilled and failed
 * branches rewrite the success and fail targets of this step's GNode.
 */
package app.form2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.form3.FormField;

import util.ListUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RoundFormAdapter extends CustomShortcutStepFormAdapter {
    public final String adapterName = "RoundFormAdapter";
    /**
     * Set again on each call to createPrimaryViews. It is cleared in count and control-condition
     * modes, so for any mode outside 0 to 3 it keeps the previous child form.
     */
    public CustomShortcutStepFormAdapter childForm;

    public RoundFormAdapter(Context context) {
        super(context);
    }

    /**
     * Spinner option keyed by the loop-mode constant as decimal text.
     */
    public static Pair<String, String> roundPair(Integer item) {
        return new Pair<>(item + "", ShortcutPageRecord.roundToString(item));
    }

    private View buildView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    @Override
    public boolean isValid() {
        // The embedded form is checked first; if it fails, the base checks do not run.
        if (childForm != null && !childForm.isValid()) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public boolean validateMap(Map<String, FormField<String>> map) {
        // A null map passes. Null entries are skipped, a negative roundCount shows a prompt and
        // fails, and every other key goes to isFieldValid. The first failure ends the check.
        if (map == null) {
            return true;
        }
        for (String key : map.keySet()) {
            FormField<String> value = map.get(key);
            if (value == null) {
                continue;
            }
            if ("roundCount".equals(key)) {
                if (value.getValueAsLong() < 0) {
                    ToastUtils.showText(getContext(), "循环次数必须是大于等于0的整数");
                    return false;
                }
            } else {
                if (!isFieldValid(key, value)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onCheckboxChanged(CheckBox checkBox, String selectedKey, boolean isChecked, FormField<String> item) {
        // The base handler runs first. Ticking or clearing and_condition then updates the
        // all-conditions flag and refreshes the adapter.
        super.onCheckboxChanged(checkBox, selectedKey, isChecked, item);
        if ("and_condition".equals(selectedKey)) {
            String[] array = item.getValueAsArray();
            getPageRecord().setRoundAnd(array != null && array.length > 0);
            refreshAdapter();
        }
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String selectedKey, String selectedValue, FormField item) {
        new StringBuilder().append("selectedKey-").append(selectedKey);
        if ("roundType".equals(item.getName())) {
            try {
                // A non-numeric key is ignored and the loop mode stays as it was.
                int roundType = Integer.parseInt(selectedKey);
                getPageRecord().setRoundType(roundType);
            } catch (Exception ignore) {
            }
        } else if ("conditionFulfill".equals(item.getName()) || "conditionNot".equals(item.getName())) {
            // A non-numeric key, or any exception thrown inside this block, is swallowed. The node
            // then keeps its targets and the base handler still runs.
            try {
                int index = Integer.parseInt(selectedKey);
                GNode self = getNodeByIndex(getGraphIndex());
                // If no node exists for the current graph index, nothing is written and the base
                // handler is skipped.
                if (self == null) {
                    return;
                }
                int target = -1;
                boolean isPause = false;
                // Both next and pause point to GNode.INDEX_NEXT, and pause also sets the pause
                // flag; navigate points back to this node's own index. Any other code leaves the
                // target at -1 with no pause. Example: choosing pause for conditionFulfill sets
                // success to INDEX_NEXT and successPause to true.
                switch (index) {
                    case ShortcutPageRecord.EXECUTE_ACTION_NEXT:
                        target = GNode.INDEX_NEXT;
                        break;
                    case ShortcutPageRecord.EXECUTE_ACTION_PAUSE:
                        target = GNode.INDEX_NEXT;
                        isPause = true;
                        break;
                    case ShortcutPageRecord.EXECUTE_ACTION_NAV:
                        target = self.getIndex();
                        break;
                }
                if ("conditionFulfill".equals(item.getName())) {
                    self.setSuccess(target);
                    self.setSuccessPause(isPause);
                } else if ("conditionNot".equals(item.getName())) {
                    self.setFail(target);
                    self.setFailPause(isPause);
                }
            } catch (Exception ignore) {
            }
        } else if ("conditionFulfillTargetStep".equals(item.getName())) {
            // Here the key is a step index used directly as the success target. Unlike the block
            // above, parsing is not wrapped, so a non-numeric key throws NumberFormatException out
            // of the handler.
            int target = Integer.parseInt(selectedKey);
            GNode self = getNodeByIndex(getGraphIndex());
            if (self == null) {
                return;
            }
            self.setSuccess(target);
        } else if ("conditionFailTargetStep".equals(item.getName())) {
            // Same as the branch above, but the parsed step index becomes the fail target.
            int target = Integer.parseInt(selectedKey);
            GNode self = getNodeByIndex(getGraphIndex());
            if (self == null) {
                return;
            }
            self.setFail(target);
        }
        super.onSpinnerSelected(spinner, selectedKey, selectedValue, item);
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
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_ROUND));

        FormField roundType = new FormField()
                .setKind(4)
                .setName("roundType")
                .setMaxWidth(64)
                .setLabel("循环模式")
                .setValue(record.getRoundType())
                .setExtras(ListUtils.asList(ShortcutPageRecord.ROUND_NUMBER, ShortcutPageRecord.ROUND_CONDITION).stream()
                        .map(RoundFormAdapter::roundPair)
                        .collect(Collectors.toList()));

        items.add(typeItem);
        items.add(roundType);
        int mode = record.getRoundType();
        switch (mode) {
            case ShortcutPageRecord.ROUND_NUMBER: {
                childForm = null;
                // The count shows 1 when the stored count is Integer.MAX_VALUE, the value
                // applySelectorValue writes for and_condition. For example, after ticking
                // all-conditions and switching to count mode, the field reads 1.
                FormField roundCount = new FormField()
                        .setName("roundCount")
                        .setLabel("循环次数")
                        .setKind(1)
                        .setMaxWidth(64)
                        .setWidth(80)
                        .setValue(getPageRecord().getRoundCount() == Integer.MAX_VALUE ? 1 : record.getRoundCount());
                items.add(roundCount);
                break;
            }
            case ShortcutPageRecord.ROUND_CONDITION: {
                childForm = null;
                items.add(new FormField()
                        .setLabel("条件")
                        .setName("click_control_name")
                        .setKind(14)
                        .setMaxWidth(64)
                        .setWidth(100)
                        .setValue(getPageRecord().getClickControlName())
                        .setUnit("add_condition")
                        .setSuffix("添加")
                        .setExpandable(true)
                        .setWrapContent(false));

                boolean isRoundAnd = getPageRecord().isRoundAnd();
                String[] values = null;
                // The checkbox value is a one-key array only while the all-conditions flag is set.
                // This invisible row carries the flag for onCheckboxChanged and
                // applySelectorValue.
                if (isRoundAnd) {
                    values = new String[]{
                            "and_condition"
                    };
                }
                items.add(new FormField()
                        .setLabel("")
                        .setMaxWidth(64)
                        .setKind(7)
                        .setName("and_condition")
                        .setVisible(false)
                        .setValueFromArray(values)
                        .setExtras(ListUtils.asList(new Pair<>("and_condition", "满足全部条件"))));
                break;
            }
            case 2: {
                // The colour form is given this adapter's shortcut id, record, nodes, graph index,
                // callback and type. Its colour rows and picture-property rows are merged into
                // this form on either side of a kind 999 field.
                ColorActionForm colorActionForm = new ColorActionForm(getContext());
                colorActionForm.withShortcutId(getShortcutId())
                        .withRecord(getPageRecord(), getNodes(), getGraphIndex())
                        .withCallback(getCallback());
                colorActionForm.setType(getType());
                items.addAll(colorActionForm.colorItems());
                items.add(new FormField()
                        .setKind(999));
                items.addAll(colorActionForm.buildPicProperties());

                childForm = colorActionForm;
                break;
            }
            case 3: {
                // Picture mode does the same with the picture form, using its match rows at width
                // 64 and its property rows.
                PictureFormAdapter picForm = new PictureFormAdapter(getContext());
                picForm.withShortcutId(getShortcutId())
                        .withRecord(getPageRecord(), getNodes(), getGraphIndex())
                        .withCallback(getCallback());
                picForm.setType(getType());
                items.addAll(picForm.buildPicMatchItems(64));
                items.add(new FormField()
                        .setKind(999));
                items.addAll(picForm.buildPicProperties());

                childForm = picForm;
                break;
            }
        }
        // The embedded form is handed this adapter's item map before any of the views are built.
        if (childForm != null) {
            childForm.setItemMap(getItemMap());
        }
        // For type 7 the record's shortcut id is set from getShortcutId parsed as a long; a
        // non-numeric id throws NumberFormatException.
        if (getType() == 7) {
            record.setShortcutId(Long.parseLong(getShortcutId()));
        }
        return items.stream()
                .map(this::buildView)
                .collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord record) {
        // There are no secondary rows; this method returns null.
        ListUtils.newArrayList();
        return null;
    }

    @Override
    public void onViewValueChanged(View view, String value) {
        // Value changes reach the embedded form before the base handler.
        if (childForm != null) {
            childForm.onViewValueChanged(view, value);
        }
        super.onViewValueChanged(view, value);
    }

    @Override
    public void applySelectorValue(String key, FormField<String> record) {
        // The base class applies the value first, then childForm, and the loop fields are written
        // last.
        super.applySelectorValue(key, record);
        if (childForm != null) {
            childForm.applySelectorValue(key, record);
        }
        if ("roundCount".equals(key)) {
            getPageRecord().setRoundCount(record.getValueAsInt());
        }
        // Setting and_condition also sets the round count to Integer.MAX_VALUE, which
        // createPrimaryViews displays as 1. The all-conditions flag is true only when the array
        // contains and_condition.
        if ("and_condition".equals(key)) {
            getPageRecord().setRoundCount(Integer.MAX_VALUE);
            String[] array = record.getValueAsArray();
            boolean isRoundAnd = array != null && ListUtils.asList(array).contains("and_condition");
            getPageRecord().setRoundAnd(isRoundAnd);
        }
    }
}
