/*
 * Builds and validates the form for a step that shows an alert dialog, and writes the user's edits
 * into the page record's AlertInfo and into the current graph node. createPrimaryViews creates the
 * AlertInfo if it is missing. It then lays out a type spinner and the content field, followed by
 * either a show-time field (type 4) or a text field and an action spinner for each of two buttons
 * (type 1). createSecondaryViews adds only the wait-before item. Content validation and the
 * spinner and selector callbacks write into the record as the user edits, and applyFormValues sets
 * the button results before the superclass applies the rest.
 */
package app.form2;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Spinner;

import com.velsatro.rpa.model.AlertInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import pcg.talkbackplus.shortcut.record.ShortcutRecorder;

import util.ListUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class DialogFormAdapter extends CustomShortcutStepFormAdapter {

    public final String adapterName = "DialogFormAdapter";

    public DialogFormAdapter(Context context) {
        super(context);
    }

    /**
     * 将指定类型转换为键值对
     *
     * @param value 类型
     * @return 键值对
     */
    public static Pair<String, String> toAlertTypePair(Integer value) {
        // The key is the numeric type as text: 4 becomes ("4", its display name).
        // onSpinnerSelected parses that key back with Integer.parseInt.
        return new Pair<>(value + "", AlertInfo.typeToString(value));
    }

    /**
     * 将指定类型转换为键值对
     *
     * @param value 类型
     * @return 键值对
     */
    public static Pair<String, String> toFirstExecutePair(Integer value) {
        // Uses the same mapping as toSecondExecutePair: the execute constant as text, so the
        // spinner selection can be parsed back into an int in onSpinnerSelected.
        return new Pair<>(value + "", ShortcutPageRecord.executeActionToString(value));
    }

    /**
     * 将指定类型转换为键值对
     *
     * @param value 类型
     * @return 键值对
     */
    public static Pair<String, String> toSecondExecutePair(Integer value) {
        return new Pair<>(value + "", ShortcutPageRecord.executeActionToString(value));
    }

    /**
     * 创建表单项视图
     *
     * @param customItem 表单项
     * @return 表单项视图
     */
    private View createDialogItemView(app.form3.FormField customItem) {
        // Only named fields are registered, so the unnamed read-only type row cannot be looked up
        // by name later; the view is created either way.
        if (!TextUtils.isEmpty(customItem.getName())) {
            registerItem(customItem.getName(), customItem);
        }
        return createView(customItem);
    }

    /**
     * 创建表单项视图
     *
     * @param customItem 表单项
     * @return 表单项视图
     */
    private View createDialogItemViewFromEntry(app.form3.FormField customItem) {
        // Follows the same registration rule as createDialogItemView; it is used for the secondary
        // section.
        if (!TextUtils.isEmpty(customItem.getName())) {
            registerItem(customItem.getName(), customItem);
        }
        return createView(customItem);
    }

    @Override
    public boolean isFieldValid(String label, app.form3.FormField<String> customItem) {
        // The content rule matches on the label, while the button rules match on the field name.
        // Passing validation is also what stores the content into AlertInfo.
        if ("dialogContent".equals(label)) {
            if (TextUtils.isEmpty(customItem.getValueAsString())) {
                ToastUtils.showText(getContext(), "提示文案不能为空");
                return false;
            } else {
                Object value = customItem.getValue();
                // A spannable value is converted with textToExpressions and the plain content is
                // cleared; a plain string does the reverse. Either way only one of the two is set,
                // and createPrimaryViews reads the plain content first and otherwise falls back to
                // the expressions.
                if (value instanceof SpannableStringBuilder) {
                    try {
                        SpannableStringBuilder builder = (SpannableStringBuilder) value;
                        AlertInfo info = getPageRecord().getAlertInfo();
                        info.setContent(null);
                        info.setExpressionContent(textToExpressions(builder));
                    } catch (Exception e) {
                        ToastUtils.showText(getContext(), "提示文案表达格式不正确");
                        return false;
                    }
                } else {
                    AlertInfo info = getPageRecord().getAlertInfo();
                    info.setExpressionContent(null);
                    info.setContent(customItem.getValueAsString());
                }
            }
        } else if ("dialogFirstButtonText".equals(customItem.getName())) {
            if (TextUtils.isEmpty(customItem.getValueAsString())) {
                ToastUtils.showText(getContext(), "左按钮文案不能为空");
                return false;
            }
        } else if ("dialogSecondButtonText".equals(customItem.getName())) {
            if (TextUtils.isEmpty(customItem.getValueAsString())) {
                ToastUtils.showText(getContext(), "右按钮文案不能为空");
                return false;
            }
        } else if ("dialogShowTime".equals(label)) {
            // Zero passes here, but applySelectorValue stores only positive durations, so 0 leaves
            // the previous show time in place.
            if (customItem.getValueAsLong() < 0) {
                ToastUtils.showText(getContext(), "请输入正确的显示时长");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String value, String label, app.form3.FormField<String> customItem) {
        if ("dialogType".equals(customItem.getName())) {
            // The spinner key is the numeric type produced by toAlertTypePair, so "1" sets type 1.
            getPageRecord().getAlertInfo().setType(Integer.parseInt(value));
        } else if ("firstButtonExecute".equals(customItem.getName()) || "secondButtonExecute".equals(customItem.getName())) {
            try {
                // A non-numeric value throws, the exception is ignored, and the node stays
                // unchanged.
                int execute = Integer.parseInt(value);
                // Button actions are stored on the graph node of the step being edited, not in
                // AlertInfo. Without a node, nothing changes.
                GNode node = getNodeByIndex(getGraphIndex());
                if (node == null) return;
                int nextIndex = -1;
                boolean asyncPause = false;
                // NEXT and PAUSE both continue to the next step, and PAUSE also sets the pause
                // flag. NAV points at the node's own index. Any other value, such as the STOP
                // option the spinner offers, leaves nextIndex at -1 and the pause flag false.
                switch (execute) {
                    case ShortcutPageRecord.EXECUTE_ACTION_NEXT: {
                        nextIndex = GNode.INDEX_NEXT;
                        break;
                    }
                    case ShortcutPageRecord.EXECUTE_ACTION_PAUSE: {
                        nextIndex = GNode.INDEX_NEXT;
                        asyncPause = true;
                        break;
                    }
                    case ShortcutPageRecord.EXECUTE_ACTION_NAV: {
                        nextIndex = node.getIndex();
                        break;
                    }
                }
                // The right button is the success branch and the left button is the fail branch,
                // matching applyFormValues, which marks the first button's result false and the
                // second's true.
                if ("secondButtonExecute".equals(customItem.getName())) {
                    node.setSuccess(nextIndex);
                    node.setSuccessPause(asyncPause);
                } else if ("firstButtonExecute".equals(customItem.getName())) {
                    node.setFail(nextIndex);
                    node.setFailPause(asyncPause);
                }
            } catch (Exception e) {
            }
        }
        // The superclass is notified for every spinner, including the ones handled above.
        super.onSpinnerSelected(spinner, value, label, customItem);
    }

    /**
     * Reused while it is non-null, so the same content field object, with its current value,
     * serves every rebuild of the primary views. onExitHook clears it.
     */
    public app.form3.FormField<String> dialogItem;

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord pageRecord) {
        final List<app.form3.FormField> list = ListUtils.newArrayList();
        list.add(new app.form3.FormField<>()
                .setKind(1)
                .setMaxWidth(72)
                .setWidth(80)
                .setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_SHOW_DIALOG)));
        //创建提示框类型选择器
        AlertInfo alertInfo = pageRecord.getAlertInfo();
        // Creating the AlertInfo here gives callbacks that use getAlertInfo() without a null
        // check, such as isFieldValid and onSpinnerSelected, an object to write into.
        if (alertInfo == null) {
            alertInfo = ShortcutRecorder.createAlertInfo();
            pageRecord.setAlertInfo(alertInfo);
        }
        // Only types 4 and 1 are offered, and those are exactly the two types that add fields
        // below.
        list.add(new app.form3.FormField<>()
                .setKind(4)
                .setMaxWidth(72)
                .setName("dialogType")
                .setLabel("提示种类")
                .setValue(alertInfo.getType())
                .setExtras(ListUtils.asList(new Integer[]{4, 1}).stream().map(DialogFormAdapter::toAlertTypePair).collect(Collectors.toList()))
        );
        if (dialogItem == null) {
            dialogItem = new app.form3.FormField<String>()
                    .setKind(1)
                    .setHeight(48)
                    .setName("dialogContent")
                    .setMaxWidth(72)
                    .setWidth(0)
                    .setLabel("提示文案")
                    .setMaxLength(4)
                    .setMinLength(4)
                    .setUnit("insertVariate")
                    .setSuffix("插入变量")
                    .setExpandable(true);
            // Non-empty plain content wins; otherwise the stored expressions are turned back into
            // editable text.
            if (!TextUtils.isEmpty(alertInfo.getContent())) {
                dialogItem.setValue(alertInfo.getContent());
            } else {
                dialogItem.setValue(expressionsToText(alertInfo.getExpressionContent()));
            }
        }
        list.add(dialogItem);
        // Type 4 adds a show-time field in milliseconds. Type 1 adds button fields, but only when
        // the current node exists. Any other type adds nothing more.
        if (alertInfo.getType() == 4) {
            list.add(new app.form3.FormField<>()
                    .setKind(1)
                    .setName("dialogShowTime")
                    .setMaxWidth(72)
                    .setWidth(80)
                    .setLabel("显示时长")
                    .setAutoFocus(true)
                    .setPrefix("毫秒")
                    .setValue(alertInfo.getShowTime() + ""));
        } else if (alertInfo.getType() == 1) {
            GNode node = getNodeByIndex(getGraphIndex());
            if (node != null) {
                // The same three actions are offered for both buttons, and each key is the
                // constant as text.
                final Collection<Integer> executeList = ListUtils.asList(new Integer[]{ShortcutPageRecord.EXECUTE_ACTION_NEXT, ShortcutPageRecord.EXECUTE_ACTION_PAUSE, ShortcutPageRecord.EXECUTE_ACTION_STOP});
                list.add(new app.form3.FormField<String>()
                        .setKind(1)
                        .setName("dialogFirstButtonText")
                        .setMaxWidth(72)
                        .setWidth(160)
                        .setLabel("左按钮文案")
                        .setValue(alertInfo.getFirstButtonText()));
                // The current selection is derived from the node's fail index and pause flag,
                // which are the values onSpinnerSelected writes for the left button.
                list.add(new app.form3.FormField<String>()
                        .setName("firstButtonExecute")
                        .setLabel("左按钮执行")
                        .setKind(4)
                        .setMaxWidth(72)
                        .setValue(ShortcutPageRecord.parseStepToExecuteType(node.getFail(), node.isFailPause()))
                        .setExtras(executeList.stream().map(DialogFormAdapter::toFirstExecutePair).collect(Collectors.toList())));
                list.add(new app.form3.FormField<String>()
                        .setKind(1)
                        .setName("dialogSecondButtonText")
                        .setMaxWidth(72)
                        .setWidth(160)
                        .setLabel("右按钮文案")
                        .setValue(alertInfo.getSecondButtonText()));
                // The right button's selection is read from the success index and pause flag,
                // mirroring the left button's fail branch.
                list.add(new app.form3.FormField<String>()
                        .setName("secondButtonExecute")
                        .setLabel("右按钮执行")
                        .setKind(4)
                        .setMaxWidth(72)
                        .setValue(ShortcutPageRecord.parseStepToExecuteType(node.getSuccess(), node.isSuccessPause()))
                        .setExtras(executeList.stream().map(DialogFormAdapter::toSecondExecutePair).collect(Collectors.toList())));
            }
        }
        return list.stream().map(x -> createDialogItemView(x)).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord pageRecord) {
        // The secondary section holds only the item returned by getBeforeWaitTimeItem from the
        // base adapter.
        return ListUtils.asList(new app.form3.FormField[]{getBeforeWaitTimeItem()}).stream().map(x -> createDialogItemViewFromEntry(x)).collect(Collectors.toList());
    }

    @Override
    public void onExitHook() {
        super.onExitHook();
        // Dropping the cached content field makes the next form build create a fresh one from the
        // record.
        dialogItem = null;
    }

    @Override
    public void onVariateSelectedHook(String label, app.model.BaseVariate baseVariate) {
        // insertVariate is the unit of the content field, so a picked variable is inserted as a
        // span into the field named dialogContent.
        if ("insertVariate".equals(label)) {
            insertVariateSpan("dialogContent", baseVariate, false);
        } else {
            super.onVariateSelectedHook(label, baseVariate);
        }
    }

    @Override
    public void onViewLabelChanged(View view, String label) {
        if ("insertVariate".equals(label)) {
            // Tapping the content field's insert-variable suffix opens the variable picker under
            // the same label, which onVariateSelectedHook matches.
            openVariatePicker(label, 31, 0);
        } else {
            super.onViewLabelChanged(view, label);
        }
    }

    @Override
    public void applyFormValues() {
        if (getPageRecord().getAlertInfo() != null) {
            AlertInfo info = getPageRecord().getAlertInfo();
            // The button results are fixed on every apply: the left button gives false and the
            // right gives true. This matches the left button being wired to the node's fail branch
            // and the right to its success branch.
            info.setFirstButtonResult(false);
            info.setSecondButtonResult(true);
        }
        super.applyFormValues();
    }

    @Override
    public void applySelectorValue(String label, app.form3.FormField<String> multiSelectorTextItem) {
        // Creates the AlertInfo if it is still missing, so the stores below always have a target.
        AlertInfo info = getPageRecord().getAlertInfo();
        if (info == null) {
            info = ShortcutRecorder.createAlertInfo();
            getPageRecord().setAlertInfo(info);
        }
        if ("dialogShowTime".equals(label)) {
            long showTime = multiSelectorTextItem.getValueAsLong();
            // Only positive durations are stored, so 0 or a negative value keeps the previous show
            // time.
            if (showTime > 0) {
                info.setShowTime(showTime);
            }
        } else if ("dialogFirstButtonText".equals(label)) {
            info.setFirstButtonText(multiSelectorTextItem.getValueAsString());
        } else if ("dialogSecondButtonText".equals(label)) {
            info.setSecondButtonText(multiSelectorTextItem.getValueAsString());
        }
    }
}
