/*
 * Builds the editor form for the step that closes a loop: a single read-only type row and no
 * secondary rows.
 */
package app.form2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.velsatro.rpa.model.ShortcutPageRecord;

import app.form3.FormField;

import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class RoundEndFormAdapter extends CustomShortcutStepFormAdapter {
    public final String adapterName = "RoundEndFormAdapter";

    public RoundEndFormAdapter(Context context) {
        super(context);
    }

    /**
     * The type row has no name, so nothing is registered and the view is only created.
     */
    private View buildView(FormField item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        return createView(item);
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord record) {
        List<FormField> items = ListUtils.newArrayList();

        // Label row showing the loop-end action's display name, with the keyboard turned off.
        FormField typeItem = new FormField()
                .setKind(1)
                .setMaxWidth(64)
                .setWidth(80)
                .setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_ROUND_END));
        items.add(typeItem);
        return items.stream()
                .map(this::buildView)
                .collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord record) {
        // There are no secondary rows; this method returns null rather than a list.
        ListUtils.newArrayList();
        return null;
    }
}
