/*
 * Shared base for step forms that scroll. It builds the need-scroll, scroll-count and
 * scroll-setting field groups, checks and clamps the counts, and keeps the record's scroll flags
 * in step with checkbox and radio changes. checkPermission collects the run of swipe-gesture steps
 * just before the current one and asks whether to merge them. A confirmed merge stores their graph
 * indexes in selectedIndexes and turns scrolling on. onNewIntent then removes those nodes from the
 * node list and puts their indexes into the intent, so it deletes nothing unless a merge was
 * confirmed first.
 */
package app.form2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.velsatro.QuickAdapter;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector;
import com.velsatro.rpa.model.selector.SelectorChain;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import pcg.talkbackplus.setting.shortcut.MergeSwipeDialog;

public abstract class ScrollFromAdapter extends CustomShortcutStepFormAdapter {

    public final String adapterName = "ScrollFromAdapter";

    public ScrollFromAdapter(Context context) {
        super(context);
    }

    /**
     * 将指定普通步骤转换为模型
     *
     * @param node 节点
     * @return 模型
     */
    public static QuickAdapter.ListItemModel toListItemModel(GNode node) {
        // The id is the node's graph index, and the text is its display number followed by its
        // action name. collectScrollNodes sets that number.
        return new QuickAdapter.ListItemModel(
                node.getIndex() + "",
                node.getNumber() + " " + ShortcutPageRecord.actionToString(node.getAction()));
    }

    /**
     * 处理合并确认结果
     *
     * @param nodes    节点列表
     * @param f        异步对象
     * @param confirmed 处理结果
     */
    private void onMergeConfirmed(LinkedList<GNode> nodes, CompletableFuture<Boolean> f, Boolean confirmed) {
        // Declining leaves everything as it is. The future completes with true in both cases, so
        // the caller continues whatever the answer.
        if (confirmed) {
            this.selectedIndexes = nodes.stream().map(GNode::getIndex).collect(Collectors.toList());
            getPageRecord().setNeedScroll(true);
        }
        f.complete(true);
    }

    /**
     * 将指定选项转换为键值对
     *
     * @param option 选项
     * @return 键值对
     */
    public static Pair<String, String> toUseOptionPair(String option) {
        // Any option other than "use" gets the not-use label.
        return new Pair<>(option, option.equals("use") ? "使用" : "不使用");
    }

    /**
     * 构建滚动次数组件配置列表
     *
     * @param maxWidth 控件最大宽度
     * @param pageRecord  步骤配置对象
     * @return 配置列表
     */
    public List<app.form3.FormField<String>> buildScrollCountItems(int maxWidth, ShortcutPageRecord pageRecord) {
        final List<app.form3.FormField<String>> list = new ArrayList<>();

        list.add(buildNeedScrollItem(pageRecord));

        // The count field is added only when the record needs scrolling.
        if (pageRecord.needScroll()) {
            list.add(new app.form3.FormField<String>()
                    .setKind(1)
                    .setName("scrollCount")
                    .setMaxWidth(maxWidth)
                    .setWidth(80)
                    .setLabel("滚动次数")
                    .setValue(pageRecord.getScrollCount()));
        }

        return list;
    }

