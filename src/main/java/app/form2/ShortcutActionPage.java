/*
 * Builds the edit form for an area-click step. The primary views show the action type, the
 * selected click area with a reselect suffix and, for ordered area clicks only, two count fields.
 * The secondary views hold the click settings and the failure handling, separated by a divider.
 * The preview bitmap is drawn by ShortcutPageRenderer with the selection bounds of the page
 * record.
 */
package app.form2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import app.form3.FormField;
import app.render.ElementSelectorUtils;

import com.velsatro.rpa.model.ShortcutPageRecord;

import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;

import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ShortcutActionPage extends CustomShortcutStepFormAdapter {

    public ShortcutActionPage(Context context) {
        super(context);
    }

    /**
     * Named fields are registered before rendering so they can be looked up by name later; the
     * type and area fields have no name and are only rendered.
     */
    private View buildItemView(FormField field) {
        if (!TextUtils.isEmpty(field.getName())) {
            registerItem(field.getName(), field);
        }
        return createView(field);
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord record) {
        ArrayList<FormField<?>> items = ListUtils.newArrayList();
        items.add(new FormField<>()
                .setKind(1).setMaxWidth(64).setWidth(100).setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(record.getAction())));
        // The area field's unit is area_click_random for random area clicks and area_click_order
        // for any other action, and it allows at most two characters.
        items.add(
                new FormField<>()
                        .setKind(1)
                        .setMaxWidth(64)
                        .setWidth(100)
                        .setWrapContent(false)
                        .setLabel("点击区域")
                        .setValue(ElementSelectorUtils.formatAreaPercent(record))
                        .setUnit(getPageRecord().getAction() == ShortcutPageRecord.ACTION_AREA_RANDOM ? "area_click_random" : "area_click_order")
                        .setSuffix("重新选择")
                        .setExpandable(true)
                        .setNullable(true)
                        .setMaxLength(2)
        );
        // Ordered area clicks add the two count fields, read from the record's widthCount and
        // heightCount params with a default of 2 each.
        if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_AREA_ORDER) {
            items.add(new FormField<>()
                    .setName("clickCountWidth")
                    .setLabel("点击行数").setKind(1).setMaxWidth(64).setWidth(100).setValue(getPageRecord().getIntegerParams("widthCount", 2)));
            items.add(new FormField<>()
                    .setName("clickCountHeight")
                    .setLabel("点击列数").setKind(1).setMaxWidth(64).setWidth(100).setValue(getPageRecord().getIntegerParams("heightCount", 2)));
        }
        return items.stream().map(it -> buildItemView(it)).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord record) {
        List<View> views = ListUtils.newArrayList();
        views.addAll(createViews(buildClickItems()));
        views.add(createSeparatorView());
        views.addAll(createViews(buildFailExecuteItems()));
        return views;
    }

    @Override
    public Bitmap buildBitmap(Context context, int width, int height) {
        return ShortcutPageRenderer.drawSelectionBounds(context, getType(), getShortcutId(), getPageRecord(), width, height);
    }
}
