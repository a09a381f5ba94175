/*
 * Edits a condition step by delegating its fields to a sub-form chosen by condition type:
 * ClickActionForm for a node condition, ComparePage, PictureFormAdapter or ColorActionForm.
 * createPrimaryViews shows a type spinner, then builds the sub-form (or reuses it from
 * conditionForms) bound to the same page record, nodes and graph index, and appends that
 * sub-form's items. Edit, spinner, click, value, label, variate and selector events are passed on
 * to currentForm. The outcome spinners write the success and fail targets and pause flags onto the
 * graph node at the current index. The secondary views hold only the retry items.
 */
package app.form2;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.form3.FormField;
import app.form3.FormListener;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import app.model.BaseVariate;

public class ConditionForm extends CustomShortcutStepFormAdapter {

    /**
     * Sub-form for the selected condition type; null before the first build and for a type that
     * matches no case.
     */
    public CustomShortcutStepFormAdapter currentForm;
    public final String tag = "RoundConditionFormAdapter";
    /**
     * Relays value and label changes from the sub-form to this form's callback, and on dismiss
     * resets this form first; it is installed as the sub-form's callback in createPrimaryViews.
     */
    public FormListener formListener;

    // sub-forms built per condition type, reused when the type is selected again
    public Map<Integer, FormCache.FormCacheEntry> conditionForms;

    public ConditionForm(Context context) {
        super(context);
        formListener = new FormListener() {
            @Override
            public void onViewValueChanged(View view, String value) {
                if (getCallback() != null) {
                    getCallback().onViewValueChanged(view, value);
                }
            }

            @Override
            public void onDismissed() {
                onReset();
                if (getCallback() != null) {
                    getCallback().onDismissed();
                }
            }

            @Override
            public void onViewLabelChanged(View view, String value) {
                if (getCallback() != null) {
                    getCallback().onViewLabelChanged(view, value);
                }
            }
        };
        // Keyed by the condition type number, so each type keeps at most one cached sub-form.
        this.conditionForms = new ArrayMap<>();
    }

    /**
     * The pair's value is the type number as a string; onSpinnerSelected parses it back with
     * parseInt.
     */
    public static Pair conditionTypePair(Integer m) {
        return new Pair<>(m + "", ShortcutPageRecord.roundConditionToString(m));
    }

    /**
     * Picture match items for the given type, then a bare FormField of kind 999, then the picture
     * properties.
     */
    public static List buildBranchItems(PictureFormAdapter pictureForm, int type) {
        List res = ListUtils.newArrayList();
        res.addAll(pictureForm.buildPicMatchItems(type));
        res.add(new FormField().setKind(999));
        res.addAll(pictureForm.buildPicProperties());
        return res;
    }

    public static List buildColorItems(ColorActionForm colorForm) {
        List res = ListUtils.newArrayList();
        res.addAll(colorForm.colorItems());
        res.add(new FormField().setKind(999));
        res.addAll(colorForm.buildPicProperties());
        return res;
    }


    public static List buildResultItems(ComparePage parseForm, int type) {
        return parseForm.compareItems(type);
    }

