/*
 * Builds the editor form for a click step in a shortcut. The form has a read-only type row, a
 * radio group that chooses between the control and screen-position click modes, and a row showing
 * the chosen mode's target, with failure-handling rows below. A radio change writes the mode
 * straight into the page record exposed by CustomShortcutStepFormAdapter. isValid then requires a
 * selector chain in control mode before running the base checks. buildBitmap renders the
 * target-element preview from that same record.
 */
package app.form2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.RadioGroup;

import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.form3.FormField;

import util.ListUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;

import app.render.ElementSelectorUtils;

public class ClickFormAdapter extends CustomShortcutStepFormAdapter {
    public ClickFormAdapter(Context context) {
        super(context);
    }

    /**
     * Option entry for the mode radio group: the key is the mode constant as decimal text and the
     * label is its display name. onRadioChanged compares the selected key against such texts.
     */
    public static Pair<String, String> clickModePair(Integer item) {
        return new Pair<>(item + "", ShortcutPageRecord.clickModeToString(item));
    }

    /**
     * Named fields are registered under their name before the view is created, so later callbacks
     * can look them up. Unnamed rows, such as the type label, are only rendered.
     */
    private View buildView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    /**
     * Takes the same steps as buildView and is used for the failure-handling rows.
     */
    private View buildSubView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    @Override
    public boolean isValid() {
        // Control mode needs at least one selector chain. A null or empty list shows a prompt to
        // pick the node again and fails without running the base checks.
        if (getPageRecord().getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            if (getPageRecord().getSelectorChainList() == null || getPageRecord().getSelectorChainList().size() == 0) {
                ToastUtils.showText(getContext(), "请重新选择节点");
                return false;
            }
        }
        return super.isValid();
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
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_LONG_CLICK));
        // This kind 5 field named click_mode is the one onRadioChanged watches. Its value starts
        // from the record's current mode, and its two options are control and position.
        FormField inputModeItem = new FormField()
                .setKind(5)
                .setName("click_mode")
                .setMaxWidth(64)
                .setLabel("模式")
                .setValue(record.getClickMode())
                .setExtras(ListUtils.asList(ShortcutPageRecord.CLICK_MODE_CONTROL, ShortcutPageRecord.CLICK_MODE_POS).stream()
                        .map(ClickFormAdapter::clickModePair)
                        .collect(Collectors.toList()));

        items.add(typeItem);
        items.add(inputModeItem);
        // The third row depends on the mode: control mode shows the node name with the reselect
        // action choose_node, and position mode shows the formatted position with choose_pos. Any
        // other mode adds no third row.
        if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            items.add(new FormField()
                    .setLabel("控件名称")
                    .setKind(1)
                    .setMaxWidth(64)
                    .setWidth(100)
                    .setWrapContent(false)
                    .setValue(record.getClickControlName())
                    .setUnit("choose_node")
                    .setSuffix("重选")
                    .setExpandable(true)
                    .setWrapContent(false));
        } else if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_POS) {
            items.add(new FormField()
                    .setLabel("位置")
                    .setKind(1)
                    .setMaxWidth(64)
                    .setWidth(100)
                    .setWrapContent(false)
                    .setValue(ElementSelectorUtils.formatClickPosition(record))
                    .setUnit("choose_pos")
                    .setSuffix("重选")
                    .setExpandable(true)
                    .setWrapContent(false));
        }
        return items.stream()
                .map(this::buildView)
                .collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord record) {
        // The failure-handling rows come from the base class; a null result becomes an empty view
        // list.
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
    public void onRadioChanged(RadioGroup radioGroup, String selectedKey, String selectedValue, FormField<String> item) {
        if ("click_mode".equals(item.getName())) {
            // Keys other than "1" and "2" leave the mode unchanged. The base handler runs in every
            // case, after the record has been updated.
            if (selectedKey.equals("1")) {
                getPageRecord().setClickMode(ShortcutPageRecord.CLICK_MODE_CONTROL);
            } else if (selectedKey.equals("2")) {
                getPageRecord().setClickMode(ShortcutPageRecord.CLICK_MODE_POS);
            }
        }
        super.onRadioChanged(radioGroup, selectedKey, selectedValue, item);
    }

    @Override
    public Bitmap buildBitmap(Context mContext, int usableWidth, int usableHeight) {
        // Draws the preview from the current type, shortcut id and page record, sized to the
        // usable width and height passed in.
        return ShortcutPageRenderer.drawTargetElement(mContext, getType(), getShortcutId(), getPageRecord(), usableWidth, usableHeight);
    }
}
