/*
 * Builds the form for a condition step by choosing one sub-form per condition type, caching it per
 * type, and forwarding UI callbacks to it. createPrimaryViews assembles the type selector, then
 * the sub-form's fields, taken from a cached FormCacheEntry or from a newly built adapter. It then
 * adds optional retry fields and the success and fail action spinners, and wires the chosen
 * delegate to the shared itemMap and listener. onSpinnerSelected writes the condition type and
 * branch targets back into pageRecord and the current graph node, and passes other fields to the
 * delegate. The delegate is cleared by onReset and reassigned on every primary build, so forwarded
 * callbacks reach only the sub-form of the last built type.
 */
package app.form2

import android.content.Context
import android.util.ArrayMap
import android.util.Pair
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import app.form3.FormField
import app.form3.FormListener
import app.model.BaseVariate
import com.velsatro.rpa.model.GNode
import com.velsatro.rpa.model.ShortcutPageRecord
import util.ListUtils
import java.util.function.Supplier
import java.util.stream.Collectors
import kotlin.jvm.internal.Ref

class FormCache(context: Context): ScrollFromAdapter(context) {
    val TAG = "ConditionFormAdapter"
    var delegate: CustomShortcutStepFormAdapter? = null
    /**
     * Keyed by condition type. Entries are only added in createPrimaryViews and nothing here
     * removes them, so switching back to a type reuses the same sub-form instance and whatever
     * state it holds.
     */
    var conditionCache: MutableMap<Int, FormCacheEntry> = ArrayMap()

    /**
     * Pairs a sub-form with the supplier that builds its fields. conditionType records
     * pageRecord.conditionType at creation and is not read in this class.
     */
    class FormCacheEntry(
        var conditionType: Int,
        var delegate: CustomShortcutStepFormAdapter?,
        var itemsSupplier: Supplier<MutableList<FormField<String>>>?) {
        fun delegateItem(): CustomShortcutStepFormAdapter? {
            return delegate
        }
        fun items(): MutableList<FormField<String>> {
            // The supplier runs on every call, so the fields are rebuilt from the delegate's
            // current state each time. A null supplier gives an empty list.
            return if (itemsSupplier == null) ListUtils.newArrayList() else itemsSupplier!!.get()
        }
    }

    companion object {
        /**
         * The key is the number as text and the label comes from ShortcutPageRecord. For example,
         * 5 gives the key "5". A null value throws at value!!.
         */
        fun executeActionPair(value: Int?): Pair<String, String> {
            return Pair("" + value, ShortcutPageRecord.executeActionToString(value!!))
        }
        /**
         * The shared counter is bumped before use, so labels are numbered from 1 in stream order
         * while the key stays node.index. For example, the third node with index 7 gives ("7", "3
         * " plus its action name).
         */
        fun indexedActionPair(counter: Ref.IntRef, node: GNode): Pair<String, String> {
            counter.element++
            return Pair("" + node.index, counter.element.toString() + " " + ShortcutPageRecord.actionToString(node.action))
        }
        fun conditionPair(value: Int?): Pair<String, String> {
            return Pair("" + value, ShortcutPageRecord.conditionToString(value!!))
        }
        /**
         * Fields come in this order: picture match fields, then a kind-999 field, then picture
         * properties. The same kind-999 field precedes the retry items in createPrimaryViews.
         */
        fun collectBranchItems(pictureForm: PictureFormAdapter, maxWidth: Int): MutableList<FormField<String>> {
            val items: MutableList<FormField<String>> = ListUtils.newArrayList()
            items.addAll(pictureForm.buildPicMatchItems(maxWidth))
            items.add(FormField<String>().setKind(999))

            items.addAll(pictureForm.buildPicProperties())
            return items
        }
        /**
         * Same layout as collectBranchItems, but the color items take no width argument.
         */
        fun collectFormItems(colorForm: ColorActionForm): MutableList<FormField<String>> {
            val items: MutableList<FormField<String>> = ListUtils.newArrayList()
            items.addAll(colorForm.colorItems())
            items.add(FormField<String>().setKind(999))
            items.addAll(colorForm.buildPicProperties())
            return items
        }
        /**
         * Copies the compare items into a new mutable list so the caller can append to it.
         */
        fun collectListItems(compareForm: ComparePage, maxWidth: Int): MutableList<FormField<String>> {
            val items: MutableList<FormField<String>> = ListUtils.newArrayList()
            items.addAll(compareForm.compareItems(maxWidth))
            return items
        }
    }

    /**
     * Only the delegate is dropped. conditionCache keeps its entries, so the next build can reuse
     * them.
     */
    override fun onReset() {
        super.onReset()
        delegate = null
    }

