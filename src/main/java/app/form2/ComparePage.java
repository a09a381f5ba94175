/*
 * Builds and validates a form step that compares the step's chosen variate with a target, keeping
 * the edits in compareConfig and the page record. compareItems returns the fields in order. A
 * variate picker comes first. Once that variate resolves, a compare-type spinner follows, with
 * options set by the variate's type. A target input comes last unless the variate type or compare
 * type rules it out. Picker, spinner and text callbacks write straight into compareConfig or the
 * record, and isFieldValid turns the target field back into an ExpressionInfo, while onExitHook
 * rebuilds compareConfig from the page record.
 */
package app.form2;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.params.CompareConfig;

import app.form3.FormField;

import app.model.BaseVariate;

import com.velsatro.rpa.model.ExpressionInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class ComparePage extends CustomShortcutStepFormAdapter {
    public ComparePage(Context context) {
        super(context);
    }

    /**
     * Holds the compare type and target being edited; compareItems, isFieldValid and the spinner
     * and picker hooks use it without null checks, so it must be assigned before any of them runs.
     */
    public CompareConfig compareConfig;
    /**
     * Picker field created on the first compareItems call and reused on later calls, so rebuilding
     * the list does not make a new picker.
     */
    public FormField<String> selectVariateItem;

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord pageRecord) {
        return ListUtils.newList();
    }

    /**
     * width caps each field's width. Example: a variate of type 1 with compare type 4 gives three
     * fields, with compare type 13 gives two, and a variate key that no longer resolves gives only
     * the picker.
     */
    public List<FormField<String>> compareItems(int width) {
        List<FormField<String>> items = ListUtils.newList();

        FormField<String> formField = this.selectVariateItem;
        if (formField == null) {
            formField = createVariateItem(width, "变量", "selectVariate", getPageRecord().getUseVariateKey());
        }
        this.selectVariateItem = formField;
        items.add(formField);

        // Without a resolvable variate the compare fields are left out, since the spinner's
        // options depend on its type.
        BaseVariate variate = findVariateByKey(getPageRecord().getUseVariateKey(), true);
        if (variate != null) {
            items.add(new FormField<String>()
                    .setKind(4)
                    .setName("compareType")
                    .setMaxWidth(width)
                    .setLabel("比较方式")
                    .setValue(compareConfig.getCompareType())
                    .setExtras(compareTypeOptions(variate.getType()))
            );

            // Variate type 16 is only offered compare types 13 and 14, which take no target, so
            // the target input is skipped for it.
            if (variate.getType() != 16) {
                int compareType = compareConfig.getCompareType();
                // these compare types need no target value
                if (compareType != 14 && compareType != 13) {
                    // The stored target is shown through describeExpression, so a picked variate
                    // appears as a tag span rather than raw text; the unit "compareVariate" is the
                    // name that onViewLabelChanged and onVariateSelectedHook handle.
                    items.add(new FormField<String>()
                            .setKind(1)
                            .setName("targetInput")
                            .setMaxWidth(width)
                            .setWidth(0)
                            .setLabel("比较对象")
                            .setValue(describeExpression(compareConfig.getCompareTarget()))
                            .setSuffix("变量")
                            .setUnit("compareVariate")
                            .setExpandable(true)
                    );
                }
            }
        }

        return items;
    }

    /**
     * The option value is the compare type as a decimal string, which onSpinnerSelected parses
     * back with Integer.parseInt.
     */
    public static Pair<String, String> compareOption(Integer type) {
        return new Pair<>(String.valueOf(type), CompareConfig.describeOperator(type));
    }

    /**
     * A variate type not listed here yields an empty option list. Example: type 2 yields ten
     * pairs, "1" to "14" without 3 to 6.
     */
    public List<Pair<String, String>> compareTypeOptions(int variateType) {
        List<Integer> options = ListUtils.newList();
        if (variateType == 1) {
            options = ListUtils.listOf(4, 3, 6, 5, 1, 2, 13, 14);
        } else if (variateType == 2) {
            options = ListUtils.listOf(1, 2, 7, 8, 9, 10, 11, 12, 13, 14);
        } else if (variateType == 4 || variateType == 8) {
            options = ListUtils.listOf(4, 3, 6, 5, 1, 2);
        } else if (variateType == 16) {
            options = ListUtils.listOf(13, 14);
        }
        return options.stream().map(ComparePage::compareOption).collect(Collectors.toList());
    }

    /**
     * Null gives an empty builder and any type other than 2 is shown as its raw data; for type 2
     * the data is a variate key, shown as one "|" character carrying a StatusTagSpan built from
     * that variate, which may be null if the key no longer resolves.
     */
    public CharSequence describeExpression(ExpressionInfo expressionInfo) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (expressionInfo == null || expressionInfo.getType() != 2) {
            if (expressionInfo != null) {
                builder.append(expressionInfo.getData());
            }
            return builder;
        }

        BaseVariate variate = findVariateByKey(expressionInfo.getData(), true);
        StatusTagSpan statusSpan = new StatusTagSpan(getContext(), variate);
        statusSpan.setBgColor(Color.parseColor("#1AFFFFFF"));
        statusSpan.setTextSizeUnit(12, 2);
        // The span needs text to cover; this placeholder character is what onEditTextChanged
        // removes together with the span.
        SpannableString span = new SpannableString("|");
        span.setSpan(statusSpan, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(span);
        return builder;
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord pageRecord) {
        return ListUtils.newList();
    }

    @Override
    public boolean isFieldValid(String group, FormField<String> item) {
        if ("selectVariate".equals(item.getName())) {
            BaseVariate variate = findVariateByKey(getPageRecord().getUseVariateKey(), true);
            if (variate == null) {
                ToastUtils.showText(getContext(), "变量已失效，请重新选择");
                return false;
            }
        } else if ("targetInput".equals(item.getName())) {
            BaseVariate variate = findVariateByKey(getPageRecord().getUseVariateKey(), true);
            if (variate == null) {
                ToastUtils.showText(getContext(), "变量已失效，请重新选择");
                return false;
            }
            Object value = item.getValue();
            // A tag span means a variate was picked; only the first span is used, and its variate
            // must have the same type as the compared variate.
            if (value instanceof Spannable) {
                Spannable spannable = (Spannable) value;
                StatusTagSpan[] spans = spannable.getSpans(0, spannable.length(), StatusTagSpan.class);
                if (spans != null && spans.length > 0) {
                    BaseVariate targetVariate = spans[0].getRecord() == null ? null : findVariateByKey(spans[0].getRecord().getKeyString(), true);
                    if (targetVariate == null) {
                        ToastUtils.showText(getContext(), "比较对象变量已失效，请重新选择");
                        return false;
                    }
                    if (variate.getType() != targetVariate.getType()) {
                        ToastUtils.showText(getContext(), "比较对象变量类型与使用变量类型不一致");
                        return false;
                    } else {
                        compareConfig.setCompareTarget(new ExpressionInfo(2, targetVariate.getKeyString()));
                    }
                } else {
                    // Empty text is accepted as a literal; any other text must pass the compared
                    // variate's isValidValue.
                    if (TextUtils.isEmpty(item.getValueAsString()) || variate.isValidValue(item.getValueAsString())) {
                        compareConfig.setCompareTarget(new ExpressionInfo(1, item.getValueAsString()));
                    } else {
                        ToastUtils.showText(getContext(), "比较对象格式不正确");
                        return false;
                    }
                }
            } else {
                // A value that is not Spannable is stored as a type-1 literal without an
                // isValidValue check.
                compareConfig.setCompareTarget(new ExpressionInfo(1, item.getValueAsString()));
            }
        }
        return super.isFieldValid(group, item);
    }

    @Override
    public void onViewLabelChanged(View targetView, String name) {
        if ("selectVariate".equals(name)) {
            openVariatePicker(name, 0, 0);
            return;
        }
        if ("compareVariate".equals(name)) {
            FormField<String> item = getItem("targetInput");
            if (item == null) {
                return;
            }
            boolean needCheck = false;
            BaseVariate targetVariate = null;
            Object value = item.getValue();
            if (value instanceof Spannable) {
                Spannable spannable = (Spannable) value;
                StatusTagSpan[] spans = spannable.getSpans(0, spannable.length(), StatusTagSpan.class);
                needCheck = spans.length == 0 && !TextUtils.isEmpty(item.getValueAsString());
                if (spans.length > 0) {
                    targetVariate = spans[0].getRecord();
                }
            }
            // Copied to an effectively final local so the lambda can capture it.
            BaseVariate finalTargetVariate = targetVariate;
            Runnable runnable = () -> applyCompareVariate(name, finalTargetVariate);

            // ask before replacing text the user typed
            if (needCheck) {
                new DialogOverlay(getContext())
                        .setContentText("是否覆盖已输入的内容？")
                        .setSecondaryListener(v -> runAndDismiss(runnable, v))
                        .show();
            } else {
                runnable.run();
            }
            return;
        }
        super.onViewLabelChanged(targetView, name);
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String value, String label, FormField<String> item) {
        if ("compareType".equals(item.getName())) {
            compareConfig.setCompareType(Integer.parseInt(value));
            onDismissed();
        } else {
            super.onSpinnerSelected(spinner, value, label, item);
        }
    }

    /**
     * v must be the DialogOverlay itself or the cast throws ClassCastException; the action runs
     * before the dismiss animation starts.
     */
    public static void runAndDismiss(Runnable runnable, View v) {
        runnable.run();
        ((DialogOverlay) v).dismissWithAnimation();
    }

    @Override
    public void onExitHook() {
        super.onExitHook();
        compareConfig = new CompareConfig(getPageRecord());
    }

    /**
     * Does nothing if the compared variate no longer resolves; otherwise the picker is limited to
     * that variate's type and given the currently tagged variate, which may be null.
     */
    private void applyCompareVariate(String variateName, BaseVariate finalTargetVariate) {
        BaseVariate variate = findVariateByKey(getPageRecord().getUseVariateKey(), false);
        if (variate == null) {
            return;
        }
        openVariatePickerFor(variateName, variate.getType(), 0, finalTargetVariate);
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("targetInput".equals(item.getName())) {
            Editable editable = editText.getText();
            if (editable instanceof SpannableStringBuilder) {
                SpannableStringBuilder builder = (SpannableStringBuilder) editable;
                StatusTagSpan[] spans = builder.getSpans(0, builder.length(), StatusTagSpan.class);
                if (spans != null && spans.length > 0) {
                    for (StatusTagSpan span : spans) {
                        // Start and end are read before replace, which would shift later offsets.
                        int spanStart = builder.getSpanStart(span);
                        int spanEnd = builder.getSpanEnd(span);
                        builder.replace(spanStart, spanEnd, "");
                        builder.removeSpan(span);
                    }
                }
            }
        } else {
            super.onEditTextChanged(editText, item);
        }
    }

    @Override
    public void onVariateSelectedHook(String name, BaseVariate variate) {
        if ("selectVariate".equals(name)) {
            getPageRecord().setUseVariateKey(variate.getKeyString());
            onDismissed();
        } else if ("compareVariate".equals(name)) {
            compareConfig.setCompareTarget(new ExpressionInfo(2, variate.getKeyString()));
            onDismissed();
        } else {
            super.onVariateSelectedHook(name, variate);
        }
    }
}
