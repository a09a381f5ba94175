/*
 * Builds the edit form for a click step of a shortcut page record. The primary fields show the
 * click action type and a two-option mode radio, followed by either the control selector items or
 * a position field. The secondary views add click, retry, scroll and fail-execution sections,
 * chosen by the record's click mode and scroll type. Picking a mode writes it straight onto the
 * record, and applyFormValues then derives the scroll type from that mode. Validation requires a
 * selector chain only in control mode.
 */
package app.form2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.widget.RadioGroup;

import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.form3.FormField;
import app.render.ElementSelectorUtils;
import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;
import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class ClickActionForm extends ScrollFromAdapter {


    public ClickActionForm(Context context) {
        super(context);
    }

    /**
     * Builds the (value, label) pair for one radio option; the value is the mode number as a
     * decimal string, so mode 2 gives ("2", its label), and that string is what onRadioChanged
     * later receives.
     */
    public static Pair<String, String> clickModePair(Integer mode) {
        return new Pair<>(mode + "", ShortcutPageRecord.clickModeToString(mode));
    }

    @Override
    public boolean isValid() {
        // Only control mode needs a selector chain; a null list and an empty list both fail with a
        // toast, while position mode goes straight to the superclass check.
        if (getPageRecord().getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            if (getPageRecord().getSelectorChainList() == null || getPageRecord().getSelectorChainList().size() == 0) {
                ToastUtils.showText(getContext(), "请选择节点");
                return false;
            }
        }
        return super.isValid();
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord d) {
        // A raw list lets FormField items with different type parameters be mixed before
        // createViews renders them.
        List m = ListUtils.newArrayList();
        FormField typeField = new FormField<>()
                .setKind(1)
                .setMaxWidth(50)
                .setWidth(80)
                .setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_CLICK));
        // The name "click_mode" is what onRadioChanged matches on; the options are control then
        // position, each built through clickModePair.
        FormField modeField = new FormField<>()
                .setKind(5)
                .setName("click_mode")
                .setMaxWidth(50)
                .setLabel("模式")
                .setValue(d.getClickMode())
                .setExtras(ListUtils.listOf(ShortcutPageRecord.CLICK_MODE_CONTROL, ShortcutPageRecord.CLICK_MODE_POS)
                        .stream()
                        .map(mode -> clickModePair(mode))
                        .collect(Collectors.toList()));
        m.add(typeField);
        m.add(modeField);
        // The third group follows the current mode; any mode other than control or position leaves
        // only the type and mode fields.
        if (d.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            m.addAll(buildControlItems());
        } else if (d.getClickMode() == ShortcutPageRecord.CLICK_MODE_POS) {
            // The position field shows the record's formatted click position and carries the unit
            // "choose_pos" with a suffix button, expandable and not wrapping its content.
            m.add(
                            new FormField().setLabel("位置").setKind(1)
                                    .setMaxWidth(50).setWidth(100).setWrapContent(false)
                                    .setValue(ElementSelectorUtils.formatClickPosition(d))
                                    .setUnit("choose_pos").setSuffix("选择")
                                    .setExpandable(true)
                                    .setWrapContent(false)
            );
        }
        return createViews(m);
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord d) {
        // Sections are separated by empty items; the retry section and the trailing extra-step
        // item appear only in control mode.
        List<FormField<String>> items = ListUtils.newArrayList();
        items.addAll(buildClickItems());
        items.add(createEmptyItem());
        if (d.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            items.addAll(buildRetryItems());
            items.add(createEmptyItem());
        }
        // Exactly one scroll section is added, by scroll type: a count section for constant
        // scrolling, a settings section for find scrolling, none otherwise.
        if (d.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_CONSTANT) {
            items.addAll(buildScrollCountItems(64, d));
            items.add(createEmptyItem());
        } else if (d.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_FIND) {
            items.addAll(buildScrollSettingItems(86, d));
            items.add(createEmptyItem());
        }
        items.addAll(buildFailExecuteItems());
        if (d.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            items.add(createExtraStepItem());
        }
        return createViews(items);
    }

    @Override
    public void onRadioChanged(RadioGroup radioGroup, String value, String title, FormField<String> field) {
        if ("click_mode".equals(field.getName())) {
            // onEnterHook runs before the record's mode changes; value "1" selects control and "2"
            // position, and any other value leaves the mode as it was.
            onEnterHook();
            if (value.equals("1")) {
                getPageRecord().setClickMode(ShortcutPageRecord.CLICK_MODE_CONTROL);
            } else if (value.equals("2")) {
                getPageRecord().setClickMode(ShortcutPageRecord.CLICK_MODE_POS);
            }
        }
        // The superclass handler runs for every radio, including ones other than click_mode.
        super.onRadioChanged(radioGroup, value, title, field);
    }

    @Override
    public Bitmap buildBitmap(Context ctx, int width, int height) {
        // The preview bitmap is drawn from the record's target element at the requested size.
        return ShortcutPageRenderer.drawTargetElement(ctx, getType(), getShortcutId(), getPageRecord(), width, height);
    }

    @Override
    public void applyFormValues() {
        // The superclass writes the form values first, so the scroll type set here overrides
        // theirs: control mode forces SCROLL_TYPE_FIND and every other mode sets 0.
        super.applyFormValues();
        if (getPageRecord().getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            getPageRecord().setScrollType(ShortcutPageRecord.SCROLL_TYPE_FIND);
        } else {
            getPageRecord().setScrollType(0);
        }
        // When the record reports that no scroll is needed, the main scroll chain is dropped so
        // that a stale chain is not kept on the record.
        if (!getPageRecord().needScroll()) {
            getPageRecord().setMainScrollChain(null);
        }
    }
}