    /**
     * A null delegate counts as valid. If the delegate reports invalid, the && short-circuits and
     * super.isValid() is not called.
     */
    override fun isValid(): Boolean {
        return delegate?.isValid() != false
                && super.isValid()
    }

    /**
     * Supplies the options for both the conditionFulfill and conditionNot spinners. Each key is an
     * execute constant as text, which onSpinnerSelected turns back into an Int with parseInt.
     */
    fun buildSuccessActions(): MutableList<Pair<String, String>> {
        return ListUtils.listOf(ShortcutPageRecord.EXECUTE_ACTION_NEXT, ShortcutPageRecord.EXECUTE_ACTION_STOP, ShortcutPageRecord.EXECUTE_ACTION_PAUSE, ShortcutPageRecord.EXECUTE_ACTION_NAV).stream().map{ Companion.executeActionPair(it) }
            .collect(Collectors.toList())
    }

    fun buildStepTargets(): MutableList<Pair<String, String>> {
        // A fresh counter per call makes the step numbering restart at 1 on every build.
        val counter = Ref.IntRef()
        return nodes.stream().map{ Companion.indexedActionPair(counter, it) }
            .collect(Collectors.toList())
    }

    /**
     * Converts a node's stored target and pause flag into the value preselected in an execute
     * spinner.
     */
    fun toExecuteType(index: Int, pause: Boolean): Int {
        return ShortcutPageRecord.parseStepToExecuteType(index, pause)
    }

    override fun onEditTextChanged(text: EditText, field: FormField<String>) {
        // The delegate sees the change before the base class does.
        delegate?.onEditTextChanged(text, field)
        super.onEditTextChanged(text, field)
    }

    override fun onSpinnerSelected(
        spinner: Spinner,
        value: String,
        text: String,
        field: FormField<String>
    ) {
        // Selector Callback
        if ("conditionType" == field.name) {
            // If parsing fails, nothing changes. withCallback(null) detaches the listener from the
            // current delegate until createPrimaryViews attaches it again.
            try {
                val selected = Integer.parseInt(value)
                pageRecord.conditionType = selected
                delegate?.withCallback(null)
            } catch (e: Exception){}
        } else if ("conditionFulfill" == field.name || "conditionNot" == field.name) {
            // A non-numeric value is swallowed here, leaving the node unchanged, and
            // super.onSpinnerSelected below still runs.
            try {
                val selected = Integer.parseInt(value)
                // Returning here leaves the whole method, so super.onSpinnerSelected is skipped
                // when the node is missing.
                val node = getNodeByIndex(graphIndex) ?: return
                val target: Int
                val pause: Boolean
                // Map the selected execute type to a target step and a pause flag
                when(selected) {
                    ShortcutPageRecord.EXECUTE_ACTION_NEXT-> {
                        target = GNode.INDEX_NEXT
                        pause = false
                    }
                    ShortcutPageRecord.EXECUTE_ACTION_PAUSE-> {
                        target = GNode.INDEX_NEXT
                        pause = true
                    }
                    ShortcutPageRecord.EXECUTE_ACTION_NAV-> {
                        target = node.index
                        pause = false
                    }
                    else -> {
                        target = -1
                        pause = false
                    }
                }
                // The field name decides whether the success branch or the fail branch of the node
                // is written.
                if ("conditionFulfill" == field.name) {
                    node.success = target
                    node.isSuccessPause = pause
                } else if ("conditionNot" == field.name) {
                    node.fail = target
                    node.isFailPause = pause
                }

            } catch (e: Exception){}
        } else if ("conditionFulfillTargetStep" == field.name) {
            // The value is a node index key produced by buildStepTargets and is stored directly as
            // the success target.
            val selected = Integer.parseInt(value)
            val node = getNodeByIndex(graphIndex) ?: return
            node.success = selected
        } else if ("conditionFailTargetStep" == field.name) {
            val selected = Integer.parseInt(value)
            val node = getNodeByIndex(graphIndex) ?: return
            node.fail = selected
        } else {
            // Any field this class does not handle goes to the delegate before the base class
            // handles it.
            delegate?.onSpinnerSelected(spinner, value, text, field)
        }

        // Runs for every branch except the early returns on a missing node.
        super.onSpinnerSelected(spinner, value, text, field)
    }

    /**
     * The base hook runs first, then the delegate's hook.
     */
    override fun onEnterHook() {
        super.onEnterHook()
        delegate?.onEnterHook()
    }

