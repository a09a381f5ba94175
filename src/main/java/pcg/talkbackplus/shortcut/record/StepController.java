/*
 * Drives adding and editing steps while a shortcut is being recorded. showStepPicker shows a
 * two-column grid of step kinds. Choosing one creates a record and graph node through the
 * ShortcutRecorder, appends the node and opens the step editor overlay with both serialized to
 * JSON; editPreviousStep reopens the last editable step. The editor's result returns through
 * onResult, which deletes the steps it lists and inserts the edited node; a newly added, testable
 * step is then run once as a test. Each path ends by showing the record overlay again if recording
 * continues, or by saving and finishing otherwise.
 */
package pcg.talkbackplus.shortcut.record;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableRes2;
import app.resources.ResourceIds;
import app.resources.LayoutRes2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.DialogOverlay;

import app.shortcut.RpaManager;

import util.ListUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.automation.AutomationThread;

import app.util.DeviceUtils;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.ResultListener;
import pcg.talkbackplus.setting.shortcut.CustomShortcutStepEditorOverlay;

import app.service.ShortcutManager3;

/**
 * Registered as the ResultListener when the editor overlay is started, so onResult receives the
 * edited step.
 */
public class StepController implements ResultListener {
    public final String tag = "StepController";
    /**
     * Supplies the step graph and records, and creates, inserts and removes steps; set through
     * setRecordManager, and showStepPicker and editPreviousStep return early while it is null.
     */
    public ShortcutRecorder recordManager;
    public RecordOverlay recordOverlay;
    /**
     * Main-thread handler used to delay the post-add test and to return to the overlay after an
     * asynchronous test.
     */
    public Handler mainHandler;

    public ShortcutManager3 shortcutFileStore;
    /**
     * Step keys whose editor gets capture_first when a step is added.
     */
    public List<String> captureActions;

    public interface ItemClickListener {
        void onItemClick(String key, int position);
    }

    /**
     * Maps a picker key to the add_key extra sent to the editor when adding; keys missing from the
     * map send no add_key.
     */
    public ArrayMap<String, String> actionKeyMap;

    /**
     * Grid adapter: item type 3 is a section title, type 8 a blank filler cell, and any other type
     * a clickable card.
     */
    public static class MyAdapter extends QuickAdapter<ListItemModel> {
        public ItemClickListener listener;

        public MyAdapter(List<ListItemModel> list) {
            super(list);
        }

        public void setListener(ItemClickListener l) {
            this.listener = l;
        }

        @Override
        public int getLayoutId(int viewType) {
            if (viewType == 3) {
                return LayoutRes2.item_text_title;
            } else {
                return LayoutRes2.item_text_card;
            }
        }

        @Override
        public View getLayoutView(ViewGroup viewGroup, int viewType) {
            // Filler cells get a bare View, bypassing the layout that getLayoutId would inflate.
            if (viewType == 8) {
                return new View(viewGroup.getContext());
            }
            return super.getLayoutView(viewGroup, viewType);
        }

        @Override
        public void convert(VH holder, ListItemModel item, int index) {
            // A filler is sized to full width and 36 dp high and gets no text or click listener,
            // so it cannot be chosen.
            if (getItemViewType(index) == 8) {
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(holder.itemView.getContext(), 36)
                );
                holder.itemView.setLayoutParams(lp);
                return;
            }
            TextView tv = holder.itemView.findViewById(ResourceIds.text);
            tv.setText(item.getText());
            // Section titles also get this listener; their empty key reaches onStepTypeChosen,
            // which creates nothing for it.
            holder.itemView.findViewById(ResourceIds.text).setOnClickListener(v -> dispatchItemClick(item, index, v));
        }

        private void dispatchItemClick(ListItemModel item, int index, View v) {
            if (listener != null) {
                listener.onItemClick(item.getKey(), index);
            }
        }

