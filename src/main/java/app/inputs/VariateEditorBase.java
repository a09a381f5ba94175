/*
 * Provides the shared editor form for a variate, and subclasses add the type-specific rows through
 * createFields. createViews lays out a name edit, then the type and scope rows and, for scope 2, a
 * time-limit row. The subclass rows follow, then one more field of kind 999, and each field is
 * turned into a view. The variate being edited is what setVariate stores from copy(), and
 * subclasses read it through getVariate in their change handlers. Name edits are written back
 * here, and an empty name fails validation.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.form3.FormField;
import app.form.OverlayFormAdapter;
import app.model.BaseVariate;
import app.resources.StyleRes;

import com.velsatro.rpa.variate.Variate;
import com.velsatro.widget.ToastUtils;

import java.util.List;
import java.util.stream.Collectors;

import util.ListUtils;

public abstract class VariateEditorBase extends OverlayFormAdapter {

    /**
     * Holds the object that edits apply to; setVariate fills it with variate.copy(), but because
     * the field is public, a direct assignment stores the reference as given.
     */
    public BaseVariate variate;

    public VariateEditorBase(Context context) {
        super(context);
    }

    @Override
    public boolean isFieldValid(String formName, FormField<String> item) {
        boolean valid;
        // Only the name row is checked here; an empty name stops validation with a toast, and
        // every other case goes to the superclass.
        if ("variateName".equals(item.getName()) && TextUtils.isEmpty(item.getValueAsString())) {
            ToastUtils.showText(getContext(), "变量名称不能为空");
            valid = false;
        } else {
            valid = super.isFieldValid(formName, item);
        }
        return valid;
    }

    public List<View> createViews(BaseVariate variate) {
        // Subclasses read the same width through getLabelWidth when they build their rows, so
        // overriding it changes both the common and the subclass labels.
        int labelWidth = getLabelWidth();
        List<FormField<String>> list = ListUtils.newList();
        list.add(new FormField<String>().setKind(1).setName("variateName")
                .setMaxWidth(labelWidth).setWidth(130).setLabel("变量名").setValue(variate.getName()));

        list.add(new FormField<String>().setKind(14).setName("variateType")
                .setMaxWidth(labelWidth).setLabel("变量类型")
                .setValue(Variate.getTypeLabel(variate.getType())).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle));
        list.add(new FormField<String>().setName("scope").setLabel("作用范围")
                .setKind(14).setMaxWidth(labelWidth)
                .setValue(BaseVariate.scopeName(variate.getScope())).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle));
        if (variate.getScope() == 2) {
            list.add(new FormField<String>().setName("timeLimit").setLabel("时效性")
                    .setKind(14).setMaxWidth(labelWidth)
                    .setValue(BaseVariate.timeLimitName(variate.getTimeLimit())).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle));
        }
        // The subclass rows sit between the common rows and the final kind-999 field.
        list.addAll(createFields(variate));
        list.add(new FormField<String>().setKind(999));
        return list.stream().map(field -> createView(field)).collect(Collectors.toList());
    }

    public abstract List<FormField<String>> createFields(BaseVariate variate);

    /**
     * Fixed at 76; a subclass can override it to change every label width in the form.
     */
    public int getLabelWidth() {
        return 76;
    }

    public BaseVariate getVariate() {
        return variate;
    }

    public void setVariate(BaseVariate variate) {
        // Stores what copy() returns, so later edits apply to that object; a null argument throws
        // NullPointerException here.
        this.variate = variate.copy();
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        // Name edits are ignored while no variate is set, but the superclass handler still runs.
        if (getVariate() != null) {
            if ("variateName".equals(item.getName())) {
                BaseVariate variate = getVariate();
                variate.setName(editText.getText().toString());
            }
        }
        super.onEditTextChanged(editText, item);
    }

}
