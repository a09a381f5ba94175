/*
 * Abstract base for the form that edits one step of a recorded shortcut flow. It builds form
 * fields for click timing, control-selector matching, picture and color similarity, retries and
 * failure handling. applyFormValues and applySelectorValue write the edited values back into the
 * step's ShortcutPageRecord and into the graph node picked by graphIndex. Variables appear inside
 * text as tag spans on a single "|" character. findVariateByKey resolves them against the shared
 * variates list, falling back to global or default variables and caching what it finds. Callers
 * set up state through withShortcutId, setType and withRecord before building fields, because most
 * builders and the create*View methods read getPageRecord without a null check. createView
 * registers each named field so later getItem lookups, validateMap and applyFormValues can find
 * it.
 */
package app.form2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import res.R;

import app.form.OverlayFormAdapter;

import app.form3.FormField;
import app.form3.MediaItem;

import app.model.BaseVariate;
import app.model.FileVariate;
import app.model.VariateFactory;
import app.model.VariateManager;

import app.render.ElementSelectorUtils;

import app.service.MarketProcessService;
import app.service.ShortcutManager3;
import app.service.VariableStoreManager;

import app.util.DeviceUtils;
import app.util.ImageLoader;
import app.util.ImageLoader2;

import app.api.VariateItem;
import app.api.VariateResult;

import com.google.android.accessibility.talkback.databinding.CustomShortcutStepFormAppSelectBinding;
import com.google.android.accessibility.talkback.databinding.CustomShortcutStepFormColorViewBinding;
import com.google.android.accessibility.talkback.databinding.CustomShortcutStepFormItemProgressBinding;
import com.google.android.accessibility.talkback.databinding.CustomShortcutStepFormItemRoundConditionBinding;
import com.google.android.accessibility.talkback.databinding.CustomShortcutStepFormPicSelectBinding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.GlobalVariateStore;
import com.velsatro.rpa.model.ExpressionInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector;
import com.velsatro.rpa.variate.Variate;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;
import util.MapUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.ResultListener;
import pcg.talkbackplus.setting.variate.VariateManageOverlay;

/**
 * Subclasses supply the step-specific view lists through createPrimaryViews and
 * createSecondaryViews and can override the empty hooks. Everything else (field building,
 * validation, write-back and variable handling) is shared here.
 */
public abstract class CustomShortcutStepFormAdapter extends OverlayFormAdapter {

    public final String logTag = "CustomShortcutStepFormAdapter";

    public final int stateOne = 1;
    public final int stateTwo = 2;
    public String shortcutId;
    public int type;
    /**
     * Set together with nodes and graphIndex by withRecord. It is the record every field reads
     * from and writes to.
     */
    public ShortcutPageRecord pageRecord;
    public List<GNode> nodes;
    /**
     * A graph index, not a list position: getNodeByIndex resolves it through
     * MixShortcutConfig.getGNodeByGraphIndex.
     */
    public int graphIndex;
    /**
     * Created lazily by getVariates and replaced wholesale by withVariates and refreshVariates.
     * findVariateByKey appends global or default variables to it when called with cached set to
     * true.
     */
    public List<BaseVariate> variates;
    public ShortcutManager3 shortcutDao;
    public MarketProcessService variateDao;
    public VariableStoreManager globalVariateDao;
    public VariateFactory variateCache;
    public VariateManager fileLoader;
    /**
     * Memo filled once by getBeforeWaitTimeItem, so every later call returns the same field
     * instance and its edits.
     */
    public FormField<String> beforeWaitTimeItem;
    /**
     * Replaced each time createRoundConditionView runs; refreshAdapter notifies whichever instance
     * was built last.
     */
    public RoundConditionAdapter conditionAdapter;
    /**
     * Toggled by onViewValueChanged. It decides whether the six selector-detail fields from
     * buildControlItems start visible or gone.
     */
    public boolean expanded;

    /**
     * Each data helper is bound to the given context at construction, so one adapter talks to one
     * set of stores for its whole life.
     */
    public CustomShortcutStepFormAdapter(Context context) {
        super(context);
        shortcutDao = new ShortcutManager3(context);
        variateDao = new MarketProcessService(context);
        globalVariateDao = new VariableStoreManager(context);
        variateCache = new VariateFactory();
        fileLoader = new VariateManager(context);
    }

    /**
     * Passing no variate makes openVariatePickerFor preselect from the field's current value
     * string when that string parses as a variable id.
     */
    public void openVariatePicker(String field, int variateType, int scope) {
        openVariatePickerFor(field, variateType, scope, null);
    }

    /**
     * Kind 19 field whose value is the variable key string and whose text is a tag span. When the
     * key doesn't resolve, the value is null and the text is a tap-to-select placeholder.
     */
    public FormField<String> createVariateItem(int maxWidth, String label, String variateName, String variateKey) {
        FormField<String> ret = new FormField<String>()
                .setKind(19)
                .setName(variateName)
                .setMaxWidth(maxWidth)
                .setLabel(label);
        // cached is true, so a global or default variable found here is also appended to the
        // shared variates list.
        BaseVariate variate = findVariateByKey(variateKey, true);
        if (variate != null) {
            ret.setValue(variate.getKeyString());
            ret.setText(createVariateSpan(variate));
        } else {
            ret.setValue(null);
            ret.setText("点击选择");
        }
        return ret;
    }

    /**
     * Rebuilds the shared list from storage using the current type and shortcutId. Any variable
     * findVariateByKey had appended is dropped, because the list is replaced rather than merged.
     */
    public void refreshVariates() {
        List<BaseVariate> newVariates;
        List<Variate> variateList = fetchVariates();
        if (variateList != null) {
            newVariates = variateList.stream().map(this::toVariateItemFrom).collect(Collectors.toList());
        } else {
            // A null fetch (unsupported type, non-numeric id or a store error) leaves an empty
            // list, not null.
            newVariates = ListUtils.emptyList();
        }
        withVariates(newVariates);
    }

