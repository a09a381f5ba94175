/*
 * Builds the edit form for a color step. The primary fields show the action type and a color field
 * whose value is the record's formatted area percentage. The secondary views stack picture
 * properties, click, retry, an optional scroll section and fail-execution items, with separator
 * views between them. colorItems exposes the color field on its own so that ConditionForm can
 * embed it in a color condition.
 */
package app.form2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.velsatro.rpa.model.ShortcutPageRecord;

import app.form3.FormField;
import app.render.ElementSelectorUtils;
import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;
import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ColorActionForm extends ScrollFromAdapter {

    public ColorActionForm(Context context) {
        super(context);
    }

    /**
     * Named items are registered under their name before rendering so they can be looked up later;
     * TextUtils.isEmpty treats both null and "" as unnamed, and those items are only rendered.
     */
    private View createItemView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    /**
     * Same color field as the primary view, but read from getPageRecord() instead of a passed
     * record; ConditionForm combines it with the picture properties.
     */
    public List<FormField<String>> colorItems() {
        return ListUtils.listOf(new FormField<String>().setLabel("颜色").setKind(12).setMaxWidth(50)
                .setWidth(80).setWrapContent(false)
                .setValue(ElementSelectorUtils.formatAreaPercent(getPageRecord()))
                .setUnit("color_click")
        );
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord d) {
        ArrayList<FormField<String>> m = ListUtils.newArrayList();
        m.add(
            new FormField<String>().setKind(1).setMaxWidth(50)
                    .setWidth(100).setShowKeyboard(false).setLabel("类型")
                    .setValue(ShortcutPageRecord.actionToString(d.getAction()))
        );
        m.add(new FormField<String>().setLabel("颜色").setKind(12).setMaxWidth(50)
                .setWidth(80).setWrapContent(false)
                .setValue(ElementSelectorUtils.formatAreaPercent(d))
                .setUnit("color_click")
        );

        // Each item goes through createItemView, so named fields are registered as well as
        // rendered.
        return m.stream().map(item -> createItemView(item)).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord d) {
        // Unlike ClickActionForm, the retry section is always present here, not only in one mode.
        List<View> views = ListUtils.newArrayList();
        views.addAll(createViews(buildPicProperties()));
        views.add(createSeparatorView());
        views.addAll(createViews(buildClickItems()));
        views.add(createSeparatorView());
        views.addAll(createViews(buildRetryItems()));
        views.add(createSeparatorView());
        // The scroll section depends on the scroll type: constant gives the count items, find
        // gives the settings items, and any other type adds nothing.
        if (d.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_CONSTANT) {
            views.addAll(createViews(buildScrollCountItems(64, d)));
            views.add(createSeparatorView());
        } else if (d.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_FIND) {
            views.addAll(createViews(buildScrollSettingItems(86, d)));
            views.add(createSeparatorView());
        }
        views.addAll(createViews(buildFailExecuteItems()));
        return views;
    }

    @Override
    public Bitmap buildBitmap(Context context, int width, int height) {
        // The preview is the base bitmap for this record; no target element is drawn on it.
        return ShortcutPageRenderer.createBaseBitmap(
                context, getType(), getShortcutId(), getPageRecord(), width, height
        );
    }
}
