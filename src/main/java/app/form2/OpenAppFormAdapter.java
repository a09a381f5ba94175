/*
 * Builds the form for a step that opens an app. The primary section has a read-only type row, an
 * app row showing the record's package name, and a checkbox for forcing the app's home page. The
 * secondary section shows the fail-handling items from the base adapter. Named fields are
 * registered before their views are created, and the checkbox result is written to the record's
 * open mode in applySelectorValue.
 */
package app.form2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.velsatro.rpa.model.ShortcutPageRecord;

import util.ListUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class OpenAppFormAdapter extends CustomShortcutStepFormAdapter {

    public final String adapterName = "OpenAppFormAdapter";

    public OpenAppFormAdapter(Context context) {
        super(context);
    }

    /**
     * 创建表单项视图
     *
     * @param customItem 表单项
     * @return 表单项视图
     */
    private View createItemView(app.form3.FormField customItem) {
        // Only named fields are registered, so the type and app rows are displayed but cannot be
        // looked up by name.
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
    private View createItemViewFromEntry(app.form3.FormField customItem) {
        if (!TextUtils.isEmpty(customItem.getName())) {
            registerItem(customItem.getName(), customItem);
        }
        return createView(customItem);
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord pageRecord) {
        final List<app.form3.FormField> list = ListUtils.newArrayList();
        list.add(new app.form3.FormField<>()
                        .setKind(1)
                        .setMaxWidth(50)
                        .setWidth(80)
                        .setShowKeyboard(false)
                        .setLabel("类型")
                        .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_OPEN_APP)));
        // The app row has no name and carries open_app_click as its unit.
        list.add(new app.form3.FormField<>()
                        .setKind(8)
                        .setMaxWidth(50)
                        .setWrapContent(false)
                        .setLabel("APP")
                        .setValue(pageRecord.getPackageName())
                        .setExpandable(true)
                        .setUnit("open_app_click"));
        // The box starts checked when the record already opens the app's home page; a null array
        // leaves it unchecked.
        list.add(new app.form3.FormField<String>()
                        .setKind(7)
                        .setName("forceOpenHome")
                        .setMaxWidth(50)
                        .setVisible(true)
                        .setValueFromArray(pageRecord.isOpenAppHome() ? new String[]{"force_open_home"} : null)
                        .setExtras(ListUtils.asList(new Pair[]{new Pair<>("force_open_home", "打开APP首页（可能出现异常）")})));
        return list.stream().map(x -> createItemView(x)).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord pageRecord) {
        final Collection<app.form3.FormField<String>> list = buildFailExecuteItems();
        // buildFailExecuteItems may return null, in which case the secondary section is empty.
        if (list != null) {
            return list.stream().map(x -> createItemViewFromEntry(x)).collect(Collectors.toList());
        }
        return ListUtils.newArrayList();
    }

    @Override
    public void applySelectorValue(String label, app.form3.FormField<String> multiSelectorTextItem) {
        if ("forceOpenHome".equals(label)) {
            // Any checked option, such as ["force_open_home"], selects clear-task mode; an empty
            // or null array restores normal mode.
            if (multiSelectorTextItem.getValueAsArray() != null && multiSelectorTextItem.getValueAsArray().length > 0) {
                getPageRecord().setOpenMode(ShortcutPageRecord.APP_OPEN_MODE_CLEAR_TASK);
            } else {
                getPageRecord().setOpenMode(ShortcutPageRecord.APP_OPEN_MODE_NORMAL);
            }
        }
    }
}
