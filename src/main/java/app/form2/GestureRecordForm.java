/*
 * Builds the edit form for a recorded-gesture step. The primary fields show the dispatch-gesture
 * action type, a mode radio with only the "track" option, and an expandable record field with a
 * re-record suffix. The secondary views are the fail-execution items, and the preview bitmap draws
 * the record's gesture strokes. Named fields are registered by name before their views are
 * created.
 */
package app.form2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.velsatro.rpa.model.ShortcutPageRecord;

import app.form3.FormField;
import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;
import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GestureRecordForm extends CustomShortcutStepFormAdapter {

    public GestureRecordForm(Context context) {
        super(context);
    }


    private View createItemView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    /**
     * Same steps as createItemView: register a named item, then render it.
     */
    private View createRecordItemView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord d) {
        ArrayList<FormField<String>> m = ListUtils.newArrayList();
        m.add(
                new FormField<String>().setKind(1).setMaxWidth(50).setWidth(80)
                        .setShowKeyboard(false).setLabel("类型").setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_DISPATCH_GESTURE)));
        // The radio offers one option, so its value is always "track".
        m.add(
                new FormField<String>().setKind(5)
                        .setMaxWidth(50)
                        .setLabel("模式")
                        .setValue("track")
                        .setExtras(
                                ListUtils.listOf(new Pair("track", "轨迹"))
                        )
                );
        // Kind 7 field with the unit "record_gesture" and an empty extras list.
        m.add(new FormField<String>().setKind(7)
                .setVisible(true).setExpandable(true)
                .setUnit("record_gesture")
                .setSuffix("重新录制")
                .setExtras(ListUtils.newArrayList()));

        return m.stream().map(item -> createItemView(item)).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord d) {
        List<FormField<String>> m = buildFailExecuteItems();
        // A null item list gives no secondary views instead of failing.
        if (m != null) {
            return m.stream().map(item -> createRecordItemView(item)).collect(Collectors.toList());
        }
        return ListUtils.newArrayList();
    }

    @Override
    public Bitmap buildBitmap(Context ctx, int width, int height) {
        return ShortcutPageRenderer.drawGestureStrokes(ctx, getType(), getShortcutId(), getPageRecord(), width, height);
    }


}