    /**
     * Walks the nodes from last to first and gives each visited node its 1-based position as its
     * number. After it passes the node with the current graph index, it collects the consecutive
     * gesture nodes just before it and stops at the first other action. With [open app, swipe,
     * swipe, current] it returns the swipes numbered 3 then 2, nearest first, and numbers the
     * open-app node 1 before stopping.
     */
    public LinkedList<GNode> collectScrollNodes() {
        final LinkedList<GNode> list = new LinkedList<>();
        final List<GNode> nodes = getNodes();
        if (nodes != null && nodes.size() > 0) {
            boolean start = false;
            for (int i = (nodes.size() - 1); i > -1; i--) {
                GNode node = nodes.get(i);
                node.setNumber(i + 1);
                // Nodes after the current step are renumbered but never collected.
                if (node.getIndex() ==  getGraphIndex()) {
                    start = true;
                } else if (start) {
                    if (node.getAction() == ShortcutPageRecord.ACTION_DISPATCH_GESTURE) {
                        list.add(node);
                    } else {
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * 构建是否需要滚动选项
     *
     * @param pageRecord 步骤配置对象
     * @return 配置
     */
    public app.form3.FormField<String> buildNeedScrollItem(ShortcutPageRecord pageRecord) {
        // This shares the name needScroll with the radio field in buildScrollSettingItems:
        // onCheckboxChanged handles the checkbox and onRadioChanged handles the radio.
        return new app.form3.FormField<String>()
                .setKind(7)
                .setName("needScroll")
                .setVisible(true)
                .setValueFromArray(pageRecord.needScroll() ? new String[]{"need_scroll"} : null)
                .setExtras(ListUtils.asList(new Pair[]{new Pair<>("need_scroll", "需要滚动")}));
    }

    /**
     * 构建滚动设置组件配置列表
     *
     * @param maxWidth 控件最大宽度
     * @param pageRecord  步骤配置对象
     * @return 配置列表
     */
    public List<app.form3.FormField<String>> buildScrollSettingItems(int maxWidth, ShortcutPageRecord pageRecord) {
        final List<app.form3.FormField<String>> list = new ArrayList<>();
        list.add(new app.form3.FormField<String>()
                .setKind(5)
                .setName("needScroll")
                .setMaxWidth(maxWidth)
                .setLabel("自动滑动")
                .setValue(pageRecord.needScroll() ? "use" : "not_use")
                .setExtras(ListUtils.asList(new String[]{"use", "not_use"})
                        .stream()
                        .map(x -> toUseOptionPair(x))
                        .collect(Collectors.toList())));
        if (pageRecord.needScroll()) {
            // The control text joins the class name and the resource id with "|". Class "ListView"
            // and id "list" give "ListView|list". Either part alone appears without a separator,
            // and with no chain or selector the text stays empty.
            String nodeText = "";
            SelectorChain chain = pageRecord.getMainScrollChain();
            if (chain != null) {
                AbsoluteNodeSelector selector = chain.getLastSelectorByType(AbsoluteNodeSelector.class);
                if (selector != null) {
                    if (!TextUtils.isEmpty(selector.matchClassNameText)) {
                        nodeText = selector.matchClassNameText;
                    }
                    if (!TextUtils.isEmpty(selector.matchResourceIdText)) {
                        nodeText += (TextUtils.isEmpty(nodeText) ? "" : "|") + selector.matchResourceIdText;
                    }
                }
            }
            // With a chosen chain the suffix offers a reset to the default, and onViewLabelChanged
            // handles that unit; without a chain it offers manual choice.
            list.add(new app.form3.FormField<String>()
                    .setLabel("滑动控件选择")
                    .setHint("默认自动选择")
                    .setName("chooseScrollControl")
                    .setKind(1)
                    .setMaxWidth(maxWidth)
                    .setWidth(100)
                    .setWrapContent(false)
                    .setValue(nodeText)
                    .setUnit(getPageRecord().getMainScrollChain() != null ? "reset_choose_scroll_node" : "choose_scroll_node")
                    .setSuffix(getPageRecord().getMainScrollChain() != null ? "恢复默认" : "手动选择")
                    .setExpandable(true)
                    .setShowKeyboard(false));
            list.add(new app.form3.FormField<String>()
                    .setKind(1)
                    .setName("maxScrollCount")
                    .setMaxWidth(maxWidth)
                    .setWidth(100)
                    .setLabel("最大滑动次数")
                    .setValue(pageRecord.getMaxScrollCount()));
            // Starts checked when the record needs to scroll back to start; onCheckboxChanged
            // reads the option back from the value array.
            list.add(new app.form3.FormField<String>()
                    .setKind(7)
                    .setName("otherScrollOptions")
                    .setMaxWidth(maxWidth)
                    .setLabel("")
                    .setValueFromArray(pageRecord.isNeedScrollToStart() ? new String[]{"need_scroll_to_start"} : null)
                    .setExtras(ListUtils.asList(new Pair[]{new Pair<>("need_scroll_to_start", "滑动到初始位置")})));
        }
        return list;
    }

    @Override
    public boolean isFieldValid(String label, app.form3.FormField<String> customItem) {
        // Each count is checked only for the scroll type that uses it. An empty value fails. A
        // negative value shows a message, and applySelectorValue stores it as 0.
        if ("scrollCount".equals(label) && getPageRecord().getScrollType() == ShortcutPageRecord.SCROLL_TYPE_CONSTANT) {
            if (TextUtils.isEmpty(customItem.getValueAsString())) {
                ToastUtils.showText(getContext(), "滚动次数不能为空");
                return false;
            } else if (customItem.getValueAsInt() < 0) {
                ToastUtils.showText(getContext(), "请输入有效滚动次数");
            }
        } else if ("maxScrollCount".equals(label) && getPageRecord().getScrollType() == ShortcutPageRecord.SCROLL_TYPE_FIND) {
            if (TextUtils.isEmpty(customItem.getValueAsString())) {
                ToastUtils.showText(getContext(), "最大滚动次数不能为空");
                return false;
            } else if (customItem.getValueAsInt() < 0) {
                ToastUtils.showText(getContext(), "请输入有效最大滚动次数");
            }
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent data) {
        // Runs only after a confirmed merge; with no selection the intent is left untouched.
        if (selectedIndexes != null && selectedIndexes.size() > 0) {
            int[] idxs = new int[selectedIndexes.size()];
            for (int i = 0; i < selectedIndexes.size(); i++) {
                idxs[i] = selectedIndexes.get(i);
            }
            // The set gives a direct membership test for each node while the list is scanned.
            Set<Integer> idxSet = Arrays.stream(idxs).boxed().collect(Collectors.toSet());
            for (int i = 0; i < getNodes().size(); i++) {
                GNode g = getNodes().get(i);
                if (g != null && idxSet.contains(g.getIndex())) {
                    // Decrementing i after a removal re-checks the element that shifted into slot
                    // i, so adjacent selected nodes are not skipped.
                    getNodes().remove(i--);
                }
            }
            // The removed graph indexes are passed on in the intent under the
            // delete_graph_index_array key.
            data.putExtra("delete_graph_index_array", idxs);
        }
    }

    /**
     * Null until a merge is confirmed in checkPermission; it holds graph indexes, not list
     * positions.
     */
    public List<Integer> selectedIndexes;

    @Override
    public CompletableFuture<Boolean> checkPermission() {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        LinkedList<GNode> nodes = collectScrollNodes();
        // With no adjacent swipes there is nothing to merge, so the future completes at once and
        // no dialog is shown.
        if (nodes.size() == 0) {
            f.complete(true);
            return f;
        }
        List<QuickAdapter.ListItemModel> list = nodes.stream().map(node -> toListItemModel(node)).collect(Collectors.toList());
        MergeSwipeDialog dialog = new MergeSwipeDialog(getContext());
        // The hint text depends on whether scrolling is already on for this step.
        int resId = getPageRecord().needScroll() ? app.resources.StringRes.merge_swipe_hint_scroll_on : app.resources.StringRes.merge_swipe_hint_scroll_off;
        dialog.showMergeConfirm(list, getContext().getString(resId))
                .thenAccept(confirmed -> onMergeConfirmed(nodes, f, confirmed));
        return f;
    }

    @Override
    public void onCheckboxChanged(CheckBox checkBox, String value, boolean isChecked, app.form3.FormField<String> customItem) {
        if ("needScroll".equals(customItem.getName())) {
            getPageRecord().setNeedScroll(isChecked);
        } else if ("otherScrollOptions".equals(customItem.getName())) {
            // The flag follows whether the option is in the current value array; a null array
            // counts as unchecked.
            if (customItem.getValueAsArray() != null && Arrays.asList(customItem.getValueAsArray()).contains("need_scroll_to_start")) {
                getPageRecord().setNeedScrollToStart(true);
            } else {
                getPageRecord().setNeedScrollToStart(false);
            }
        }
        super.onCheckboxChanged(checkBox, value, isChecked, customItem);
    }

    @Override
    public void onRadioChanged(RadioGroup radioGroup, String label, String value, app.form3.FormField<String> customItem) {
        if ("needScroll".equals(customItem.getName())) {
            // The radio label decides: "use" enables scrolling, and anything else disables it.
            getPageRecord().setNeedScroll("use".equals(label));
        }
        super.onRadioChanged(radioGroup, label, value, customItem);
    }

    @Override
    public void onViewLabelChanged(View view, String label) {
        if ("reset_choose_scroll_node".equals(label)) {
            // Clearing the chain returns the control to automatic choice. The callback's
            // onDismissed then runs, and the label still goes to the superclass.
            getPageRecord().setMainScrollChain(null);
            if (getCallback() != null) {
                getCallback().onDismissed();
            }
        }
        super.onViewLabelChanged(view, label);
    }

    @Override
    public void applySelectorValue(String label, app.form3.FormField<String> multiSelectorTextItem) {
        if ("scrollCount".equals(label)) {
            int scrollCount = multiSelectorTextItem.getValueAsInt();
            // Negative counts are stored as 0, so -3 becomes 0. Other labels fall through to the
            // superclass.
            getPageRecord().setScrollCount(Math.max(scrollCount, 0));
        } else if ("maxScrollCount".equals(label)) {
            int scrollCount = multiSelectorTextItem.getValueAsInt();
            getPageRecord().setMaxScrollCount(Math.max(scrollCount, 0));
        } else {
            super.applySelectorValue(label, multiSelectorTextItem);
        }
    }
}
