/*
 * Builds the form for a content-extract step and keeps the user's choices in extractConfig and the
 * page record. createPrimaryViews derives the fields from the current config. Source options and
 * source-specific fields depend on the extract type and source, and advanced multi-value fields
 * appear only for type 2, followed by the target variate picker and the write-type spinner.
 * Spinner, checkbox and text callbacks write back into the config, calling onDismissed after
 * changes that alter the field set. Validation and picking tie the extract type to a variate type
 * through mapVariateType and matchesVariateType, and onExitHook rebuilds extractConfig from the
 * page record.
 */
package app.form2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.params.ExtractConfig;

import app.form3.FormField;

import app.model.BaseVariate;

import app.render.ElementSelectorUtils;

import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;

import util.ListUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ExtractActionPage extends ScrollFromAdapter {
    /**
     * Read both directly and through getConfig; the callbacks use it without null checks, and
     * onExitHook replaces it with a new ExtractConfig built from the page record.
     */
    public ExtractConfig extractConfig;

    public ExtractActionPage(Context context) {
        super(context);
    }

    @Override
    public Bitmap buildBitmap(Context context, int width, int height) {
        return ShortcutPageRenderer.drawTargetElement(context, getType(), getShortcutId(), getPageRecord(), width, height);
    }

    /**
     * Flipped by the expand_advance toggle and kept across rebuilds of the primary views, so
     * advanced fields keep their expanded state.
     */
    public boolean expandAdvance = false;
    /**
     * Created on the first build and reused on later rebuilds, like the picker field in
     * ComparePage.
     */
    public FormField<String> extractVariateItem;

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord pageRecord) {
        List<FormField<String>> items = ListUtils.newList();

        // Display field showing the name of ACTION_CONTENT_EXTRACT; it has no name, so no callback
        // here handles it.
        items.add(new FormField<String>()
                .setKind(1)
                .setMaxWidth(72)
                .setWidth(80)
                .setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_CONTENT_EXTRACT)));

        items.add(new FormField<String>()
                .setKind(4)
                .setName("extractType")
                .setMaxWidth(72)
                .setLabel("提取类型")
                .setValue(getConfig().getType())
                .setExtras(ListUtils.listOf(1, 2, 3).stream().map(ExtractActionPage::valueTypeOption).collect(Collectors.toList()))
        );

        List<Pair<String, String>> extras = ListUtils.listOf(1, 2).stream().map(ExtractActionPage::extractFromOption).collect(Collectors.toList());
        // Source 3 is offered only when the extract type is 1. This list is rebuilt on every
        // refresh, so switching the type away from 1 drops the option; onSpinnerSelected then
        // moves a stored source 3 back to 1.
        if (getConfig().getType() == 1) {
            extras.add(new Pair<>("3", ExtractConfig.describeSource(3)));
        }
        items.add(new FormField<String>()
                .setKind(4)
                .setName("extractFrom")
                .setMaxWidth(72)
                .setLabel("方式")
                .setValue(getConfig().getFrom())
                .setExtras(extras)
        );

        // Source 1 adds control, retry, node-strategy and match-rule fields, source 2 adds only
        // the area selector, and source 3 adds nothing source-specific.
        if (getConfig().getFrom() == 1) {
            items.addAll(buildControlItems());
            items.addAll(buildRetryItems());
            items.add(new FormField<String>()
                    .setKind(4)
                    .setName("extractStrategy")
                    .setMaxWidth(72)
                    .setLabel("节点策略")
                    .setValue(getConfig().getStrategy())
                    .setClickable(true)
                    .setCaption("节点策略：单个节点提取时，只提取第一个匹配的节点；" +
                            "所有相似节点提取时，提取满足匹配条件的所有节点。")
                    .setExtras(ListUtils.listOf(1, 2).stream().map(ExtractActionPage::nodeStrategyOption).collect(Collectors.toList()))
            );

            // The checked keys come from extractConfig.getParamKeys, and onCheckboxChanged parses
            // the checked values back into the config.
            items.add(new FormField<String>()
                    .setKind(7)
                    .setName("nodeMatchRule")
                    .setMaxWidth(72)
                    .setLabel("其它匹配规则")
                    .setValueFromArray(extractConfig.getParamKeys())
                    .setExtras(ListUtils.listOf(new Pair<>("extract_need_same_path", "相同层级")).stream().map(ExtractActionPage::toStringPair).collect(Collectors.toList()))
            );
        } else if (getConfig().getFrom() == 2) {
            items.add(areaSelectItem(72));
        }

        // Advanced multi-value fields exist only for extract type 2.
        if (getConfig().getType() == 2) {
            items.addAll(advancedItems(72));
        }

        FormField<String> extractVariateItem = this.extractVariateItem;
        if (extractVariateItem == null) {
            extractVariateItem = createVariateItem(
                    72, "提取至变量", "extractToVariate", getPageRecord().getUseVariateKey());
        }
        this.extractVariateItem = extractVariateItem;

        items.add(extractVariateItem);

        items.add(new FormField<String>()
                .setKind(4)
                .setName("extractWriteType")
                .setMaxWidth(72)
                .setLabel("操作方式")
                .setClickable(true)
                .setCaption("操作方式：覆盖即用提取值完全替代原值，插入组头或组尾即把该变量作为组使用，" +
                        "提取值作为组中的元素插入。")
                .setValue(getConfig().getWriteType())
                .setExtras(ListUtils.listOf(1, 2, 3).stream().map(ExtractActionPage::writeTypeOption).collect(Collectors.toList()))
        );

        return createViews(items);
    }

    // Maps an extract type to the variate type it writes into
    public final int mapVariateType(int extractType) {
        if (extractType == 1) {
            return 2;
        }
        if (extractType == 2) {
            return 1;
        }
        if (extractType == 3) {
            return 16;
        }
        return 2;
    }

    /**
     * With no area set, the field is editable, shows a prompt and uses height -2. Once
     * formatAreaPercent gives a description, it becomes a non-editable, expandable display 45 high
     * with a reselect suffix.
     */
    public final FormField<String> areaSelectItem(int width) {
        String description = ElementSelectorUtils.formatAreaPercent(getPageRecord());
        boolean hasArea = !TextUtils.isEmpty(description);
        return new FormField<String>()
                .setLabel("点击区域")
                .setKind(1)
                .setMaxWidth(width)
                .setWidth(100)
                .setHeight(hasArea ? 45 : -2)
                .setWrapContent(false)
                .setValue(!hasArea ? "点击选择" : description)
                .setEditable(!hasArea)
                .setUnit("area_select")
                .setSuffix("重新选择")
                .setExpandable(hasArea)
                .setNullable(true)
                .setMaxLength(2);
    }

    /**
     * Each option helper pairs the decimal code as a string with its label from ExtractConfig;
     * onSpinnerSelected reads the code back with getValueAsInt.
     */
    public static Pair<String, String> valueTypeOption(Integer type) {
        return new Pair<>(type + "", ExtractConfig.describeType(type));
    }

    public static Pair<String, String> extractFromOption(Integer type) {
        return new Pair<>(type + "", ExtractConfig.describeSource(type));
    }

    public static Pair<String, String> nodeStrategyOption(Integer type) {
        return new Pair<>(type + "", ExtractConfig.describeStrategy(type));
    }

    public static Pair<String, String> writeTypeOption(Integer type) {
        return new Pair<>(type + "", ExtractConfig.describeWriteType(type));
    }

    /**
     * Builds a new pair with the same first and second values.
     */
    public static Pair<String, String> toStringPair(Pair<String, String> pair) {
        return new Pair<>(pair.first, pair.second);
    }

    /**
     * The first field is the toggle; the others are tagged "expand_advance" through setImageUrl,
     * the same name onViewValueChanged passes to findItems, and they start hidden unless
     * expandAdvance is set.
     */
    public final List<FormField<String>> advancedItems(int width) {
        List<FormField<String>> items = ListUtils.newList();
        items.add(new FormField<String>()
                .setKind(6)
                .setName("expand_advance")
                .setVisible(true)
                .setSubtitle("高级")
                .setTooltip("高级")
                .setValue(expandAdvance));

        // advanced items stay hidden until the section is expanded
        int advanceVisibility = expandAdvance ? View.VISIBLE : View.GONE;
        items.add(new FormField<String>()
                .setKind(4)
                .setImageUrl("expand_advance")
                .setVisibility(advanceVisibility)
                .setName("extractMultiValue")
                .setMaxWidth(width)
                .setLabel("多数值处理")
                .setValue(getConfig().getMultiValueType())
                .setExtras(ListUtils.listOf(1, 2, 3).stream()
                        .map(ExtractActionPage::multiValueOption)
                        .collect(Collectors.toList()))
        );

        // The index field appears only for multi-value type 3 and shows the stored zero-based
        // index plus one. Example: a stored 0 is shown as 1.
        if (getConfig().getMultiValueType() == 3) {
            items.add(new FormField<String>()
                    .setKind(1)
                    .setImageUrl("expand_advance")
                    .setVisibility(advanceVisibility)
                    .setName("extractValueIndex")
                    .setMaxWidth(width)
                    .setClickable(true)
                    .setValue(getConfig().getMultiValueIndex() + 1)
                    .setCaption("第几项：请填写整数，如果无对应项，则提取出的数值为0。")
                    .setWidth(60)
                    .setLabel("第几项")
            );
        }
        return items;
    }

    public static Pair<String, String> multiValueOption(Integer type) {
        return new Pair<>(type + "", ExtractConfig.describeMultiValueType(type));
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord pageRecord) {
        List<FormField<String>> items = ListUtils.newList();
        // Constant scrolling adds scroll-count fields and find scrolling adds scroll-setting
        // fields, each followed by a spacer; fail-execute fields always come last.
        if (pageRecord.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_CONSTANT) {
            items.addAll(buildScrollCountItems(64, pageRecord));
            items.add(createEmptyItem());
        } else if (pageRecord.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_FIND) {
            items.addAll(buildScrollSettingItems(86, pageRecord));
            items.add(createEmptyItem());
        }
        items.addAll(buildFailExecuteItems());
        return createViews(items);
    }

    public ExtractConfig getConfig() {
        return extractConfig;
    }

    /**
     * Any unknown extract type returns false, so validation rejects the variate.
     */
    public boolean matchesVariateType(int selectedType, BaseVariate variate) {
        switch (selectedType) {
            case 1:
                return variate.getType() == 2;
            case 2:
                return variate.getType() == 1;
            case 3:
                return variate.getType() == 16;
            default:
                return false;
        }
    }

    @Override
    public boolean isFieldValid(String group, FormField<String> item) {
        // Only the target variate gets its own check here, and on success it returns true without
        // running the superclass check.
        if ("extractToVariate".equals(item.getName())) {
            BaseVariate variate = findVariateByKey(item.getValueAsString(), true);
            if (variate == null) {
                ToastUtils.showText(getContext(), "请选择变量");
                return false;
            }
            if (!matchesVariateType(getConfig().getType(), variate)) {
                ToastUtils.showText(getContext(), "提取类型与变量类型不匹配");
                return false;
            }
            return true;
        }
        return super.isFieldValid(group, item);
    }

    @Override
    public void onViewValueChanged(View targetView, String name) {
        // Flips the expanded state, updates the toggle's view and stored value, then shows or
        // hides each advanced field and its existing view in place, without rebuilding the form.
        if ("expand_advance".equals(name)) {
            expandAdvance = !expandAdvance;
            targetView.setSelected(expandAdvance);
            FormField<String> formField = getItem(name);
            if (formField != null) {
                formField.setValue(expandAdvance);
            }
            List<FormField<String>> items = findItems(name);
            if (items != null) {
                for (FormField<String> item : items) {
                    item.setVisibility(expandAdvance ? View.VISIBLE : View.GONE);
                    View view = item.getView();
                    if (view != null) {
                        view.setVisibility(expandAdvance ? View.VISIBLE : View.GONE);
                    }
                }
            }
            return;
        }
        super.onViewValueChanged(targetView, name);
    }

    @Override
    public void onViewLabelChanged(View targetView, String name) {
        if ("extractToVariate".equals(name)) {
            FormField<String> item = getItem("extractToVariate");
            applyVariateExtract(item);
            return;
        }
        super.onViewLabelChanged(targetView, name);
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> item) {
        if ("extractValueIndex".equals(item.getName())) {
            // The one-based index typed by the user is stored zero-based, and zero or negative
            // input stores 0. Example: typing 3 stores 2.
            int index = item.getValueAsInt();
            getConfig().setMultiValueIndex(index > 0 ? index - 1 : 0);
            return;
        }
        super.onEditTextChanged(editText, item);
    }

    /**
     * Reads the extract type from the extractType field, not the config. An unparsable value
     * leaves type 0, which shows a toast and opens no picker; otherwise the picker is limited to
     * the variate type from mapVariateType.
     */
    public final void applyVariateExtract(FormField<String> item) {
        if (item == null) {
            return;
        }

        FormField<String> typeItem = getItem("extractType");
        if (typeItem == null) {
            return;
        }

        int type = 0;
        try {
            type = Integer.parseInt(typeItem.getValueAsString());
        } catch (Exception ignored) {
        }

        if (type == 0) {
            ToastUtils.showText(getContext(), "请选择提取类型");
            return;
        }

        int variateType = mapVariateType(type);
        openVariatePicker(item.getName(), variateType, 3);
    }

    @Override
    public void applySelectorValue(String name, FormField<String> item) {
        if ("extractToVariate".equals(item.getName())) {
            if (!TextUtils.isEmpty(item.getValueAsString())) {
                for (BaseVariate variate : getVariates()) {
                    if (variate.matchesId(item.getValueAsString())) {
                        getPageRecord().setUseVariateKey(variate.getKeyString());
                        break;
                    }
                }
            }
        } else {
            super.applySelectorValue(name, item);
        }
    }

    @Override
    public void applyFormValues() {
        if (getConfig().getFrom() != 1) {
            getPageRecord().setRetryCount(10);
        }
        super.applyFormValues();
    }

    @Override
    public void onCheckboxChanged(CheckBox checkBox, String label, boolean checked, FormField<String> item) {
        if ("nodeMatchRule".equals(item.getName())) {
            getConfig().parseParamKeys(Arrays.asList(item.getValueAsArray()));
        } else {
            super.onCheckboxChanged(checkBox, label, checked, item);
        }
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String value, String label, FormField<String> item) {
        if ("extractFrom".equals(item.getName())) {
            getConfig().setFrom(item.getValueAsInt());
            onDismissed();
        } else if ("extractType".equals(item.getName())) {
            getConfig().setType(item.getValueAsInt());
            // Runs after the new type is stored, so getType here returns the just-selected value.
            if (getConfig().getType() != 1 && getConfig().getFrom() == 3) {
                getConfig().setFrom(1);
            }
            onDismissed();
        } else if ("extractWriteType".equals(item.getName())) {
            getConfig().setWriteType(item.getValueAsInt());
        } else if ("extractMultiValue".equals(item.getName())) {
            getConfig().setMultiValueType(item.getValueAsInt());
            onDismissed();
        } else if ("extractStrategy".equals(item.getName())) {
            getConfig().setStrategy(item.getValueAsInt());
        } else {
            super.onSpinnerSelected(spinner, value, label, item);
        }
    }

    @Override
    public void onExitHook() {
        super.onExitHook();
        extractConfig = new ExtractConfig(getPageRecord());
    }
}