        @Override
        public int getItemViewType(int position) {
            ListItemModel item = getItemData(position);
            return item.getType();
        }
    }

    public StepController(Context context) {
        this.context = context;

        actionKeyMap = new ArrayMap<>();
        actionKeyMap.put("click_pos", "choose_pos");
        actionKeyMap.put("click_control", "choose_node");
        actionKeyMap.put("swipe", "record_gesture");
        actionKeyMap.put("choose_pic", "choose_pic");
        actionKeyMap.put("area_click_random", "area_click_random");
        actionKeyMap.put("area_click_order", "area_click_order");
        actionKeyMap.put("color_click", "color_click");
        actionKeyMap.put("open_app_click", "open_app_click");

        mainHandler = new Handler(Looper.getMainLooper());

        // input_text, control_pause, control_condition, round and extract_content are listed here
        // but have no actionKeyMap entry, so they get capture_first without add_key.
        captureActions = ListUtils.listOf(new String[]{
                "click_control", "click_pos",
                "swipe", "input_text",
                "choose_pic", "area_click_random",
                "area_click_order", "control_pause",
                "control_condition", "color_click",
                "round",
                "extract_content"
        });

        shortcutFileStore =  new ShortcutManager3(context);
    }

    /**
     * Empty click handler whose only use is to make the dialog container consume taps.
     */
    public static void ignoreClick(View v) {
    }

    public static void restoreKeyboardMode() {
        AssistantService.getInstance().getSoftKeyboardController().setShowMode(AccessibilityService.SHOW_MODE_AUTO);
    }

    public DialogOverlay stepPickerDialog;
    /**
     * nodes is captured by the click listener, so the chosen step is appended to the list fetched
     * here when the picker opened.
     */
    public void showStepPicker() {
        if (recordManager == null) {
            return;
        }
        List<GNode> nodes = recordManager.getStepNodes();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        StepController.ItemClickListener listener = (key, index) -> {
            onStepTypeChosen(nodes, key, index);
        };

        View view = createStepGrid(context, listener);

        stepPickerDialog = new DialogOverlay(context)
                .setCustomContentWithParams(view, lp)
                .setTitleVisibility(View.GONE)
                .setSubtitleVisibility(View.GONE)
                .setContainerBackground(DrawableRes2.rect_round_bg)
                .setBottomListener(this::onStepDialogDismissed);
        // Setting any listener makes the container clickable, so taps on the dialog content are
        // consumed by the container.
        stepPickerDialog.getDialogContainer().setOnClickListener(StepController::ignoreClick);
        stepPickerDialog.getWindowLayoutParams();
        stepPickerDialog.show();
        // The soft keyboard is hidden while the picker appears. The post below sets it back to
        // automatic on the next pass of the main looper, not when the picker closes.
        AssistantService.getInstance().getSoftKeyboardController().setShowMode(AccessibilityService.SHOW_MODE_HIDDEN);
        mainHandler.post(StepController::restoreKeyboardMode);
    }

    /**
     * Bottom button of the picker: when recording has already stopped, the whole record overlay
     * finishes as well as the dialog.
     */
    private void onStepDialogDismissed(View v) {
        if (!isRecording()) {
            finishOverlay();
        }
        ((DialogOverlay) v).dismissWithAnimation();
    }

    /**
     * Builds the record and node pair for the chosen key and applies per-kind defaults, such as a
     * retry count of 10 for control, picture, color, condition and content-extraction steps.
     * Unmatched keys, including a section title's empty key, leave stepData null, so nothing is
     * added but the picker still closes.
     */
    private void onStepTypeChosen(List<GNode> nodes, String key, int index) {
        Pair<ShortcutPageRecord, GNode> stepData = null;
        switch (key) {
            case "click_control":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_CLICK);
                stepData.first.setClickMode(ShortcutPageRecord.CLICK_MODE_CONTROL);
                stepData.first.setRetryCount(10);
                break;
            case "click_pos":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_CLICK);
                stepData.first.setClickMode(ShortcutPageRecord.CLICK_MODE_POS);
                break;
            case "swipe":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_DISPATCH_GESTURE);
                break;
            case "global_back":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_BACK);
                break;
            case "global_home":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_HOME);
                break;
            case "global_recents":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_RECENTS);
                break;
            case "global_quick_setting":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_QUICK_SETTING);
                break;
            case "global_screenshot":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_SCREENSHOT);
                break;
            case "input_text":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT);
                break;
            case "choose_pic":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_PICTURE);
                stepData.first.setRetryCount(10);
                break;
            case "area_click_random":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_AREA_RANDOM);
                break;
            case "area_click_order":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_AREA_ORDER);
                break;
            case "control_pause":
                // A pause is a condition with no test whose success path pauses and then moves to
                // the next node.
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_CONDITION);
                stepData.first.setConditionType(ShortcutPageRecord.CONDITION_NONE);

                stepData.second.setSuccessPause(true);
                stepData.second.setSuccess(GNode.INDEX_NEXT);
                break;
            case "control_condition":
                // A condition step matches a node selector; on failure it pauses and then moves to
                // the next node.
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_CONDITION);
                stepData.first.setConditionType(ShortcutPageRecord.CONDITION_NODE_SELECTOR);
                stepData.first.setRetryCount(10);

                stepData.second.setFailPause(true);
                stepData.second.setFail(GNode.INDEX_NEXT);
                break;
            case "show_dialog":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_SHOW_DIALOG);
                break;

            case "open_app_click":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_OPEN_APP);
                break;
            case "open_link":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_OPEN_LINK);
                break;

            case "round":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_ROUND);
                break;
            case "color_click":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_COLOR_CLICK);
                stepData.first.setRetryCount(10);
                break;
            case "extract_content":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_CONTENT_EXTRACT);
                stepData.first.setRetryCount(10);
                break;
            case "variate_operate":
                stepData = recordManager.createRecordStep(ShortcutPageRecord.ACTION_VARIATE_OERPATE);
                break;
        }
        // The new node goes to the end of the graph, and the editor opens at that last position as
        // an add; for example, with 4 nodes already present it lands at index 4.
        if (stepData != null) {
            nodes.add(stepData.second);
            openStepEditor(key, nodes.size() - 1, nodes, stepData.first, true);
        }

        if (stepPickerDialog != null) {
            stepPickerDialog.dismissWithAnimation();
        }
    }

    public View createStepGrid(Context context, ItemClickListener listener) {
        RecyclerView grid = new RecyclerView(context);
        // Two spans match the left and right pairs produced by buildStepItems.
        GridLayoutManager glm = new GridLayoutManager(context, 2);
        grid.setLayoutManager(glm);

        List<ListItemModel> items = buildStepItems();
        MyAdapter adapter = new MyAdapter(items);
        adapter.setListener(listener);
        grid.setAdapter(adapter);

        return grid;
    }

    /**
     * 获取条目的列表
     */
    public final List<ListItemModel> buildStepItems() {
        List<ListItemModel> items = ListUtils.newList();
        List<ListItemModel> leftColumn = ListUtils.newList();
        List<ListItemModel> rightColumn = ListUtils.newList();

        // Type 3 marks a section title, which has an empty key.
        leftColumn.add(new ListItemModel("", "屏幕操作", 3));
        leftColumn.add(new ListItemModel("click_control", "点击控件"));
        leftColumn.add(new ListItemModel("click_pos", "点击位置"));
        leftColumn.add(new ListItemModel("choose_pic", "图片匹配点击"));
        leftColumn.add(new ListItemModel("color_click", "颜色匹配点击"));
        leftColumn.add(new ListItemModel("area_click_random", "区域随机点击"));
        leftColumn.add(new ListItemModel("area_click_order", "区域顺序点击"));
        leftColumn.add(new ListItemModel("swipe", "屏幕滑动"));
        leftColumn.add(new ListItemModel("extract_content", "内容提取"));

        // 其它，打开APP、打开链接
        leftColumn.add(new ListItemModel("", "其他操作", 3));
        leftColumn.add(new ListItemModel("open_app_click", "打开APP"));
        leftColumn.add(new ListItemModel("open_link", "打开链接"));
        leftColumn.add(new ListItemModel("input_text", "文本输入"));
        leftColumn.add(new ListItemModel("variate_operate", "变量操作"));


        // 系统操作、控制步骤
        rightColumn.add(new ListItemModel("", "系统操作", 3));
        rightColumn.add(new ListItemModel("global_back", "返回"));
        rightColumn.add(new ListItemModel("global_home", "主页"));
        rightColumn.add(new ListItemModel("global_screenshot", "截屏"));
        rightColumn.add(new ListItemModel("global_recents", "多任务"));
        rightColumn.add(new ListItemModel("global_quick_setting", "控制中心"));

        rightColumn.add(new ListItemModel("", "控制步骤", 3));
        rightColumn.add(new ListItemModel("control_pause", "暂停"));
        rightColumn.add(new ListItemModel("control_condition", "条件"));
        rightColumn.add(new ListItemModel("round", "循环"));
        rightColumn.add(new ListItemModel("show_dialog", "弹出提示"));

        // Interleaves the columns row by row so the two-span grid shows left entries in the first
        // column and right entries in the second. The left column has 14 entries and the right 11,
        // so the last three rows get type-8 fillers on the right, for 28 items in all.
        int maxRows = Math.max(leftColumn.size(), rightColumn.size());
        for(int r = 0; r < maxRows; r++) {
            if (r < leftColumn.size()) {
                items.add(leftColumn.get(r));
            } else {
                items.add(new ListItemModel("placeholder", "").setType(8));
            }

            if (r < rightColumn.size()) {
                items.add(rightColumn.get(r));
            } else {
                items.add(new ListItemModel("placeholder", "").setType(8));
            }
        }
        return items;
    }

    /**
     * Reopens the last step before the frozen trailing steps; for example, 6 nodes with 2 trailing
     * opens index 3. If the trailing count covers every node, the index is negative and nothing
     * opens.
     */
    public void editPreviousStep() {
        if (recordManager == null) {
            return;
        }
        List<GNode> nodes = recordManager.getStepNodes();
        if (nodes == null || nodes.size() == 0) {
            return;
        }
        int frozenTailCount = recordManager.getTrailingCount();
        int index = nodes.size() - 1 - frozenTailCount;
        if (index > -1) {
            GNode val = nodes.get(index);
            ShortcutPageRecord record;
            long did = val.getDataId();
            // A positive data id looks the record up by id among all records; otherwise the node's
            // data index selects it.
            if (did > 0) {
                record = MixShortcutConfig.getShortcutPageRecordById(recordManager.getRecords(), did);
            } else {
                record = recordManager.getRecordAt(val.getDataIndex());
            }
            if (record != null) {
                openStepEditor("", index, nodes, record, false);
            }
        }
    }

    public Context context;

    public void setRecordOverlay(RecordOverlay ro) {
        this.recordOverlay = ro;
    }

    /**
     * Recording continues only while an overlay is set and reports that it needs to go on.
     */
    public final boolean isRecording() {
        return recordOverlay != null && recordOverlay.needContinueRecord();
    }

    public final void saveAndFinishRecord() {
        if (recordOverlay != null) {
            recordOverlay.saveAndFinish();
        }
    }

    public final void finishOverlay() {
        if (recordOverlay != null) {
            recordOverlay.finish();
        }
    }

    public final void showRecordOverlay() {
        if (recordOverlay != null) {
            recordOverlay.show();
        }
    }

    public final void hideRecordOverlay() {
        if (recordOverlay != null) {
            recordOverlay.hide();
        }
    }

    public void setRecordManager(ShortcutRecorder srm) {
        this.recordManager = srm;
    }

    public void openStepEditor(String key, int index, List<GNode> graph, ShortcutPageRecord record, boolean isAdd) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        try {
            Intent i = new Intent(context, CustomShortcutStepEditorOverlay.class);
            i.putExtra("custom_shortcut_id", recordManager.getShortcutId());
            i.putExtra("shortcut_page_record_data", gson.toJson(record));
            // The node's own graph index is sent, not its list position; onResult finds the node
            // by the same getIndex value.
            i.putExtra("shortcut_page_graph_index", graph.get(index).getIndex());
            i.putExtra("shortcut_graph", gson.toJson(graph));
            i.putExtra("in_record", true);
            i.putExtra("is_add", isAdd);
            i.putExtra("frozen_tail_count", recordManager.getTrailingCount());
            i.putExtra("service_type", 7);
            i.putExtra("service_id", "" + recordManager.getShortcutId());
            if (captureActions.contains(key) && isAdd) {
                i.putExtra("capture_first", true);
            }
            if (actionKeyMap.containsKey(key) && isAdd) {
                i.putExtra("add_key", actionKeyMap.getOrDefault(key, ""));
            }
            // The hide comes after the start call, so if starting throws, the record overlay stays
            // visible.
            ComponentManager.startOverlayForResult(context, i, this);
            hideRecordOverlay();
        } catch(Exception e) {

        }
    }

    @Override
    public void onResult(OverlayResult result) {
        // Only an OK result with data is applied. Any other result, a parse failure or an index
        // not found in the returned graph falls through to the return-to-overlay step at the end.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            try {
                Gson gson = new Gson();
                String spr = result.getData().getStringExtra("shortcut_page_record_data");
                int nodeIndex = result.getData().getIntExtra("shortcut_page_graph_index", -1);
                String graphStr = result.getData().getStringExtra("shortcut_graph");
                boolean isAdd = result.getData().getBooleanExtra("is_add", false);
                int[] deleteIndexes = result.getData().getIntArrayExtra("delete_graph_index_array");
                result.getData().getParcelableArrayListExtra("shortcut_variate_list");

                // Plain Gson is used here, without the @Expose filter applied when sending.
                ShortcutPageRecord r = gson.fromJson(spr, ShortcutPageRecord.class);
                List<GNode> graph = gson.fromJson(graphStr, new TypeToken<List<GNode>>() {
                }.getType());
                if (r != null && graph != null && graph.size() > 0) {
                    // A record that reports its chain configuration unloaded loads its selector
                    // configuration before it is inserted or tested.
                    if(!r.isChainConfLoaded()) {
                        r.loadSelectorConf();
                    }
                    GNode node = null;
                    // Picks the first node whose getIndex equals the returned index; the default
                    // of -1 from a missing extra matches only a node with that index.
                    for (GNode temp : graph) {
                        if (temp.getIndex() == nodeIndex) {
                            node = temp;
                            break;
                        }
                    }
                    if (node != null) {
                        // A missing delete array becomes empty, so deleteThenContinue always
                        // receives a list.
                        deleteIndexes = deleteIndexes == null ? new int[0] : deleteIndexes;
                        deleteThenContinue(Arrays.stream(deleteIndexes).boxed().collect(Collectors.toList()), node, r, isAdd);
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
        // 如果当前正在录制的话，就弹出录制器，不管是添加还是修改
        if (isRecording()) {
            showRecordOverlay();
        } else {
            saveAndFinishRecord();
        }

    }

    /**
     * Removes the listed steps first, then continues. An edited step is inserted and the overlay
     * is shown at once. An added step keeps the overlay hidden and is inserted and tested by
     * runNodeTest 100 ms later, which returns to the overlay itself.
     */
    public final void deleteThenContinue(List<Integer> deleteIndex, GNode node, ShortcutPageRecord r, boolean isAdd) {
        recordManager.removeStepsByIndex(deleteIndex);
        if (isAdd) {
            hideRecordOverlay();
            mainHandler.postDelayed(() -> {
                runNodeTest(node, r);
            }, 100);
        } else {
            showRecordOverlay();
            recordManager.insertStep(node, r);
        }
    }

    /**
     * The step is inserted before any test, so it stays in the recording whatever the test result.
     * Steps that cannot be tested return straight to the overlay, or save and finish.
     */
    private void runNodeTest(GNode node, ShortcutPageRecord r) {
        recordManager.insertStep(node, r);
        if (!isTestableAction(r)) {
            if (isRecording()) {
                showRecordOverlay();
            } else {
                saveAndFinishRecord();
            }
            return;
        }

        // The test runs on a copy made by a JSON round trip, so the 50 ms wait and the -1 maximum
        // set here do not change the inserted node.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        GNode testCopy = gson.fromJson(gson.toJson(node), GNode.class);
        testCopy.setBeforeWaitTime(50);
        testCopy.setBeforeWaitTimeMax(-1);

        // whenComplete runs whether the test succeeds or fails under the 3000 ms timeout given to
        // the runner. The overlay work is posted to the main handler because completion can arrive
        // on another thread.
        testNode(testCopy, r, 3000).whenComplete((res, ex) -> {
            mainHandler.post(() -> {
                if (isRecording()) {
                    showRecordOverlay();
                } else {
                    saveAndFinishRecord();
                }
            });
        });
    }

    /**
     * Five action codes are excluded from the post-add test; every other action counts as
     * testable.
     */
    public final boolean isTestableAction(ShortcutPageRecord r) {
        int a = r.getAction();
        return a != 17 && a != 26 && a != 28 &&
                a != 23 && a != 24;
    }

    /**
     * Runs one record and node through AutomationThread with the variables loaded for the shortcut
     * id. It uses the owner directory for service type 7 and that id as a string, the same type
     * and id that openStepEditor sends as service_type and service_id.
     */
    public final CompletableFuture<Boolean> testNode(GNode node, ShortcutPageRecord r, long timeout) {
        List vars = shortcutFileStore.loadVariates(recordManager.getShortcutId());
        File workingDir = ShortcutManager3.getOwnerDir(context, 7, recordManager.getShortcutId() + "");
        return AutomationThread.executeRecord(7, recordManager.getShortcutId() +"", RpaManager.getCurrentStore(), r, node, vars, workingDir, timeout);
    }
}
