/*
 * Builds the settings rows for a number variate and checks its initial value before the rest of
 * validation goes to VariateSettingPanel. buildExtraViews creates a NumberVariate when the panel
 * has none. It then lays out the name and type rows, an initial-value edit, the advanced toggle
 * and the scope and time rows. onEditTextChanged writes each edit of the initial value into that
 * model. isFieldValid rejects the text if any comma- or whitespace-separated entry fails to parse
 * as a double.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.form3.FormField;
import app.model.NumberVariate;

import com.velsatro.widget.ToastUtils;

import java.util.List;

import util.ListUtils;

public class NumberArrayField extends VariateSettingPanel {
    public NumberArrayField(Context context, int row) {
        super(context, row);
    }

    @Override
    public boolean isFieldValid(String s, FormField<String> item) {
        if ("initValue".equals(item.getName())) {
            if (!TextUtils.isEmpty(item.getValueAsString())) {
                try {
                    // every entry separated by commas or whitespace has to be a number
                    String[] splits = item.getValueAsString().split("[,\\s]+");
                    for (int i = 0; i < splits.length; i++) {
                        // Only a parse failure matters here; the parsed number is discarded and
                        // nothing is written to the model.
                        Double.parseDouble(splits[i]);
                    }
                } catch (Exception e) {
                    ToastUtils.showText(getContext(), "初始值格式不正确");
                    // A bad entry skips the superclass check entirely; for example "1, 2, x"
                    // throws on "x", shows the toast and returns false.
                    return false;
                }
            }
        }
        // An empty initial value passes this check and is judged only by the superclass rules.
        return super.isFieldValid(s, item);
    }

    @Override
    public List<View> buildExtraViews() {
        // The model is created lazily so that getNumberArrayVariate below has a model to read the
        // label from.
        if (getVariateModel() == null) {
            setVariateModel(new NumberVariate(getRow(), getVariateName()));
        }
        List<View> list = ListUtils.newList();
        list.addAll(createNameAndTypeViews(74));

        list.add(createView(new FormField<String>().setKind(1).setName("initValue").setMaxWidth(74).setWidth(130)
                .setLabel("初始值").setValue(getNumberArrayVariate().getLabel()).setClickable(true)
                .setCaption("若不填，则为空，使用时默认值为0；如需填写数组，可以使用空格、英文逗号或换行符隔开")));

        list.add(createAdvancedToggle());
        list.addAll(createScopeAndTimeViews(74));
        return list;
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("initValue".equals(item.getName())) {
            getVariateModel().setStringValue(editText.getText().toString());
        }
        super.onEditTextChanged(editText, item);
    }

    /**
     * Returns null when the model is absent or of another type, instead of throwing on the cast.
     */
    public NumberVariate getNumberArrayVariate() {
        NumberVariate numberVariate = null;
        if (getVariateModel() instanceof NumberVariate) {
            numberVariate = (NumberVariate) getVariateModel();
        }
        return numberVariate;
    }
}