    @Override
    public boolean isValid() {
        // A failing sub-form stops validation before this form's own checks run.
        if (currentForm != null && !currentForm.isValid()) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public void onEditTextChanged(EditText v, FormField<String> item) {
        // The sub-form sees the edit before the superclass handles it.
        if (currentForm != null) {
            currentForm.onEditTextChanged(v, item);
        }
        super.onEditTextChanged(v, item);
    }

    @Override
    public void onSpinnerSelected(Spinner s, String value, String title, FormField<String> item) {
        // A type change only stores the new type and detaches the old sub-form's callback so it
        // stops reporting; createPrimaryViews then picks the sub-form by the record's condition
        // type.
        if ("roundTypeCondition".equals(item.getName())) {
            try {
                int type = Integer.parseInt(value);
                getPageRecord().setConditionType(type);
                if (currentForm != null) {
                    currentForm.withCallback(null);
                }
            } catch (Exception e) {}
        } else if ("conditionFulfill".equals(item.getName()) || "conditionNot".equals(item.getName())) {
            try {
                int type = Integer.parseInt(value);
                GNode node = getNodeByIndex(getGraphIndex());
                // With no node at the current graph index the handler returns early, so the
                // superclass handler is skipped as well.
                if (node == null) { return; }
                // Unmatched actions keep -1 and no pause. NEXT moves to GNode.INDEX_NEXT, PAUSE
                // does the same and sets the pause flag, and NAV points at the node's own index.
                // For example, PAUSE under "conditionFulfill" gives success = INDEX_NEXT and
                // successPause = true.
                int nextIndex = -1;
                boolean pause = false;
                switch (type) {
                    case ShortcutPageRecord.EXECUTE_ACTION_NEXT:
                        nextIndex = GNode.INDEX_NEXT;
                        break;
                    case ShortcutPageRecord.EXECUTE_ACTION_PAUSE:
                        nextIndex = GNode.INDEX_NEXT;
                        pause = true;
                        break;
                    case ShortcutPageRecord.EXECUTE_ACTION_NAV:
                        nextIndex = node.getIndex();
                        break;
                }
                if ("conditionFulfill".equals(item.getName())) {
                    node.setSuccess(nextIndex);
                    node.setSuccessPause(pause);
                } else if ("conditionNot".equals(item.getName())) {
                    node.setFail(nextIndex);
                    node.setFailPause(pause);
                }
            } catch (Exception e) {}
        } else if ("conditionFulfillTargetStep".equals(item.getName())) {
            // An explicit target step overwrites only the success index; the pause flag set by the
            // outcome spinner stays as it was.
            int index = Integer.parseInt(value);
            GNode node = getNodeByIndex(getGraphIndex());
            if (node == null) { return; }
            node.setSuccess(index);
        } else if ("conditionFailTargetStep".equals(item.getName())) {
            int index = Integer.parseInt(value);
            GNode node = getNodeByIndex(getGraphIndex());
            if (node == null) { return; }
            node.setFail(index);
        } else {
            // Any other spinner belongs to the sub-form and is passed to it; the superclass
            // handler still runs afterwards.
            if (currentForm != null) {
                currentForm.onSpinnerSelected(s, value, title, item);
            }
        }
        super.onSpinnerSelected(s, value, title, item);
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord d) {
        ArrayList<FormField<String>> m = ListUtils.newArrayList();
        List<Integer> extras = ListUtils.listOf(ShortcutPageRecord.ROUND_CONDITION_NODE, ShortcutPageRecord.ROUND_CONDITION_PIC, ShortcutPageRecord.ROUND_CONDITION_COLOR, ShortcutPageRecord.ROUND_CONDITION_COMPARE_VARIATE);
        m.add(
                new FormField().setKind(4).setName("roundTypeCondition")
                        .setMaxWidth(64).setLabel("条件种类").setValue(d.getConditionType())
                        .setExtras(extras.stream().map(x -> conditionTypePair(x)).collect(Collectors.toList()))
        );
        // Click mode is reset to 0 on every build. Only the node condition, type 1, sets it back
        // to 1.
        getPageRecord().setClickMode(0);
        // Supplies this type's field items; it stays null when no case matches, and then no
        // sub-items are added.
        Supplier<List<FormField<String>>> subItemsBuilder = null;

        // Cache hit: reuse the stored sub-form and items. For a node condition, click mode is set
        // back to control because it was cleared just above.
        if (null != conditionForms.getOrDefault(d.getConditionType(), null)) {
            FormCache.FormCacheEntry entry = conditionForms.get(d.getConditionType());
            if (d.getConditionType() == ShortcutPageRecord.ROUND_CONDITION_NODE) {
                getPageRecord().setClickMode(ShortcutPageRecord.CLICK_MODE_CONTROL);
            }
            currentForm = entry.delegateItem();
            if (currentForm != null) {
                // Variates are reapplied because they may have changed since the sub-form was
                // cached.
                currentForm.withVariates(getVariates());
            }
            m.addAll(entry.items());

        }else {
            // Cache miss: each case builds a new sub-form bound to this form's shortcut id,
            // record, nodes and graph index, so edits in either form reach the same record.
            currentForm = null;
            switch (d.getConditionType()) {
                case ShortcutPageRecord.ROUND_CONDITION_NODE:
                    getPageRecord().setClickMode(ShortcutPageRecord.CLICK_MODE_CONTROL);
                    CustomShortcutStepFormAdapter clickForm = new ClickActionForm(getContext());
                    // The selector configuration is loaded onto the record before the click
                    // sub-form is bound to it.
                    getPageRecord().loadSelectorConf();
                    clickForm.withShortcutId(getShortcutId()).withRecord(getPageRecord(), getNodes(), getGraphIndex());
                    clickForm.setType(getType());
                    // The node items come from this form's own buildControlItems, not from the
                    // click sub-form's.
                    subItemsBuilder = () -> buildControlItems();
                    currentForm = clickForm;
                    break;
                case ShortcutPageRecord.ROUND_CONDITION_COMPARE_VARIATE:
                    ComparePage parseForm = new ComparePage(getContext());
                    parseForm.withShortcutId(getShortcutId()).withRecord(getPageRecord(), getNodes(), getGraphIndex())
                            .withCallback(getCallback());
                    parseForm.setType(getType());
                    subItemsBuilder = () -> buildResultItems(parseForm, 64);
                    currentForm = parseForm;
                    break;
                case ShortcutPageRecord.ROUND_CONDITION_PIC:
                    PictureFormAdapter pictureForm = new PictureFormAdapter(getContext());
                    pictureForm.withShortcutId(getShortcutId()).withRecord(getPageRecord(), getNodes(), getGraphIndex())
                            .withCallback(getCallback());
                    pictureForm.setType(getType());


                    subItemsBuilder = () -> buildBranchItems(pictureForm, 64);
                    currentForm = pictureForm;
                    break;
                case ShortcutPageRecord.ROUND_CONDITION_COLOR:
                    ColorActionForm colorForm = new ColorActionForm(getContext());
                    colorForm.withShortcutId(getShortcutId()).withRecord(getPageRecord(), getNodes(), getGraphIndex())
                            .withCallback(getCallback());
                    colorForm.setType(getType());


                    subItemsBuilder = () -> buildColorItems(colorForm);
                    currentForm = colorForm;
                    break;
            }

            // The entry is stored before the items are built, so every later build of this type
            // takes the cache branch and reuses the same sub-form.
            conditionForms.put(d.getConditionType(), new FormCache.FormCacheEntry(getPageRecord().getConditionType(), currentForm, subItemsBuilder));


            if (currentForm != null) {
                currentForm.withVariates(getVariates());
                // onExitHook runs only when a sub-form is newly built, not when one is reused from
                // the cache.
                currentForm.onExitHook();
            }
            if (subItemsBuilder != null) {
                m.addAll(subItemsBuilder.get());
            }
        }

        if (currentForm != null) {
            // The sub-form shares this form's item map, so fields registered by either form are
            // visible to both. Its callback is replaced by formListener, which also replaces the
            // getCallback() passed in at construction.
            currentForm.setItemMap(this.getItemMap());
            currentForm.withCallback(formListener);
        }
        // The shortcut id is parsed as a long; a non-numeric id throws NumberFormatException here.
        d.setShortcutId(Long.parseLong(getShortcutId()));
        return m.stream().map(item -> createView(item)).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord d) {
        List<View> views = ListUtils.newArrayList();
        views.addAll(createViews(buildRetryItems()));
        return views;
    }

    @Override
    public void onFieldClickHook(View view, FormField<String> item) {
        if (currentForm != null) {
            currentForm.onFieldClickHook(view, item);
        }
    }

    @Override
    public void onViewValueChanged(View view, String s) {
        if (currentForm != null) {
            currentForm.onViewValueChanged(view, s);
        }
        super.onViewValueChanged(view, s);
    }

    @Override
    public void onVariateSelectedHook(String title, BaseVariate variate) {
        if (currentForm != null) {
            currentForm.onVariateSelectedHook(title, variate);
        }
    }

    @Override
    public void onViewLabelChanged(View view, String s) {
        if (currentForm != null) {
            currentForm.onViewLabelChanged(view, s);
        }
    }

    @Override
    public CustomShortcutStepFormAdapter withVariates(List<BaseVariate> variates) {
        // The superclass stores the list first, so the sub-form gets it back through
        // getVariates().
        super.withVariates(variates);
        if (currentForm != null) {
            currentForm.withVariates(getVariates());
        }
        return this;
    }

    @Override
    public void applySelectorValue(String key, FormField<String> item) {
        // Order is superclass, then sub-form, then the two retry keys written directly onto the
        // record as int and long.
        super.applySelectorValue(key, item);
        if (currentForm != null) {
            currentForm.applySelectorValue(key, item);
        }

        if ("retryCount".equals(key)) {
            getPageRecord().setRetryCount(item.getValueAsInt());
        }
        if ("retryInterval".equals(key)) {
            getPageRecord().setRetryInterval(item.getValueAsLong());
        }
    }
}
