package stepform;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import java.util.List;
import java.util.stream.Collectors;

import app.form2.CustomShortcutStepFormAdapter;
import app.form3.FormField;
import util.ListUtils;

/**
 * Form of an open-link step (action 20): the link that OpenUrlAction opens is the record's schema.
 */
public class Action20FormAdapter extends CustomShortcutStepFormAdapter {

    public Action20FormAdapter(Context context) {
        super(context);
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord pageRecord) {
        List<FormField<String>> list = ListUtils.newArrayList();
        list.add(new FormField<String>().setKind(1).setMaxWidth(50).setWidth(80)
                .setShowKeyboard(false).setLabel("类型").setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_OPEN_LINK)));
        list.add(new FormField<String>().setKind(1).setName("schema").setMaxWidth(50).setWidth(0)
                .setLabel("链接").setValue(pageRecord.getSchema()));
        return list.stream().map(this::createView).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord pageRecord) {
        return createViews(buildFailExecuteItems());
    }

    @Override
    public boolean isFieldValid(String key, FormField<String> field) {
        if ("schema".equals(key) && TextUtils.isEmpty(field.getValueAsString())) {
            ToastUtils.showText(getContext(), "链接不能为空");
            return false;
        }
        return super.isFieldValid(key, field);
    }

    @Override
    public void applySelectorValue(String key, FormField<String> field) {
        if ("schema".equals(key)) {
            getPageRecord().setSchema(field.getValueAsString());
        }
        super.applySelectorValue(key, field);
    }
}
