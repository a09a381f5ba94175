/*
 * Builds the editor form for a system-action step such as back, home, recents, screenshot, quick
 * settings or notifications. A spinner named shortcutPageRecordAction lists these actions.
 * onSpinnerSelected writes the chosen action into the page record before passing the event on. The
 * failure-handling rows come from the base class.
 */
package app.form2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Spinner;

import com.velsatro.rpa.model.ShortcutPageRecord;

import app.form3.FormField;

import util.ListUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class GlobalActionFormAdapter extends CustomShortcutStepFormAdapter {
    public final String adapterName = "GlobalActionFormAdapter";

    public GlobalActionFormAdapter(Context context) {
        super(context);
    }

    /**
     * Spinner option whose key is the action constant as decimal text, so parsing the key in
     * onSpinnerSelected gives back the same constant; the label is the action's display name.
     */
    public static Pair<String, String> actionPair(Integer item) {
        return new Pair<>(item + "", ShortcutPageRecord.actionToString(item));
    }

    /**
     * Only named fields are registered. The fixed type row has no name, so it is only rendered.
     */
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
    public void onSpinnerSelected(Spinner spinner, String selectedKey, String selectedValue, FormField item) {
        if ("shortcutPageRecordAction".equals(item.getName())) {
            // A non-numeric key is dropped and leaves the record's action unchanged. The base
            // handler still runs afterwards.
            try {
                int action = Integer.parseInt(selectedKey);
                getPageRecord().setAction(action);
            } catch (Exception ignored) {
            }
        }
        super.onSpinnerSelected(spinner, selectedKey, selectedValue, item);
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord record) {
        List<FormField> items = ListUtils.newArrayList();

        // Display-only row with the keyboard turned off and the fixed text 系统操作.
        FormField typeItem = new FormField()
                .setKind(1)
                .setMaxWidth(30)
                .setWidth(160)
                .setShowKeyboard(false)
                .setLabel("类型")
                .setValue("系统操作");

        // This kind 4 field is the spinner. Its initial value is the record's current action, and
        // its six options are listed in a fixed order.
        FormField actionItem = new FormField()
                .setKind(4)
                .setName("shortcutPageRecordAction")
                .setMaxWidth(30)
                .setLabel("行为")
                .setValue(record.getAction())
                .setExtras(ListUtils.asList(ShortcutPageRecord.ACTION_BACK, ShortcutPageRecord.ACTION_HOME, ShortcutPageRecord.ACTION_RECENTS, ShortcutPageRecord.ACTION_SCREENSHOT, ShortcutPageRecord.ACTION_QUICK_SETTING, ShortcutPageRecord.ACTION_NOTIFICATION).stream()
                        .map(GlobalActionFormAdapter::actionPair)
                        .collect(Collectors.toList()));

        items.add(typeItem);
        items.add(actionItem);
        return items.stream()
                .map(this::buildView)
                .collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord record) {
        // A null collection from the base class becomes an empty view list.
        Collection<FormField<String>> items = buildFailExecuteItems();
        if (items != null) {
            return items.stream()
                    .map(this::buildSubView)
                    .collect(Collectors.toList());
        } else {
            return ListUtils.newArrayList();
        }
    }
}