    /**
     * Chooses the store by type: 7 reads shortcutDao.loadVariates, 10 reads variateDao.getVariates
     * and 13 reads shortcutDao.getVariates, each with shortcutId parsed as a long. For example,
     * type 10 with id "42" calls variateDao.getVariates(42L). Any other type, a null or
     * non-numeric id, or any thrown exception ends at the null return.
     */
    public final List<Variate> fetchVariates() {
        try {
            if (getType() == 7) {
                long shortcutId = Long.parseLong(getShortcutId());
                return shortcutDao.loadVariates(shortcutId);
            } else if (getType() == 10) {
                long shortcutId = Long.parseLong(getShortcutId());
                return variateDao.getVariates(shortcutId);
            } else if (getType() == 13) {
                String shortcutId = getShortcutId();
                return shortcutDao.getVariates(Long.parseLong(shortcutId));
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Called only through getPrimaryViews, which returns null without calling this when no record
     * is set. The same holds for the secondary variant below.
     */
    public abstract List<View> createPrimaryViews(ShortcutPageRecord pageRecord);
    public abstract List<View> createSecondaryViews(ShortcutPageRecord pageRecord);

    public void onEnterHook() {}
    public void onExitHook() {}

    public static String getShortcutIdOf(CustomShortcutStepFormAdapter a1) {
        return a1.shortcutId;
    }

    public static int getTypeOf(CustomShortcutStepFormAdapter a1) {
        return a1.type;
    }

    public static SpannableString getSpannableVariate(CustomShortcutStepFormAdapter adapter, BaseVariate variate) {
        return adapter.createVariateSpan(variate);
    }

    /**
     * Uses the adapter's type and the string form of shortcutId, which is "null" when no id was
     * set, because of the string concatenation.
     */
    private BaseVariate toVariateItemFrom(Variate e) {
        return BaseVariate.createFromVariate(type, shortcutId + "", e);
    }

    /**
     * The single "|" character is the anchor the span draws over, here at 12sp with its sub text
     * shown. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed next to it from joining the span.
     */
    public final SpannableString createVariateSpan(BaseVariate record) {
        StatusTagSpan tagSpan = new StatusTagSpan(getContext(), record);
        tagSpan.setShowSubText(true);
        SpannableString text = new SpannableString("|");
        tagSpan.setTextSizeUnit(12, TypedValue.COMPLEX_UNIT_SP);
        text.setSpan(tagSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Checks the local variables against storage. It builds a key-to-Variate map from the fetched
     * list (a duplicate key keeps the last entry), then clears each local value in order until the
     * first local key with no stored match.
     */
    public void syncVariates() {
        if ( getVariates() == null) {
            withVariates(ListUtils.emptyList());
        }
        List<Variate> variates = fetchVariates();
        if (variates == null) {
            variates = ListUtils.emptyList();
        }
        Map<String, Variate> variateMap = MapUtils.newMap();
        for (Variate e : variates) {
            variateMap.put(e.getKey(), e);
        }
        boolean mismatch = false;
        // The loop stops at the first missing key, so entries after it keep their values. For
        // example, with local keys A, B, C and only A stored, A and B are cleared and C is not.
        for (BaseVariate e : getVariates()) {
            e.setValue(null);
            if (!variateMap.containsKey(e.getKeyString())) {
                mismatch = true;
                break;
            }
        }
        // Only type 7 shortcuts are written back. The stored variate_list is replaced by the JSON
        // of the whole local list.
        if (mismatch && getType() == 7) {
            // excludeFieldsWithoutExposeAnnotation limits the JSON to fields marked @Expose. Each
            // entry first has its key rewritten to its buildId form by applyVariateValue.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String valueText = gson.toJson((Object) getVariates().stream().map(
                    e -> applyVariateValue(e)
            ).collect(Collectors.toList()));
            CustomShortcut model = new CustomShortcut();
            model.id = Long.parseLong(getShortcutId());
            model.variate_list = valueText;
            shortcutDao.saveShortcutRecord(model);
        }
    }

    /**
     * Returns an empty list when no record is set. The similarity field has kind 13, so createView
     * turns it into the progress view that reads and writes the picture or color similarity.
     */
    public List<FormField<String>> buildPicProperties() {
        List<FormField<String>> ret = ListUtils.emptyList();
        getNodeByIndex(graphIndex);
        ShortcutPageRecord pageRecord = getPageRecord();
        if (pageRecord != null) {
            String area = ElementSelectorUtils.formatAreaPercent(pageRecord);
            ret.add(new FormField<String>()
                    .setName("similitude")
                    .setLabel("匹配相似度")
                    .setKind(13)
                    .setMaxWidth(72)
                    .setClickable(true)
                    .setCaption("匹配相似度：可选范围50~100%。100%为像素级完全匹配，推荐使用90%。"));
            ret.add(new FormField<String>()
                    .setName("put_area")
                    .setUnit("put_area")
                    .setLabel("限制区域")
                    .setKind(1)
                    .setMaxWidth(80)
                    .setWidth(100)
                    .setValue(TextUtils.isEmpty(area) ? "点击设置" : area)
                    .setEditable(true)
                    .setMaxLength(2)
                    .setClickable(true)
                    .setCaption("限制区域：匹配操作只在限制区域内进行，区域越小，匹配速度越快"));
            // The click-offset field is only offered for plain picture-click steps. For those
            // steps it shows the stored picPointText, or the placeholder when that is empty.
            if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_PICTURE) {
                ret.add(new FormField<String>()
                        .setName("set_shifting")
                        .setUnit("set_shifting")
                        .setLabel("点击位置偏移")
                        .setKind(1)
                        .setMaxWidth(100)
                        .setWidth(90)
                        .setValue(!TextUtils.isEmpty(getPageRecord().getStringParams("picPointText")) ? getPageRecord().getStringParams("picPointText") : "点击设置")
                        .setEditable(true)
                        .setClickable(true)
                        .setCaption("点击位置偏移：以匹配图片中心位置进行偏移点击，偏移可以为负值"));
            }
        }

        return ret;
    }

    /**
     * Runs four checks in order and stops at the first failure, showing a toast and returning
     * false. A null map counts as valid. The match_* filters come from the registered items, not
     * from the map argument. isShowKeyboard serves as each filter's checked flag throughout this
     * class.
     */
    @Override
    public boolean validateMap(Map<String, FormField<String>> map) {
        if (map == null) {
            return true;
        }
        Map<String, FormField<String>> filterMap = new ArrayMap<>();
        ListUtils.asList("match_text", "match_res_id",
                "match_class_name", "match_content_description").forEach(e -> putIfPresent(filterMap, e));
        // When any match field exists, at least one must be checked. For example, all four
        // unchecked fails here before any emptiness test.
        if (filterMap.size() > 0) {
            // 至少有一个被选中
            boolean valid = false;
            for (FormField<String> field : filterMap.values()) {
                if (field.isShowKeyboard()) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                ToastUtils.showText(getContext(), "请至少勾选一个匹配条件");
                return false;
            }
            // 校验是否依然有效
            FormField<String> matchText = getItem("match_text");
            // A match_text value that still carries a tag span must resolve through
            // findVariateByKey. A span with no record, or a variable that has since been deleted,
            // fails validation.
            if (matchText != null) {
                Object value = matchText.getValue();
                if (value instanceof Spannable) {
                    Spannable spannable = (Spannable) value;
                    StatusTagSpan[] spans = spannable.getSpans(0, spannable.length(), StatusTagSpan.class);
                    if (spans != null && spans.length > 0) {
                        BaseVariate found = spans[0].getRecord() == null ? null : findVariateByKey(spans[0].getRecord().getKeyString(), true);
                        if (found == null) {
                            ToastUtils.showText(getContext(), "匹配文字变量已失效，请重新选择");
                            return false;
                        }
                    }
                }
            }
        }
        // 只需要校验选中的
        for (FormField<String> filter : filterMap.values()) {
            // Only checked filters must be non-empty, so an unchecked empty filter passes.
            if (TextUtils.isEmpty(filter.getValueAsString()) && filter.isShowKeyboard()) {
                ToastUtils.showText(getContext(), filter.getLabel() + "不能为空");
                return false;
            }
        }
        // Both timing keys are checked with isTimeRangeValid, which accepts the same single-value
        // or range text that getTimeRange parses in applyFormValues. Every other key goes to the
        // inherited isFieldValid.
        for (String key : map.keySet()) {
            FormField<String> field = map.get(key);
            if (field == null) {
                continue;
            }
            if ("beforeWaitTime".equals(key)) {
                if (!ShortcutPageRecord.isTimeRangeValid(field.getValueAsString())) {
                    ToastUtils.showText(getContext(), "前序时延格式错误");
                    return false;
                }
                continue;
            }
            // 校验长按时长
            if ("clickPressTime".equals(key)) {
                if (!ShortcutPageRecord.isTimeRangeValid(field.getValueAsString())) {
                    ToastUtils.showText(getContext(), "按下时长格式错误");
                    return false;
                }
                continue;
            }
            if (!isFieldValid(key, field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skips names never registered through createView, so filterMap holds only fields this form
     * actually built.
     */
    private void putIfPresent(Map<String, FormField<String>> dest, String key) {
        FormField<String> item = getItem(key);
        if (item != null) {
            dest.put(key, item);
        }
    }

    /**
     * Writes every registered field back. Node-level settings (wait time, fail action, extra step)
     * apply only when the graph node exists. Retry and click settings go to the record. Fields
     * that reach applySelectorValue and match none of its keys are ignored there.
     */
    public void applyFormValues() {
        GNode node = getNodeByIndex(graphIndex);
        Map<String, FormField<String>> map = getItemMap();
        for (String key : map.keySet()) {
            FormField<String> field = map.get(key);
            if (field == null) {
                continue;
            }
            if ("beforeWaitTime".equals(key)) {
                if (node != null) {
                    // A one-value result sets only the minimum, and a two-value result also sets
                    // the maximum. For example, {500, 800} gives setBeforeWaitTime(500) and
                    // setBeforeWaitTimeMax(800).
                    long[] timeRange = ShortcutPageRecord.getTimeRange(field.getValueAsString());
                    if (timeRange.length > 0) {
                        node.setBeforeWaitTime(timeRange[0]);
                        if (timeRange.length > 1) {
                            node.setBeforeWaitTimeMax(timeRange[1]);
                        }
                    }
                }
            } else if ("failExecute".equals(key)) {
                int value = field.getValueAsInt();
                if (node != null) {
                    // Any value other than the "next" constant, including an unparsed one, maps to
                    // stopping the flow.
                    if (value == ShortcutPageRecord.EXECUTE_FAIL_ACTION_NEXT) {
                        node.setFail(GNode.INDEX_NEXT);
                    } else {
                        node.setFail(GNode.INDEX_STOP);
                    }
                }
            } else if ("extraStep".equals(key)) {
                String[] value = field.getValueAsArray();
                if (node != null) {
                    node.setExtraStep(value != null && value.length > 0);
                }
            } else if ("retryCount".equals(key)) {
                pageRecord.setRetryCount(field.getValueAsInt());
            } else if ("retryInterval".equals(key)) {
                pageRecord.setRetryInterval(field.getValueAsLong());
            }
            // The click keys continue early so they never reach applySelectorValue. The keys above
            // have no continue and fall through to it without effect.
            if ("clickPressTime".equals(key)) {
                getPageRecord().setClickPressTime(field.getValueAsString());
                continue;
            } else if ("clickCount".equals(key)) {
                getPageRecord().setClickCount(field.getValueAsInt());
                continue;
            } else if ("clickInterval".equals(key)) {
                getPageRecord().setClickInterval(field.getValueAsLong());
                continue;
            }
            applySelectorValue(key, field);
        }
        // Runs after every selector field has been written, so it sees the complete set of edits.
        getPageRecord().restoreSelectorConf();
    }

    /**
     * Selector keys are written into the record's last AbsoluteNodeSelector and are silently
     * dropped when there is none. A control name is stored on the record itself.
     */
    public void applySelectorValue(String key, FormField<String> field) {
        if (Arrays.asList(
                "match_text",
                "full_match",
                "match_content_description",
                "full_match_content_description",
                "match_res_id",
                "match_class_name"
        ).contains(key)) {
            AbsoluteNodeSelector selector = getPageRecord().getLastAbsoluteNodeSelector();
            if (selector == null) {
                return;
            }
            // match_text holds either literal text or a variable tag, and the two are stored as
            // mutually exclusive flags. The checked state goes to whichever one is active and the
            // other is switched off.
            if ("match_text".equals(key)) {
                Object value = field.getValue();
                if (value instanceof Spannable) {
                    Spannable spannable = (Spannable) value;
                    StatusTagSpan[] spans = spannable.getSpans(0, spannable.length(), StatusTagSpan.class);
                    if (spans == null || spans.length == 0) {
                        selector.matchText = spannable.toString();
                        selector.textMatters = field.isShowKeyboard();
                        selector.textVariateMatters = false;
                    } else {
                        selector.matchTextVariateKey = spans[0].getRecord().getKeyString();
                        selector.textVariateMatters = field.isShowKeyboard();
                        selector.textMatters = false;
                        selector.matchText = "";
                    }
                } else {
                    selector.matchText = field.getValueAsString();
                    selector.textMatters = field.isShowKeyboard();
                    selector.textVariateMatters = false;
                }
            } else if ("full_match".equals(key)) {
                String[] fullValue = field.getValueAsArray();
                // The checkbox field stores selected option ids as an array. It counts as checked
                // only when that array contains "full_match".
                selector.shouldTextFullMatch = fullValue != null && ListUtils.asList(fullValue).contains("full_match");
            } else if ("match_content_description".equals(key)) {
                selector.matchContentDescText = field.getValueAsString();
                selector.contentDescMatters = field.isShowKeyboard();
            } else if ("full_match_content_description".equals(key)) {
                String[] fullValue = field.getValueAsArray();
                selector.shouldContentDescFullMatch = fullValue != null && ListUtils.asList(fullValue).contains("full_match");
            } else if ("match_res_id".equals(key)) {
                selector.matchResourceIdText = field.getValueAsString();
                selector.resourceIdMatters = field.isShowKeyboard();
            } else if ("match_class_name".equals(key)) {
                selector.matchClassNameText = field.getValueAsString();
                selector.classNameMatters = field.isShowKeyboard();
            }
        } else if ("click_control_name".equals(key)) {
            getPageRecord().setClickControlName(field.getValueAsString());
        }
    }

    /**
     * Both row and icon clicks in RoundConditionAdapter arrive here with the row position and are
     * passed on to the callback unchanged.
     */
    @Override
    public void onViewClicked(View sourceView, int index) {
        if (getCallback() != null) {
            getCallback().onViewClicked(sourceView, index);
        }
    }

    /**
     * Stores the new checked state on the field before any rebinding, so bindView and super see
     * it.
     */
    @Override
    public void onFieldStateChanged(FormField<String> field, boolean active) {
        field.setShowKeyboard(active);
        View sourceView = field.getView();
        // A field without a view makes the callback dismiss the form, and the method returns
        // before the super notification runs.
        if (sourceView == null) {
            if (getCallback() != null) {
                getCallback().onDismissed();
            }
            return;
        }
        // Each full-match checkbox follows its match field: when matching is switched off, the
        // full-match option is switched off with it and redrawn.
        if ("match_text".equals(field.getName())) {
            FormField<String> reverse = getItem("full_match");
            if (reverse != null) {
                reverse.setShowKeyboard(active);
                View view = reverse.getView();
                if (view != null) {
                    bindView(reverse, view);
                }
            }
        } else if ("match_content_description".equals(field.getName())) {
            FormField<String> reverse = getItem("full_match_content_description");
            if (reverse != null) {
                reverse.setShowKeyboard(active);
                View view = reverse.getView();
                if (view != null) {
                    bindView(reverse, view);
                }
            }
        }
        bindView(field, sourceView);
        super.onFieldStateChanged(field, active);
    }

    /**
     * Keeps the record current while typing, so the values are in place even before
     * applyFormValues.
     */
    @Override
    public void onEditTextChanged(EditText editText, FormField<String> field) {
        if (field == null) {
            return;
        }
        String name = field.getName();
        if ("retryCount".equals(name)) {
            pageRecord.setRetryCount(field.getValueAsInt());
        } else if ("retryInterval".equals(name)) {
            pageRecord.setRetryInterval(field.getValueAsLong());
        }
        if ("clickPressTime".equals(name)) {
            getPageRecord().setClickPressTime(field.getValueAsString());
        } else if ("clickCount".equals(name)) {
            getPageRecord().setClickCount(field.getValueAsInt());
        } else if ("clickInterval".equals(name)) {
            getPageRecord().setClickInterval(field.getValueAsLong());
        } else if ("match_text".equals(name)) {
            // Once the user edits match_text, every variable tag is removed together with its "|"
            // character, so the field falls back to literal text. The character is replaced before
            // its span is removed.
            Editable editable = editText.getText();
            if (editable instanceof SpannableStringBuilder) {
                SpannableStringBuilder builder = (SpannableStringBuilder) editable;
                StatusTagSpan[] spans = builder.getSpans(0, builder.length(), StatusTagSpan.class);
                if (spans != null && spans.length > 0) {
                    for (StatusTagSpan span : spans) {
                        int start = builder.getSpanStart(span);
                        int end = builder.getSpanEnd(span);
                        builder.replace(start, end, "");
                        builder.removeSpan(span);
                    }
                }
            }
        }
        super.onEditTextChanged(editText, field);
    }

    /**
     * "match_variate_text" is the unit of the match_text field, so its variable button opens the
     * picker for text variables (type 15, scope 0), preselecting the variable already tagged in
     * match_text.
     */
    @Override
    public void onViewLabelChanged(View view, String name) {
        if ("match_variate_text".equals(name)) {
            BaseVariate variate = getVariateFromSpan("match_text");
            openVariatePickerFor(name, 15, 0, variate);
        } else {
            super.onViewLabelChanged(view, name);
        }
    }

    public void onVariateSelectedHook(String key, BaseVariate variate) {}

    /**
     * Variate Handling
     * **/

    public BaseVariate getVariateFromSpan(String name) {
        // Returns the record of the first tag span in the named field's value. It returns null for
        // an empty name, a non-spannable value or a value with no tags. The named field must be
        // registered, because its item is used without a null check.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        FormField<String> item = getItem(name);
        Object value = item.getValue();
        if (value instanceof Spannable) {
            Spannable spannable = (Spannable) value;
            StatusTagSpan[] spans = spannable.getSpans(0, spannable.length(),
                    StatusTagSpan.class);
            if (spans != null && spans.length > 0) {
                return spans[0].getRecord();
            }
        }
        return null;
    }

    /**
     * Replaces the edit text's current selection with a tag for the variate, sized to the edit
     * text's font. With clearAll the existing text is emptied first. The item's view must be
     * built, and nothing happens when the item or its edit_text is missing.
     */
    public void insertVariateSpan(String itemName, BaseVariate variate, boolean clearAll) {
        FormField<String> item = getItem(itemName);
        if (item == null) {
            return;
        }
        StatusTagSpan tagSpan = new StatusTagSpan(getContext(), variate);
        tagSpan.setBgColor(Color.parseColor("#1AFFFFFF"));
        EditText editText = (EditText) item.getView().findViewById(R.id.edit_text);
        if (editText == null) {
            return;
        }
        tagSpan.setTextSize(editText.getTextSize());
        Editable editable = editText.getText();
        if (clearAll) {
            editable.clear();
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (editable instanceof SpannableStringBuilder) {
            SpannableStringBuilder builder = (SpannableStringBuilder) editable;
            SpannableString text = new SpannableString("|");
            text.setSpan(tagSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.replace(start, end, text);
        }
        // The live Editable itself becomes the value, so later edits in the view show up in
        // getValue without another set.
        item.setValue(editable);
    }

    /**
     * Opens the variable manager in select mode, filtered by variable type and scope, with three
     * groups expanded. The result is delivered to the listener below.
     */
    public void openVariatePickerFor(String field, int variateType, int scope, BaseVariate variate) {
        FormField<String> item = getItem(field);
        Intent intent = new Intent(getContext(), VariateManageOverlay.class);
        intent.putExtra("scope", scope);
        intent.putExtra("service_type", 7);
        intent.putExtra("service_id", shortcutId + "");
        intent.putExtra("select_mode", 1);
        intent.putExtra("default_expand_group", new String[] {"process", "global", "system"});
        intent.putExtra("select_variate_type", variateType);
        // An explicit variate wins. Otherwise the picker preselects whatever variable id the
        // field's current value parses to, if any.
        if (variate != null) {
            intent.putExtra("selected_variate", variate.toVariate());
        } else {
            BaseVariate selected = null;
            if (item != null) {
                selected = BaseVariate.parse(item.getValueAsString());
            }
            if (selected != null) {
                intent.putExtra("selected_variate", selected.toVariate());
            }
        }
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(OverlayResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        // The extras hold a custom Parcelable, so the class loader must be set
                        // before getParcelableExtra can rebuild the Variate.
                        result.getData().setExtrasClassLoader(Variate.class.getClassLoader());
                        Variate data = (Variate) result.getData().getParcelableExtra("variate");
                        if (data != null) {
                            BaseVariate value = BaseVariate.createFromVariate(getTypeOf(CustomShortcutStepFormAdapter.this), shortcutId + "", data);
                            // A real field stores the variable id as its value and a tag as its
                            // text. For example, when the unit name "match_variate_text" is
                            // passed, no field has that name, so the branch below puts the tag
                            // into match_text instead.
                            if (item != null) {
                                item.setValue(value.buildId());
                                item.setText(getSpannableVariate(CustomShortcutStepFormAdapter.this, value));
                                bindView(item, item.getView());
                            } else if ("match_variate_text".equals(field)) {
                                // 需要特殊处理
                                FormField<String> formField = getItem("match_text");
                                if (formField != null) {
                                    formField.setValue(getSpannableVariate(CustomShortcutStepFormAdapter.this, value));
                                    bindView(formField, formField.getView());
                                }
                            }
                            // Reloads the shared list from storage before the hook runs, so the
                            // hook sees the variables as stored.
                            refreshVariates();
                            onVariateSelectedHook(field, value);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        };
        // While the assistant service is running, the intent goes through the application
        // instance. Otherwise the component manager starts it and routes the result back to the
        // same listener.
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, listener);
        } else {
            ComponentManager.startForResult(getContext(), intent, listener);
        }
    }

    /**
     * Lists the sub-records of a repeat-condition step, one row each, showing the join operator
     * and the condition's description.
     */
    public class RoundConditionAdapter extends QuickAdapter<ShortcutPageRecord> {

        public RoundConditionAdapter(List<ShortcutPageRecord> data) {
            super(data);
        }

        @Override
        public void convert(VH holder, ShortcutPageRecord data, int position) {
            TextView operator = (TextView) holder.findView(R.id.operator_text);
            TextView condition = (TextView) holder.findView(R.id.condition_text);
            ImageView icon = (ImageView) holder.findView(R.id.action_icon);

            CharSequence text;
            // Compare-variable conditions append a tag for their variable. The tag is left off
            // when the key is empty or no longer resolves.
            if (data.getConditionType() == ShortcutPageRecord.ROUND_CONDITION_COMPARE_VARIATE) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                text = builder;
                builder.append(ShortcutPageRecord.roundConditionToString(data.getConditionType()));
                if (!TextUtils.isEmpty(data.getUseVariateKey())) {
                    BaseVariate variate = findVariateByKey(data.getUseVariateKey(), true);
                    if (variate != null) {
                        builder.append(" ");
                        StatusTagSpan tagSpan = new StatusTagSpan(getContext(), variate);
                        tagSpan.setBgColor(Color.parseColor("#1AFFFFFF"));
                        tagSpan.setTextSizeUnit(12, TypedValue.COMPLEX_UNIT_SP);
                        SpannableString tagText = new SpannableString("|");
                        tagText.setSpan(tagSpan, 0, tagText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(tagText);
                    }
                }
            } else {
                text = ShortcutPageRecord.roundConditionToString(data.getConditionType());
            }
            condition.setText(text);

            // The operator shows "and" or "or" from the parent record's isRoundAnd. It is hidden
            // on the first row, which has no predecessor to join.
            operator.setText(getPageRecord().isRoundAnd() ? "和" : "或");
            if (position == 0) {
                operator.setVisibility(View.GONE);
            }
            icon.setOnClickListener(view -> onCellClick(position, view));
            holder.itemView.setOnClickListener(view -> onRowClick(position, view));
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.round_condition_item;
        }

        private void onCellClick(int index, View view) {
            onViewClicked(view, index);
        }

        private void onRowClick(int index, View view) {
            onViewClicked(view, index);
        }
    }

    /**
     * Called from onExtraClick when the image of a read-only picture field is tapped. The default
     * does nothing.
     */
    public void onFieldClickHook(View view, FormField<String> field) {}

    /**
     * Returns an empty list without a record. The count label switches to rounds for area-order
     * steps, while the field name stays clickCount, so the write-back is the same.
     */
    public List<FormField<String>> buildClickItems() {
        List<FormField<String>> ret = ListUtils.emptyList();
        ShortcutPageRecord pageRecord = getPageRecord();
        if (pageRecord != null) {
            ret.add(new FormField<String>()
                    .setName("clickPressTime")
                    .setLabel("按下时长")
                    .setKind(1)
                    .setMaxWidth(86)
                    .setWidth(80)
                    .setValue(getPageRecord().getClickPressTimeString())
                    .setPrefix("毫秒")
                    .setAutoFocus(true)
                    .setClickable(true)
                    .setCaption("按下时长：点击按压屏幕的时间。普通点击 默认80毫秒；一般情况下大于500毫秒为长按，长按 推荐设置1000毫秒。80-120表示在80-120内随机。"));
            ret.add(new FormField<String>()
                    .setName("clickCount")
                    .setLabel(getPageRecord().getAction() == ShortcutPageRecord.ACTION_AREA_ORDER ? "点击轮数" : "点击次数")
                    .setKind(1)
                    .setMaxWidth(86)
                    .setWidth(80)
                    .setValue(getPageRecord().getClickCount())
                    .setClickable(true)
                    .setCaption("点击次数：1为1次点击，2为双击。"));
            ret.add(new FormField<String>()
                    .setName("clickInterval")
                    .setLabel("点击时间间隔")
                    .setKind(1)
                    .setMaxWidth(86)
                    .setWidth(80)
                    .setValue(getPageRecord().getClickInterval())
                    .setPrefix("毫秒")
                    .setAutoFocus(true));
        }
        return ret;
    }

    /**
     * Builds the control-name field, the expand toggle and six selector-detail fields, pre-filled
     * from the record's last node selector. It needs a record to be set.
     */
    public List<FormField<String>> buildControlItems() {
        List<FormField<String>> ret = ListUtils.emptyList();
        ret.add(new FormField<String>()
                .setLabel("控件名称")
                .setName("click_control_name")
                .setKind(1)
                .setMaxWidth(64)
                .setWidth(100)
                .setWrapContent(false)
                .setValue(getPageRecord().getClickControlName())
                .setUnit("choose_node")
                .setSuffix("选择")
                .setExpandable(true)
                .setWrapContent(false));
        ret.add(new FormField<String>()
                .setKind(6)
                .setName("expand_selector_info")
                .setVisible(true)
                .setSubtitle("更多控件信息")
                .setTooltip("更多控件信息")
                .setValue(expanded));
        // With no selector, every detail field starts empty and unchecked.
        AbsoluteNodeSelector selector = getPageRecord().getLastAbsoluteNodeSelector();
        boolean textMatters = false;
        CharSequence text = "";
        boolean textFullMatch = false;
        boolean contentDescMatters = false;
        CharSequence contentDescription = "";
        boolean contentDescFullMatch = false;
        CharSequence resourceId = "";
        boolean resourceIdMatters = false;
        CharSequence className = "";
        boolean classNameMatters = false;
        // Literal text takes precedence over a text variable. In the variable case,
        // findVariateByKey runs without caching and the tag is built even if the variable no
        // longer resolves. Resource id and class name text are copied whatever their checked flags
        // are.
        if (selector != null) {
            if (selector.textMatters) {
                text = selector.matchText;
                textMatters = true;
                textFullMatch = selector.shouldTextFullMatch;
            } else if (selector.textVariateMatters) {
                BaseVariate e = findVariateByKey(selector.matchTextVariateKey, false);
                StatusTagSpan tagSpan = new StatusTagSpan(getContext(), e);
                tagSpan.setTextSizeUnit(12, TypedValue.COMPLEX_UNIT_SP);
                SpannableString tagText = new SpannableString("|");
                tagText.setSpan(tagSpan, 0, tagText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = tagText;
                textMatters = true;
                textFullMatch = selector.shouldTextFullMatch;
            }
            if (selector.contentDescMatters) {
                contentDescription = selector.matchContentDescText;
                contentDescMatters = true;
                contentDescFullMatch = selector.shouldContentDescFullMatch;
            }
            if (selector.matchResourceIdText != null) {
                resourceId = selector.matchResourceIdText;
            }
            resourceIdMatters = selector.resourceIdMatters;
            if (selector.matchClassNameText != null) {
                className = selector.matchClassNameText;
            }
            classNameMatters = selector.classNameMatters;
        }
        // Every detail field carries "expand_selector_info" as its image URL. onViewValueChanged
        // finds them through that tag to toggle them together.
        int visibility = expanded ? View.VISIBLE : View.GONE;
        ret.addAll(ListUtils.asList(new FormField<String>()
                .setKind(1)
                .setImageUrl("expand_selector_info")
                .setVisibility(visibility)
                .setName("match_text")
                .setMaxWidth(86)
                .setWidth(100)
                .setLabel("匹配文字")
                .setValue(text)
                .setText(text)
                .setRequired(true)
                .setShowKeyboard(textMatters)
                .setUnit("match_variate_text")
                .setSuffix("变量")
                .setExpandable(true), new FormField<String>()
                .setKind(7)
                .setImageUrl("expand_selector_info")
                .setVisibility(visibility)
                .setName("full_match")
                .setMaxWidth(10)
                .setShowKeyboard(textMatters)
                .setValueFromArray(textFullMatch ?new String[]{"full_match"} : null)
                .setExtras(ListUtils.asList(new Pair<>("full_match", "文字完全匹配"))), new FormField<String>()
                .setKind(1)
                .setImageUrl("expand_selector_info")
                .setVisibility(visibility)
                .setName("match_content_description")
                .setMaxWidth(86)
                .setWidth(100)
                .setLabel("匹配描述")
                .setValue(contentDescription)
                .setText(contentDescription)
                .setRequired(true)
                .setShowKeyboard(contentDescMatters), new FormField<String>()
                .setKind(7)
                .setImageUrl("expand_selector_info")
                .setVisibility(visibility)
                .setName("full_match_content_description")
                .setMaxWidth(10)
                .setShowKeyboard(contentDescMatters)
                .setValueFromArray(contentDescFullMatch ? new String[]{"full_match"} : null)
                .setExtras(ListUtils.asList(new Pair<>("full_match", "描述完全匹配"))), new FormField<String>()
                .setKind(1)
                .setImageUrl("expand_selector_info")
                .setVisibility(visibility)
                .setName("match_res_id")
                .setMaxWidth(86)
                .setWidth(140)
                .setLabel("匹配ID")
                .setShowKeyboard(resourceIdMatters)
                .setValue(resourceId)
                .setRequired(true), new FormField<String>()
                .setKind(1)
                .setImageUrl("expand_selector_info")
                .setVisibility(visibility)
                .setName("match_class_name")
                .setMaxWidth(86)
                .setWidth(140)
                .setLabel("匹配类名")
                .setShowKeyboard(classNameMatters)
                .setValue(className)
                .setRequired(true)));
        return ret;
    }

    /**
     * Offered only when both the record and the node exist. The fail-action options are built from
     * the two constants through toFailActionPair.
     */
    public List<FormField<String>> buildFailExecuteItems() {
        List<FormField<String>> ret = ListUtils.emptyList();
        GNode node = getNodeByIndex(graphIndex);
        ShortcutPageRecord pageRecord = getPageRecord();
        if (pageRecord != null && node != null) {
            ret.add(getBeforeWaitTimeItem());
            ret.add(new FormField<String>()
                    .setName("failExecute")
                    .setLabel("执行失败后")
                    .setKind(4)
                    .setMaxWidth(72)
                    .setValue(getPageRecord().getExecuteFailAction(getNodeByIndex(graphIndex)))
                    .setExtras(ListUtils.asList(new Integer[]{ShortcutPageRecord.EXECUTE_FAIL_ACTION_NEXT, ShortcutPageRecord.EXECUTE_FAIL_ACTION_STOP})
                            .stream().map(e -> toFailActionPair(e)).collect(Collectors.toList())));
        }
        return ret;
    }

    /**
     * The option id is the constant's decimal string, which applyFormValues reads back with
     * getValueAsInt.
     */
    public static Pair<String, String> toFailActionPair(Integer e) {
        return new Pair<>("" + e, ShortcutPageRecord.failActionToString(e));
    }

    /**
     * Returns null whenever the node is missing, even after a field was cached, because that check
     * comes first.
     */
    public FormField<String> getBeforeWaitTimeItem() {
        GNode node = getNodeByIndex(graphIndex);
        if (node == null) {
            return null;
        }
        if (beforeWaitTimeItem != null) {
            return beforeWaitTimeItem;
        }
        // The text is "min" or "min-max"; the maximum is shown only when it is positive and above
        // the minimum. For example, 300 and 1000 give "300-1000", while 300 and 200 give "300".
        String beforeWaitTime = "" + node.getBeforeWaitTime();
        if (node.getBeforeWaitTimeMax() > 0 && node.getBeforeWaitTimeMax() > node.getBeforeWaitTime()) {
            beforeWaitTime += "-" + node.getBeforeWaitTimeMax();
        }
        beforeWaitTimeItem = new FormField<String>()
                .setName("beforeWaitTime")
                .setLabel("前序时延")
                .setKind(1)
                .setMaxWidth(72)
                .setWidth(80)
                .setValue(beforeWaitTime)
                .setPrefix("毫秒")
                .setAutoFocus(true)
                .setClickable(true)
                .setCaption("前序时延：在执行该步骤之前的等待时间，需通过网络环境、手机性能综合判断。");
        return beforeWaitTimeItem;
    }

    /**
     * Returns an empty list unless both the record and the node exist. Edits to these two fields
     * reach the record live through onEditTextChanged.
     */
    public List<FormField<String>> buildRetryItems() {
        List<FormField<String>> ret = ListUtils.emptyList();
        GNode node = getNodeByIndex(graphIndex);
        ShortcutPageRecord pageRecord = getPageRecord();
        if (pageRecord != null && node != null) {
            ret.add(new FormField<String>()
                    .setName("retryCount")
                    .setLabel("失败重试次数")
                    .setKind(1)
                    .setMaxWidth(86)
                    .setWidth(80)
                    .setValue(getPageRecord().getRetryCount()));
            ret.add(new FormField<String>()
                    .setName("retryInterval")
                    .setLabel("重试时间间隔")
                    .setKind(1)
                    .setMaxWidth(86)
                    .setWidth(80)
                    .setValue(getPageRecord().getRetryInterval())
                    .setPrefix("毫秒")
                    .setAutoFocus(true));
        }
        return ret;
    }

    /**
     * The checkbox starts checked when the node is already an extra step. applyFormValues treats
     * any non-empty selection as checked.
     */
    public FormField<String> createExtraStepItem() {
        GNode node = getNodeByIndex(graphIndex);
        if (node != null) {
            return new FormField<String>()
                    .setKind(7)
                    .setName("extraStep")
                    .setVisible(true)
                    .setValueFromArray(node.isExtraStep() ? new String[] {"extra_step"} : null)
                    .setExtras(ListUtils.asList(new Pair<>("extra_step", "额外步骤")));
        }
        return null;
    }

    public void refreshAdapter() {
        if (conditionAdapter != null) {
            conditionAdapter.notifyDataSetChanged();
        }
    }

    public List<View> getPrimaryViews() {
        if (pageRecord == null) {
            return null;
        }
        return createPrimaryViews(pageRecord);
    }

    public List<View> getSecondaryViews() {
        if (pageRecord == null) {
            return null;
        }
        return createSecondaryViews(pageRecord);
    }

    /**
     * Each field goes through createView, so every named field is registered as a side effect. A
     * null list gives an empty list.
     */
    public List<View> createViews(List<FormField<String>> fields) {
        if (fields != null) {
            return fields.stream().map(this::createView).collect(Collectors.toList());
        }
        return ListUtils.emptyList();
    }

    /**
     * Turns stored expressions into display text. Type 2 entries are variable keys and become
     * tags, while all others are appended as literal text. Keys are looked up only in the shared
     * list, not in global or default stores. For example, (1,"a"), (2,K), (1,"b") gives "a|b" with
     * the tag on "|".
     */
    public CharSequence expressionsToText(List<ExpressionInfo> expressions) {
        if (expressions == null) {
            expressions = ListUtils.emptyList();
        }
        SpannableStringBuilder text = new SpannableStringBuilder();
        Map<String, BaseVariate> map = new ArrayMap<>();
        for (BaseVariate e : getVariates()) {
            map.put(e.getKeyString(), e);
        }
        for (int i = 0;i < expressions.size();i++) {
            ExpressionInfo e = expressions.get(i);
            // A type 2 entry with an empty key adds nothing. An unknown key still adds a tag, with
            // a null record.
            if (e.getType() == 2) {
                String key = e.getData();
                if (!TextUtils.isEmpty(key)) {
                    BaseVariate variate;
                    if (map.containsKey(key)) {
                        variate = map.get(key);
                    } else {
                        variate = null;
                    }
                    StatusTagSpan tagSpan = new StatusTagSpan(getContext(), variate);
                    tagSpan.setBgColor(Color.parseColor("#1AFFFFFF"));
                    tagSpan.setTextSizeUnit(12, TypedValue.COMPLEX_UNIT_SP);
                    SpannableString tagText = new SpannableString("|");
                    tagText.setSpan(tagSpan, 0, tagText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.append(tagText);
                }
            } else {
                text.append(e.getData());
            }
        }
        return text;
    }

    /**
     * Reverses expressionsToText. Only a SpannableStringBuilder is parsed; any other CharSequence,
     * such as a plain String, gives an empty list.
     */
    public List<ExpressionInfo> textToExpressions(CharSequence expressionText) throws ParseException{
        List<ExpressionInfo> expressions = ListUtils.emptyList();
        if (expressionText == null) {
            return expressions;
        }
        if (expressionText instanceof SpannableStringBuilder) {
            SpannableStringBuilder builder = (SpannableStringBuilder) expressionText;
            String text = expressionText.toString();
            int lastIndex = 0;
            // When no tags are found the loop doesn't run, and the trailing step emits the whole
            // text as one literal entry. Empty text gives an empty list.
            StatusTagSpan[] spans = builder.getSpans(0, builder.length(), StatusTagSpan.class);
            if (spans == null) {
                expressions.add(new ExpressionInfo(1, text));
            } else {
                // Spans are sorted by start offset so that the text between tags is cut in
                // document order.
                List<StatusTagSpan> spanList = ListUtils.asList(spans).stream().sorted(
                        (first, second) -> compareSpanStart(builder, first, second)
                ).collect(Collectors.toList());
                for (int i = 0;i < spanList.size();i++) {
                    StatusTagSpan span = spanList.get(i);
                    int start = builder.getSpanStart(span);
                    int end = builder.getSpanEnd(span);
                    // The text gap before each tag becomes a literal entry. For example, "a|b"
                    // with a tag over offsets 1 to 2 gives (1,"a"), then (2,key), then (1,"b").
                    if (start > lastIndex) {
                        expressions.add(new ExpressionInfo(1, text.substring(lastIndex, start)));
                    }
                    // A tag that no longer resolves aborts the whole conversion, and the
                    // ParseException carries the tag's start offset.
                    BaseVariate variate = span.getRecord() == null ? null : findVariateByKey(span.getRecord().buildId(), true);
                    if (variate == null) {
                        // 无效的变量
                        throw new ParseException("变量已失效", start);
                    }
                    ExpressionInfo tagExpression = new ExpressionInfo(2, variate.getKeyString());
                    expressions.add(tagExpression);
                    lastIndex = end;
                }
                if (lastIndex < text.length()) {
                    expressions.add(new ExpressionInfo(1, text.substring(lastIndex)));
                }
            }
        }
        return expressions;
    }

    /**
     * Orders spans by ascending start offset within the builder.
     */
    public static int compareSpanStart(SpannableStringBuilder builder, StatusTagSpan first, StatusTagSpan second) {
        return builder.getSpanStart(first) - builder.getSpanStart(second);
    }

    /**
     * These click handlers pass the field's unit as the name to onViewLabelChanged, so a field's
     * unit decides which action its link triggers.
     */
    private void onSecondaryClick(FormField<String> field, View view) {
        onViewLabelChanged(view, field.getUnit());
    }

    private void onTertiaryClick(FormField<String> field, View view) {
        onViewLabelChanged(view, field.getUnit());
    }

    private void onQuaternaryClick(FormField<String> field, View view) {
        onViewLabelChanged(view, field.getUnit());
    }

    private void onRoundConditionClick(FormField<String> field, View view) {
        onViewLabelChanged(view, field.getUnit());
    }

    private void onPrimaryClick(FormField<String> field, View view) {
        onViewLabelChanged(view, field.getUnit());
    }

    /**
     * Returns null for a null key, a key BaseVariate.parse rejects, or a key that matches nothing.
     * The shared list is searched first. After that, scope 1 falls back to global variables read
     * fresh from storage, scope 4 falls back to the defaults from variateCache, and other scopes
     * stop there.
     */
    public BaseVariate findVariateByKey(String value, boolean cached) {
        if (value == null) {
            return null;
        }
        BaseVariate record = BaseVariate.parse(value);
        // 格式有问题
        if (record == null) {
            return null;
        }
        BaseVariate found = null;
        if (getVariates() == null) {
            return null;
        }
        for (BaseVariate e : getVariates()) {
            if (e.matchesId(value)) {
                found = e;
                break;
            }
        }
        // Scopes other than 1 and 4 are never looked up outside the shared list.
        if (found == null) {
            // 如果是全局变量，在这里找
            if (record.getScope() == 1) {
                for (BaseVariate e : loadGlobalVariates()) {
                    if (e.matchesId(value)) {
                        found = e;
                        break;
                    }
                }
            } else if (record.getScope() == 4) {
                for (BaseVariate e : getCachedVariates()) {
                    if (e.matchesId(value)) {
                        found = e;
                        break;
                    }
                }
            }
            // With cached set to true, a variable found outside the list is appended, so the next
            // lookup of the same key finds it in the list.
            if (found != null && cached) {
                getVariates().add(found);
            }
        }
        return found;
    }

    /**
     * Rewrites the key to the buildId form so the serialized list carries full ids.
     */
    public static Variate applyVariateValue(BaseVariate e) {
        e.toVariate().setKey(e.buildId());
        return e.toVariate();
    }

    /**
     * Only a FileVariate yields a file: after loadFiles, the first item's value is returned when
     * it is a File. Every other case gives null.
     */
    private File getFileFromResult(VariateResult result) {
        if (result instanceof FileVariate) {
            FileVariate fileVariate = (FileVariate)result;
            fileVariate.loadFiles(getContext());
            VariateItem[] items = fileVariate.getFiles();
            if (items != null && items.length > 0) {
                VariateItem item = items[0];
                Object rawData = item.getValue();
                if (rawData instanceof File) {
                    return (File) rawData;
                }
            }
        }
        return null;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The default returns null.
     */
    public Bitmap buildBitmap(Context context, int width, int height) {
        return null;
    }

    public String getShortcutId() {
        return shortcutId;
    }

    public int getType() {
        return type;
    }

    public ShortcutPageRecord getPageRecord() {
        return pageRecord;
    }

    public List<GNode> getNodes() {
        return nodes;
    }

    public GNode getNodeByIndex(int index) {
        return MixShortcutConfig.getGNodeByGraphIndex(nodes, index);
    }

    public int getGraphIndex() {
        return graphIndex;
    }

    /**
     * Builds a new default list on every call.
     */
    public List<BaseVariate> getCachedVariates() {
        return variateCache.createDefaults();
    }

    /**
     * Reads every global variable from storage on each call. Any failure gives an empty list, so
     * lookups just miss.
     */
    public List<BaseVariate> loadGlobalVariates() {
        try {
            return globalVariateDao.getAllGlobalVariates()
                    .stream().map(store -> toVariateItem(store)).collect(Collectors.toList());
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    /**
     * Global variables are built with type 0 and an empty owner id, so they belong to no shortcut.
     */
    public static BaseVariate toVariateItem(GlobalVariateStore store) {
        return BaseVariate.createFromStore(0, "", store);
    }

    public List<BaseVariate> getVariates() {
        if (variates == null) {
            variates = ListUtils.emptyList();
        }
        return variates;
    }

    public CustomShortcutStepFormAdapter withShortcutId(String shortcutId) {
        this.shortcutId = shortcutId;
        return this;
    }

    /**
     * Sets the three values every builder and write-back method reads. It must run before fields
     * are built.
     */
    public CustomShortcutStepFormAdapter withRecord(ShortcutPageRecord record, List<GNode> nodes, int graphIndex) {
        this.pageRecord = record;
        this.nodes = nodes;
        this.graphIndex = graphIndex;
        return this;
    }

    public CustomShortcutStepFormAdapter withVariates(List<BaseVariate> variates) {
        this.variates = variates;
        return this;
    }

    /**
     * The expand toggle flips the shared flag, marks the toggle view as selected, stores the flag
     * in the toggle field, and shows or hides each tagged detail field and its view.
     */
    @Override
    public void onViewValueChanged(View view, String name) {
        if ("expand_selector_info".equals(name)) {
            expanded = !expanded;
            view.setSelected(expanded);
            FormField<String> formField = getItem("expand_selector_info");
            if (formField != null) {
                formField.setValue(expanded);
            }
            for (FormField<String> infoField : findItems("expand_selector_info")) {
                infoField.setVisibility(expanded ? View.VISIBLE : View.GONE);
                View infoView = infoField.getView();
                if (infoView != null) {
                    infoView.setVisibility(expanded ? View.VISIBLE : View.GONE);
                }
            }
        }
        super.onViewValueChanged(view, name);
    }

    /**
     * A visible item hides the label; otherwise the label shows the item's label. The width is in
     * dp only when maxWidth is positive and the weight is 1, and in raw pixels otherwise. The same
     * width rule appears in the other create*View methods.
     */
    public View createColorView(FormField<String> item) {
        CustomShortcutStepFormColorViewBinding binding = CustomShortcutStepFormColorViewBinding.inflate(LayoutInflater.from(getContext()));
        if (item.isVisible()) {
            binding.hintText.setVisibility(View.GONE);
        } else {
            binding.hintText.setText(item.getLabel());
        }
        if (item.getMaxWidth() > 0) {
            if (item.getWeight() == 1) {
                binding.hintText.setWidth(DeviceUtils.dpToPx(getContext(), item.getMaxWidth()));
            } else {
                binding.hintText.setWidth(item.getMaxWidth());
            }
        } else {
            binding.hintText.setWidth(item.getMaxWidth());
        }
        int color = getPageRecord().getClickColor();
        binding.colorView.setBackgroundColor(color);
        // Only the RGB channels are shown, and alpha is dropped. For example, red 255, green 0 and
        // blue 16 give "#ff0010".
        binding.nameText.setText(String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color)));
        binding.valueText.setOnClickListener(view -> onTertiaryClick(item, view));
        return binding.getRoot();
    }

    public View createPicSelectView(FormField<String> item) {
        CustomShortcutStepFormPicSelectBinding binding = CustomShortcutStepFormPicSelectBinding.inflate(LayoutInflater.from(getContext()));
        if (item.isVisible()) {
            binding.valueText.setVisibility(View.GONE);
        } else {
            binding.valueText.setText(item.getLabel());
        }
        if (item.getMaxWidth() > 0) {
            if (item.getWeight() == 1) {
                binding.valueText.setWidth(DeviceUtils.dpToPx(getContext(), item.getMaxWidth()));
            } else {
                binding.valueText.setWidth(item.getMaxWidth());
            }
        } else {
            binding.valueText.setWidth(item.getMaxWidth());
        }
        File dir = ShortcutManager3.getOwnerDir(getContext(), getType(), getShortcutId());
        // The screenshot for this record lives in the owner directory under a name built from the
        // record id. It loads without cache, so a replaced file shows its new content.
        File f = new File(dir, ShortcutManager3.screenCutFileName(getPageRecord().getId()));
        if (f.exists()) {
            ImageLoader2.getInstance().loadFileWithoutCache(f, binding.imageView);
        }
        binding.titleText.setOnClickListener(view -> onSecondaryClick(item, view));
        return binding.getRoot();
    }

    public View createProgressView(FormField<String> item) {
        CustomShortcutStepFormItemProgressBinding binding = CustomShortcutStepFormItemProgressBinding.inflate(LayoutInflater.from(getContext()));
        if (item.isVisible()) {
            binding.valueText.setVisibility(View.GONE);
        } else {
            binding.valueText.setText(item.getLabel());
        }
        if (item.getMaxWidth() > 0) {
            if (item.getWeight() == 1) {
                binding.valueText.setWidth(DeviceUtils.dpToPx(getContext(), item.getMaxWidth()));
            } else {
                binding.valueText.setWidth(item.getMaxWidth());
            }
        } else {
            binding.valueText.setWidth(item.getMaxWidth());
        }
        int progress;
        // Picture steps and picture conditions use the picture similarity, and color steps and
        // color conditions use the color similarity. Any other step shows 90 percent.
        if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_PICTURE || (getPageRecord().getAction() == ShortcutPageRecord.ACTION_CONDITION && getPageRecord().getConditionType() == ShortcutPageRecord.CONDITION_PICTURE) || (getPageRecord().getAction() == ShortcutPageRecord.ACTION_ROUND_CONDITION && getPageRecord().getConditionType() == ShortcutPageRecord.ROUND_CONDITION_PIC)) {
            progress = getPageRecord().getPicProgress();
        } else if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_COLOR_CLICK || (getPageRecord().getAction() == ShortcutPageRecord.ACTION_CONDITION && getPageRecord().getConditionType() == ShortcutPageRecord.CONDITION_COLOR) || (getPageRecord().getAction() == ShortcutPageRecord.ACTION_ROUND_CONDITION && getPageRecord().getConditionType() == ShortcutPageRecord.ROUND_CONDITION_COLOR)) {
            progress = getPageRecord().getColorProgress();
        } else {
            // 默认值
            progress = 90;
        }
        binding.seekBar.setProgress(progress);
        binding.titleText.setText(progress + "%");
        binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                binding.titleText.setText(progress + "%");
                // The slider writes back using the same action and condition split as above. For
                // any other step the label still updates, but nothing is stored.
                if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_PICTURE) {
                    getPageRecord().setPicProgress(progress);
                } else if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_COLOR_CLICK) {
                    getPageRecord().setColorProgress(progress);
                } else if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_CONDITION) {
                    if (getPageRecord().getConditionType() == ShortcutPageRecord.CONDITION_COLOR) {
                        getPageRecord().setColorProgress(progress);
                    } else if (getPageRecord().getConditionType() == ShortcutPageRecord.CONDITION_PICTURE) {
                        getPageRecord().setPicProgress(progress);
                    }
                } else if (getPageRecord().getAction() == ShortcutPageRecord.ACTION_ROUND_CONDITION) {
                    if (getPageRecord().getConditionType() == ShortcutPageRecord.ROUND_CONDITION_COLOR) {
                        getPageRecord().setColorProgress(progress);
                    } else if (getPageRecord().getConditionType() == ShortcutPageRecord.ROUND_CONDITION_PIC) {
                        getPageRecord().setPicProgress(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return binding.getRoot();
    }

    public View createRoundConditionView(FormField<String> item) {
        CustomShortcutStepFormItemRoundConditionBinding binding = CustomShortcutStepFormItemRoundConditionBinding.inflate(LayoutInflater.from(getContext()));
        if (item.isVisible()) {
            binding.valueText.setVisibility(View.GONE);
        } else {
            binding.valueText.setText(item.getLabel());
        }
        if (item.getMaxWidth() > 0) {
            if (item.getWeight() == 1) {
                binding.valueText.setWidth(DeviceUtils.dpToPx(getContext(), item.getMaxWidth()));
            } else {
                binding.valueText.setWidth(item.getMaxWidth());
            }
        } else {
            binding.valueText.setWidth(item.getMaxWidth());
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        binding.recyclerView.setLayoutManager(layoutManager);
        // The adapter is bound directly to the record's sub-record list, so refreshAdapter
        // reflects changes made to that list.
        conditionAdapter = new RoundConditionAdapter(getPageRecord().getShortcutPageRecordList());
        binding.recyclerView.setAdapter(conditionAdapter);
        if (item.isExpandable()) {
            binding.titleText.setVisibility(View.VISIBLE);
            binding.titleText.setText(item.getSuffix());
            binding.titleText.setOnClickListener(view -> onRoundConditionClick(item, view));
        }
        return binding.getRoot();
    }

    public View createPicConditionView(FormField<String> item) {
        CustomShortcutStepFormPicSelectBinding binding = CustomShortcutStepFormPicSelectBinding.inflate(LayoutInflater.from(getContext()));
        if (item.isVisible()) {
            binding.valueText.setVisibility(View.GONE);
        } else {
            binding.valueText.setText(item.getLabel());
        }
        if (item.getMaxWidth() > 0) {
            if (item.getWeight() == 1) {
                binding.valueText.setWidth(DeviceUtils.dpToPx(getContext(), item.getMaxWidth()));
            } else {
                binding.valueText.setWidth(item.getMaxWidth());
            }
        } else {
            binding.valueText.setWidth(item.getMaxWidth());
        }
        boolean showDefaultImage = true;
        if (item.isExpandable()) {
            binding.titleText.setVisibility(View.VISIBLE);
            binding.titleText.setOnClickListener(view -> onQuaternaryClick(item, view));
        } else {
            binding.titleText.setVisibility(View.GONE);
        }
        // A nullable field shows a subtitle link, routed with the field's hint text instead of its
        // unit. A read-only field makes its image open onFieldClickHook.
        if (item.isNullable()) {
            binding.subtitleText.setVisibility(View.VISIBLE);
            binding.subtitleText.setOnClickListener(view -> onAltClick(item, view));
        } else {
            binding.subtitleText.setVisibility(View.GONE);
        }
        if (item.isReadOnly()) {
            binding.imageView.setOnClickListener(view -> onExtraClick(item, view));
        }
        Object value = item.getValue();
        if (value instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) value;
            if (mediaItem.getType() == 1) {
                ImageLoader2.getInstance().loadFileWithoutCache(mediaItem.getFile(), binding.imageView);
            } else if (mediaItem.getType() == 3) {
                Bitmap bitmap = mediaItem.getBitmap();
                // The bitmap is copied as a mutable ARGB_8888 bitmap, and the loader receives the
                // copy, not the item's own bitmap.
                ImageLoader2.getInstance().loadBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true), binding.imageView);
            } else if (mediaItem.getType() == 4) {
                BaseVariate variate = findVariateByKey(mediaItem.getName(), false);
                if (variate != null) {
                    // A variable-backed picture is resolved asynchronously: the result becomes a
                    // file through getFileFromResult and is shown through showPictureLater.
                    fileLoader.resolveVariate(7, getShortcutId() + "", variate.toVariate()).thenApply(e -> getFileFromResult(e)).thenAccept(e -> showPictureLater(binding, e));
                }
            }
            // Any MediaItem suppresses the placeholder, even when its type loads nothing. The
            // placeholder appears only for read-only fields without a MediaItem.
            showDefaultImage = false;
        }
        if (showDefaultImage && item.isReadOnly()) {
            ImageLoader2.getInstance().loadResource(R.drawable.image_placeholder, binding.imageView);
        }
        return binding.getRoot();
    }

    public View createAppSelectView(FormField<String> item) {
        CustomShortcutStepFormAppSelectBinding binding = CustomShortcutStepFormAppSelectBinding.inflate(LayoutInflater.from(getContext()));
        if (item.isVisible()) {
            binding.summaryText.setVisibility(View.GONE);
        } else {
            binding.summaryText.setText(item.getLabel());
        }
        if (item.getMaxWidth() > 0) {
            if (item.getWeight() == 1) {
                binding.summaryText.setWidth(DeviceUtils.dpToPx(getContext(), item.getMaxWidth()));
            } else {
                binding.summaryText.setWidth(item.getMaxWidth());
            }
        } else {
            binding.summaryText.setWidth(item.getMaxWidth());
        }
        String value = item.getValueAsString();
        try {
            // A package other than the recorded one is labeled from the installed app. When it is
            // not installed, or the value is null, the exception is swallowed and the title stays
            // blank.
            if (value == null || !value.equals(getPageRecord().getPackageName())) {
                PackageManager pm = getContext().getPackageManager();
                ApplicationInfo availableApp = pm.getPackageInfo(value, 0).applicationInfo;
                CharSequence text = availableApp.loadLabel(pm);
                binding.titleText.setText(text);
                ImageLoader.loadAppIcon(pm, value, binding.appIcon);
            } else {
                // The recorded app prefers the icon saved with the shortcut and falls back to the
                // installed icon. Its title is always the recorded application name.
                File ownerDir = ShortcutManager3.getOwnerDir(getContext(), getType(), getShortcutId());
                File f = new File(ownerDir, ShortcutManager3.appIconFileName(value));
                if (f.exists()) {
                    ImageLoader2.getInstance().loadFile(f, binding.appIcon);
                } else {
                    ImageLoader.loadAppIcon(getContext().getPackageManager(), value, binding.appIcon);
                }
                binding.titleText.setText(getPageRecord().getApplicationName());
            }
        } catch (Exception e) {
        }

        if (item.isExpandable()) {
            binding.descriptionText.setVisibility(View.VISIBLE);
            binding.descriptionText.setOnClickListener(view -> onPrimaryClick(item, view));
        }
        return binding.getRoot();
    }

    /**
     * The future's callback may run off the main thread, so the load is posted to the image view's
     * UI thread.
     */
    public static void showPictureLater(CustomShortcutStepFormPicSelectBinding binding, File file) {
        binding.imageView.post(() -> showPicture(file, binding));
    }

    public static void showPicture(File file, CustomShortcutStepFormPicSelectBinding binding) {
        ImageLoader2.getInstance().loadFileWithoutCache(file, binding.imageView);
    }

    private void onAltClick(FormField<String> field, View view) {
        onViewLabelChanged(view, field.getHintText());
    }

    /**
     * Tapping a read-only picture field's image goes to the overridable onFieldClickHook instead
     * of onViewLabelChanged.
     */
    private void onExtraClick(FormField<String> field, View view) {
        onFieldClickHook(view, field);
    }

    /**
     * Named fields are registered before their view is built, so getItem finds them during
     * callbacks. Kinds 8 to 14 get custom views and all others go to super. Only kind 8 takes its
     * visibility from getVisibility.
     */
    @Override
    public View createView(FormField<String> field) {
        if (!TextUtils.isEmpty(field.getName())) {
            registerItem(field.getName(), field);
        }
        View ret;
        if (field.getKind() == 8) {
            ret = createAppSelectView(field);
            ret.setVisibility(field.getVisibility());
        } else if (field.getKind() == 9) {
            // Kind 9 uses the picture-condition builder, which reads a MediaItem value. Kinds 10
            // and 11 below share the screenshot builder.
            ret = createPicConditionView(field);
        } else if (field.getKind() == 10) {
            ret = createPicSelectView(field);
        } else if (field.getKind() == 11) {
            ret = createPicSelectView(field);
        } else if (field.getKind() == 12) {
            ret = createColorView(field);
        } else if (field.getKind() == 13) {
            ret = createProgressView(field);
        } else if (field.getKind() == 14) {
            ret = createRoundConditionView(field);
        } else {
            ret = super.createView(field);
        }
        // Storing the view lets bindView, insertVariateSpan and onFieldStateChanged find the
        // field's view later through getView.
        field.setView(ret);
        return ret;
    }

}