    override fun createPrimaryViews(record: ShortcutPageRecord): MutableList<View> {
        val formItems = ListUtils.newArrayList<FormField<String>>()
        // Kind-1 label that shows the condition action's name; the keyboard is suppressed.
        val mainItem = FormField<String>().setKind(1)
            .setMaxWidth(64)
            .setWidth(80).setShowKeyboard(false)
            .setLabel("类型").setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_CONDITION))
        // Kind-4 spinner preselected with the record's condition type and offering the five
        // condition constants. Picking one goes through the conditionType branch of
        // onSpinnerSelected.
        val conditionItem = FormField<String>().setKind(4)
            .setName("conditionType")
            .setMaxWidth(64)
            .setLabel("条件")
            .setValue(record.conditionType)
            .setExtras(ListUtils.listOf(ShortcutPageRecord.CONDITION_NONE, ShortcutPageRecord.CONDITION_NODE_SELECTOR, ShortcutPageRecord.CONDITION_COLOR, ShortcutPageRecord.CONDITION_PICTURE, ShortcutPageRecord.CONDITION_VARIATE_COMPARE).stream().map{ Companion.conditionPair(it) }
                .collect(Collectors.toList()))
        formItems.add(mainItem)
        formItems.add(conditionItem)

        var supplierController: Supplier<MutableList<FormField<String>>>? = null
        // Set on every build: 1 for condition type 1, otherwise 0.
        pageRecord.clickMode = if (record.conditionType == ShortcutPageRecord.CONDITION_NODE_SELECTOR) ShortcutPageRecord.CLICK_MODE_CONTROL else 0
        // On a cache hit, the stored delegate is reused and only its variates are refreshed.
        // onExitHook is not called and no new entry is made.
        if (conditionCache.getOrDefault(record.conditionType, null) != null) {
            val entry = conditionCache[record.conditionType]!!
            delegate = entry.delegateItem()
            delegate?.withVariates(variates)
            formItems.addAll(entry.items())
        } else {
            // On a cache miss, a new sub-form is built for the type.
            delegate = null
            when (record.conditionType) {
                ShortcutPageRecord.CONDITION_VARIATE_COMPARE -> {
                    // Each sub-form is given the same shortcutId, pageRecord, nodes and graphIndex
                    // as this adapter, so its edits land on the shared record and graph.
                    val compareForm = ComparePage(context)
                    compareForm.withShortcutId(shortcutId).withRecord(pageRecord, nodes, graphIndex)
                    compareForm.setType(type)
                    // The supplier defers building the fields and is kept in the cache entry, so
                    // later hits rebuild them from this same compareForm.
                    supplierController = Supplier { collectListItems(compareForm, 64) }
                    delegate = compareForm
                }
                ShortcutPageRecord.CONDITION_PICTURE -> {
                    val pictureForm = PictureFormAdapter(context)
                    pictureForm.withShortcutId(shortcutId).withRecord(pageRecord, nodes, graphIndex)
                    pictureForm.setType(type)
                    supplierController = Supplier { collectBranchItems(pictureForm, 64) }
                    delegate = pictureForm
                }
                ShortcutPageRecord.CONDITION_COLOR -> {
                    val colorForm = ColorActionForm(context)
                    colorForm.withShortcutId(shortcutId).withRecord(pageRecord, nodes, graphIndex)
                    colorForm.setType(type)
                    supplierController = Supplier { collectFormItems(colorForm) }
                    delegate = colorForm
                }
                ShortcutPageRecord.CONDITION_NONE -> {
                    delegate = null
                }
                ShortcutPageRecord.CONDITION_NODE_SELECTOR -> {
                    pageRecord.clickMode = ShortcutPageRecord.CLICK_MODE_CONTROL
                    val clickForm = ClickActionForm(context)
                    clickForm.withShortcutId(shortcutId).withRecord(pageRecord, nodes, graphIndex)
                    clickForm.setType(type)
                    delegate = clickForm
                    supplierController = Supplier { buildControlItems() }
                }
            }
            // An entry is stored even for type 0 or an unmatched type, with a null delegate and
            // supplier, so the next build takes the cached path and items() falls back to
            // ListUtils.newArrayList().
            conditionCache[record.conditionType] = FormCacheEntry(pageRecord.conditionType, delegate, supplierController)

            // withVariates and onExitHook run only when a sub-form is first created.
            delegate?.withVariates(variates)
            delegate?.onExitHook()

            // Because supplierController is a local var, Kotlin smart-casts it after this null
            // check.
            if (supplierController != null) {
                formItems.addAll(supplierController.get())
            }
        }
        // Retry items are added for every type except NONE and VARIATE_COMPARE, including types
        // that matched no branch above.
        if (!(record.conditionType == ShortcutPageRecord.CONDITION_NONE ||
                    record.conditionType == ShortcutPageRecord.CONDITION_VARIATE_COMPARE)) {
            formItems.add(FormField<String>().setKind(999))
            formItems.addAll(buildRetryItems())
        }

        //action
        val node = getNodeByIndex(graphIndex)
        // If no node exists at graphIndex, no action spinners are added.
        if (node != null) {
            val success = FormField<String>()
                .setKind(4).setName("conditionFulfill")
                .setMaxWidth(64)
                .setLabel("执行")
                .setValue(toExecuteType(node.success, node.isSuccessPause))
                .setExtras(buildSuccessActions())
            formItems.add(success)
            // The target-step spinner appears only while the success target is above -1; the -1
            // set for STOP hides it.
            if (node.success > -1) {
                formItems.add(FormField<String>().setKind(4).setName("conditionFulfillTargetStep")
                    .setMaxWidth(64)
                    .setLabel("")
                    .setValue(node.success)
                    .setExtras(buildStepTargets()))
            }
            // A NONE condition has no fail branch, so neither fail spinner is shown.
            if (record.conditionType != ShortcutPageRecord.CONDITION_NONE) {
                formItems.add(FormField<String>().setKind(4).setName("conditionNot")
                    .setMaxWidth(64)
                    .setLabel("否则执行")
                    .setValue(toExecuteType(node.fail, node.isFailPause))
                    .setExtras(buildSuccessActions()))
                if (node.fail > -1) {
                    formItems.add(FormField<String>().setKind(4).setName("conditionFailTargetStep")
                        .setMaxWidth(64)
                        .setLabel("")
                        .setValue(node.fail)
                        .setExtras(buildStepTargets()))
                }
            }
        }
        val views = formItems.stream()
            .map { createView(it )}
            .collect(Collectors.toList())

        // Once all views exist, the delegate shares this adapter's itemMap and receives this
        // class's listener, so its events reach this adapter's callback.
        if (delegate != null) {
            delegate!!.itemMap = itemMap
            delegate!!.withCallback(listener)
        }
        return views
    }

    override fun createSecondaryViews(record: ShortcutPageRecord): MutableList<View> {
        val viewsScroll: MutableList<View> = ListUtils.newArrayList()
        // Scroll settings apply only to these three types and only to the two listed scroll types;
        // they use different widths, 64 and 86. Every other case gets just the wait-time item.
        when (record.conditionType) {
            ShortcutPageRecord.CONDITION_NODE_SELECTOR, ShortcutPageRecord.CONDITION_COLOR, ShortcutPageRecord.CONDITION_PICTURE -> {
                if (record.scrollType == ShortcutPageRecord.SCROLL_TYPE_CONSTANT) {
                    viewsScroll.addAll(createViews(buildScrollCountItems(64, record)))
                    viewsScroll.add(createSeparatorView())
                } else if (record.scrollType == ShortcutPageRecord.SCROLL_TYPE_FIND) {
                    viewsScroll.addAll(createViews(buildScrollSettingItems(86, record)))
                    viewsScroll.add(createSeparatorView())
                }
            }
        }
        // The wait-before item is always added last, whatever the type.
        viewsScroll.addAll(createViews(ListUtils.listOf(beforeWaitTimeItem)))


        return viewsScroll
    }

    /** Callback **/
    override fun onFieldClickHook(view: View, field: FormField<String>) {
        // Click, value, variate and label hooks go only to the delegate; they do not call super.
        // State and selector hooks call super first.
        delegate?.onFieldClickHook(view, field)
    }

    override fun onViewValueChanged(view: View, value: String) {
        delegate?.onViewValueChanged(view, value)
    }

    override fun onVariateSelectedHook(value: String, variate: BaseVariate) {
        delegate?.onVariateSelectedHook(value, variate)
    }

    override fun onFieldStateChanged(field: FormField<String>, value: Boolean) {
        super.onFieldStateChanged(field, value)
        delegate?.onFieldStateChanged(field, value)
    }

    override fun onViewLabelChanged(view: View, value: String) {
        delegate?.onViewLabelChanged(view, value)
    }

    /**
     * Forwards the stored variates field, not the list argument, then returns this adapter for
     * chaining.
     */
    override fun withVariates(list: MutableList<BaseVariate>): CustomShortcutStepFormAdapter {
        super.withVariates(list)
        delegate?.withVariates(variates)
        return this
    }

    override fun applySelectorValue(value: String, field: FormField<String>) {
        super.applySelectorValue(value, field)
        delegate?.applySelectorValue(value, field)
    }

    /** Listeners **/
    var listener = object: FormListener {
        override fun onViewValueChanged(view: View, value: String) {
            callback?.onViewValueChanged(view, value)
        }

        // Resets this adapter, which clears the delegate, before notifying the outer callback.
        override fun onDismissed() {
            onReset()
            callback?.onDismissed()
        }

        override fun onViewLabelChanged(view: View, value: String) {
            callback?.onViewLabelChanged(view, value)
        }
    }
}
