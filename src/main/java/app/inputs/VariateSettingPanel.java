package app.inputs;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velsatro.rpa.variate.Variate;
import com.velsatro.widget.ToastUtils;

import java.util.List;
import java.util.stream.Collectors;

import app.form.OverlayFormAdapter;
import app.form3.FormField;
import app.model.BaseVariate;
import util.ListUtils;

/**
 * Base form of a new variate (VariateFormOverlay): the name and type rows, an advanced toggle and,
 * while it is open, the scope and time-limit rows; subclasses add their value rows in
 * buildExtraViews. Edits go straight into the variate model.
 */
public abstract class VariateSettingPanel extends OverlayFormAdapter {
    /** Type codes in the order the type spinner offers them. */
    private static final Integer[] TYPES = {1, 2, 4, 8, 16};

    public final int row;
    public String variateName;
    public BaseVariate variateModel;
    public boolean advancedVisible;
    /** Bit mask of the types offered (1, 2, 4, 8, 16); 0 offers every type. */
    public int typeMask;

    public VariateSettingPanel(Context context, int row) {
        super(context);
        this.row = row;
    }

    public abstract List<View> buildExtraViews();

    public int getRow() {
        return row;
    }

    public String getVariateName() {
        return variateName;
    }

    public BaseVariate getVariateModel() {
        return variateModel;
    }

    public void setVariateModel(BaseVariate variateModel) {
        this.variateModel = variateModel;
    }

    public boolean isAdvancedVisible() {
        return advancedVisible;
    }

    public void setAdvancedVisible(boolean advancedVisible) {
        this.advancedVisible = advancedVisible;
    }

    public void setTypeMask(int typeMask) {
        this.typeMask = typeMask;
    }

    public List<View> createNameAndTypeViews(int labelWidth) {
        BaseVariate model = getVariateModel();
        List<Pair<String, String>> types = ListUtils.asList(TYPES).stream()
                .filter(t -> typeMask == 0 || (typeMask & t) != 0)
                .map(t -> new Pair<>("" + t, Variate.getTypeLabel(t)))
                .collect(Collectors.toList());
        List<FormField<String>> fields = ListUtils.newList();
        fields.add(new FormField<String>().setKind(1).setName("variateName").setMaxWidth(labelWidth)
                .setWidth(130).setLabel("变量名").setValue(model == null ? null : model.getName()));
        fields.add(new FormField<String>().setKind(4).setName("variateType").setMaxWidth(labelWidth)
                .setLabel("变量类型").setValue(model == null ? null : "" + model.getType()).setExtras(types));
        return fields.stream().map(this::createView).collect(Collectors.toList());
    }

    /** A row that opens or closes the advanced rows and asks for a new render. */
    public View createAdvancedToggle() {
        TextView toggle = new TextView(getContext());
        toggle.setTextColor(Color.WHITE);
        toggle.setPadding(0, 16, 0, 16);
        toggle.setText(advancedVisible ? "高级设置 ▲" : "高级设置 ▼");
        toggle.setOnClickListener(v -> {
            advancedVisible = !advancedVisible;
            onViewValueChanged(v, "advanced_setting");
        });
        return toggle;
    }

    /** Scope (global, or this flow when the variate belongs to one) and, for a flow, its time limit. */
    public List<View> createScopeAndTimeViews(int labelWidth) {
        List<FormField<String>> fields = ListUtils.newList();
        BaseVariate model = getVariateModel();
        if (advancedVisible && model != null) {
            List<Integer> scopes = row == 1 || model.getServiceType() <= 0
                    ? ListUtils.listOf(1) : ListUtils.listOf(1, 2);
            fields.add(new FormField<String>().setKind(4).setName("variateScope").setMaxWidth(labelWidth)
                    .setLabel("作用范围").setValue("" + model.getScope())
                    .setExtras(scopes.stream().map(s -> new Pair<>("" + s, BaseVariate.scopeName(s)))
                            .collect(Collectors.toList())));
            if (model.getScope() == 2) {
                fields.add(new FormField<String>().setKind(4).setName("timeLimit").setMaxWidth(labelWidth)
                        .setLabel("时效性").setValue("" + model.getTimeLimit())
                        .setExtras(ListUtils.listOf(1, 2).stream()
                                .map(t -> new Pair<>("" + t, BaseVariate.timeLimitName(t)))
                                .collect(Collectors.toList())));
            }
        }
        return fields.stream().map(this::createView).collect(Collectors.toList());
    }

    @Override
    public boolean isFieldValid(String key, FormField<String> field) {
        if ("variateName".equals(field.getName()) && TextUtils.isEmpty(field.getValueAsString())) {
            ToastUtils.showText(getContext(), "变量名称不能为空");
            return false;
        }
        return super.isFieldValid(key, field);
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> field) {
        if ("variateName".equals(field.getName()) && getVariateModel() != null) {
            getVariateModel().setName(editText.getText().toString());
        }
        super.onEditTextChanged(editText, field);
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String value, String text, FormField<String> field) {
        if (getVariateModel() != null) {
            if ("variateScope".equals(field.getName())) {
                getVariateModel().setScope(field.getValueAsInt());
            } else if ("timeLimit".equals(field.getName())) {
                getVariateModel().setTimeLimit(field.getValueAsInt());
            }
        }
        super.onSpinnerSelected(spinner, value, text, field);
    }
}
