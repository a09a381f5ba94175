/*
 * Shows a small draggable floating panel for debugging one stored custom shortcut. It loads the
 * shortcut by id on a background thread and parses its JSON into page-record and graph-node pairs
 * kept in mShortcutRecordList. It then lists them as step rows followed by a record footer. Every
 * step action reads that shared list: reorders are saved from it, edits merge into a config
 * rebuilt from it, recording gets insert offsets from its size, and runs pack it into a mix
 * shortcut. Runs and recordings hand off to other overlays and close this one. Edits, deletes and
 * drags reload the list from storage.
 */
package pcg.talkbackplus.shortcut.debug;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.OverlayShortcutDebugBinding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.PopupListWindow;
import com.velsatro.widget.ToastUtils;

import app.entry.ShortcutDebugEntry;
import app.service.ShortcutManager3;
import app.util.DeviceUtils;
import util.ListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.setting.shortcut.CustomShortcutStepEditorOverlay;
import pcg.talkbackplus.setting.variate.VariateManageOverlay;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;
import pcg.talkbackplus.shortcut.ShortcutUtils;
import pcg.talkbackplus.shortcut.record.RecordOverlay;
import pcg.talkbackplus.skill.entry.VirtualEntry;

public class ShortcutDebugOverlay extends LifecycleOverlay {
    private final String TAG = "ShortcutDebugOverlay";
    private OverlayShortcutDebugBinding mDebugOverlayBinding;
    private PopupListWindow mPopupActionWindow;
    private ShortcutManager3 mShortcutService;
    private CustomShortcut mCustomShortcut;
    private ShortcutDebugStepAdapter mShortcutDebugStepAdapter;
    /**
     * Each pair holds the page record first and its graph node second, in graph order. Index i
     * matches step row i in the adapter, and the footer row comes after the last step.
     */
    private List<Pair<ShortcutPageRecord, GNode>> mShortcutRecordList;
    /**
     * Entered at the end of onCreate and left in onFinish.
     */
    private ShortcutDebugEntry debugOverlayEntry;
    /**
     * Initial row to select, taken from the "position" extra; -1 means none. It is applied only
     * when the adapter is first created.
     */
    private int position;

    /**
     * @param startIndex from start index to end.
     */
    private void performShortcut(int startIndex) {
        // A negative start is treated as the first step.
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (mShortcutRecordList == null || mShortcutRecordList.size() == 0) {
            return;
        }
        // A start past the last step does nothing. With 3 steps, index 3 (the footer row) returns
        // here.
        if (startIndex > mShortcutRecordList.size() - 1) {
            return;
        }
        // The count covers the rest of the list. With 5 steps and start 2, executeCount is 3, so
        // steps 2, 3 and 4 run.
        performShortcut(startIndex, mShortcutRecordList.size() - startIndex);
    }

    /**
     * @param startIndex   from start index to end.
     * @param executeCount need execute count.
     */
    private void performShortcut(int startIndex, int executeCount) {
        if (mCustomShortcut == null) {
            return;
        }
        // The whole step list is packed into the shortcut, not just the chosen range. The start
        // and count travel separately in the intent.
        List<GNode> graphList = ListUtils.newArrayList();
        List<ShortcutPageRecord> recordList = ListUtils.newArrayList();
        for (int i = 0; i < mShortcutRecordList.size(); ++i) {
            Pair<ShortcutPageRecord, GNode> item = mShortcutRecordList.get(i);
            graphList.add(item.second);
            recordList.add(item.first);
        }
        MixShortcutConfig mixShortcutConfig = new MixShortcutConfig();
        mixShortcutConfig.setGraph(graphList);
        mixShortcutConfig.setPageRecordList(recordList);
        Shortcut shortcut = mixShortcutConfig.createShortcut();
        // Runs as a mixed shortcut with the stored auto-skip flag and no return to the app home
        // first. It uses service type 7 with the shortcut id, the same pair prepareShortcut uses
        // to find the working directory.
        shortcut.setType(Shortcut.TYPE_MIX);
        shortcut.setAutoSkip(mCustomShortcut.isAutoSkip());
        shortcut.setNeedBackAppHomeFirst(false);
        shortcut.setServiceType(7);
        shortcut.setServiceId("" + mCustomShortcut.getId());
        prepareShortcut(shortcut);
        // If the variable list cannot be parsed, the error is swallowed and this call sets no
        // variables.
        try {
            shortcut.setVariateList(Shortcut.parseVariateList(mCustomShortcut.variate_list));
        } catch (Exception e) {
        }
        // Dispatches and closes only when the assistant service is enabled. Otherwise nothing
        // happens and the panel stays open.
        if (AssistantService.isServiceEnabled(getContext())) {
            Intent intent = new Intent(getContext(), ShortcutExecuteOverlay.class);
            Gson gson = new Gson();
            intent.putExtra("shortcut_id", mCustomShortcut.getId());
            intent.putExtra("service_id", "" + mCustomShortcut.getId());
            intent.putExtra("service_type", 7);
            // Serialized with a default Gson that includes all fields, unlike saving, which writes
            // only exposed fields.
            intent.putExtra("shortcut_data", gson.toJson(shortcut));
            intent.putExtra("start_position", startIndex);
            intent.putExtra("execute_count", executeCount);
            TalkbackplusApplication.getInstance().sendIntent(intent, null);
            finish();
        }
    }

    public ShortcutDebugOverlay(Context context) {
        super(context);
        mShortcutRecordList = ListUtils.newArrayList();
    }

    /**
     * Runs on the loadData background thread. It parses shortcut_data, pairs each graph node with
     * the page record whose id matches the node's data id, and returns one type-1 row per step
     * plus a type-2 footer. Any exception, such as bad JSON or a node with no matching record,
     * returns an empty list.
     */
    private List<QuickAdapter.ListItemModel> createCustomShortcutStepListData(CustomShortcut customShortcut) {
        List<QuickAdapter.ListItemModel> list = ListUtils.newArrayList();
        if (customShortcut == null) {
            return list;
        }
        Gson gson = new Gson();
        try {
            MixShortcutConfig mixShortcutConfig = gson.fromJson(customShortcut.shortcut_data, MixShortcutConfig.class);
            Collection<GNode> gNodes = mixShortcutConfig.getGraph();
            // Cleared only after the JSON parse succeeds, so a parse failure leaves the previous
            // pairs in place.
            mShortcutRecordList.clear();
            List<QuickAdapter.ListItemModel> models = gNodes.stream().map(gNode -> {
                ShortcutPageRecord shortcutPageRecord = MixShortcutConfig.getShortcutPageRecordById(mixShortcutConfig.getPageRecordList(), gNode.getDataId());
                Pair<ShortcutPageRecord, GNode> pair = new Pair<>(shortcutPageRecord, gNode);
                mShortcutRecordList.add(pair);
                // The row key is the page record id, and the row data is the same pair object
                // stored in mShortcutRecordList.
                return new QuickAdapter.ListItemModel("" + shortcutPageRecord.getId(), "")
                        .setType(1).setData(pair);
            }).collect(Collectors.toList());
            // The footer goes last, so step rows fill indices 0 to n-1, in line with
            // mShortcutRecordList.
            models.add(new QuickAdapter.ListItemModel("record", "").setType(2));
            return models;
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Drags the whole overlay window by the finger's offset from where it went down, in raw screen
     * coordinates.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean touching;
        public float downRawX;
        public float downRawY;
        public int startWindowX;
        public int startWindowY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // The window position is stored at touch-down so each move is measured from
                    // the start, not added up step by step.
                    startWindowX = getWindowLayoutParams().x;
                    startWindowY = getWindowLayoutParams().y;
                    // Consuming ACTION_DOWN is what lets this listener receive the later MOVE and
                    // UP events.
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    WindowManager.LayoutParams windowLayoutParams = getWindowLayoutParams();
                    // Only the right edge is clamped; x may go negative. With screen 1080, width
                    // 525 and x 700, 700+525 exceeds 1080, so x becomes 555.
                    int x = (int) (startWindowX + dx);
                    windowLayoutParams.x = ((x + windowLayoutParams.width) > getScreenWidth())
                            ? getScreenWidth() - windowLayoutParams.width : x;
                    // The top edge is floored at 0, and there is no bottom limit.
                    windowLayoutParams.y = Math.max(0, (int) (startWindowY + dy));
                    getWindowManager().updateViewLayout(getDecor(), windowLayoutParams);
                    return false;
                default:
                    return false;
            }
            return false;
        }
    };

    private void saveCustomShortcutShortcut(CustomShortcut customShortcut) {
        if (customShortcut == null) {
            return;
        }
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        List<GNode> gNodes = mShortcutRecordList.stream().map(pair -> pair.second)
                .collect(Collectors.toList());
        List<ShortcutPageRecord> pageRecords = mShortcutRecordList.stream().map(pair -> pair.first)
                .collect(Collectors.toList());
        MixShortcutConfig config = new MixShortcutConfig();
        config.setGraph(gNodes);
        config.setPageRecordList(pageRecords);
        customShortcut.setPackageNameList(config.getOpenAppPackageNames());
        customShortcut.shortcut_data = gson.toJson(config);
        mShortcutService.updateShortcut(customShortcut);
    }

    /**
     * Uses the adapter's selected row, not an index passed in. The step is removed by shortcut id
     * and position, then the list is reloaded. Failures, such as no adapter or no shortcut yet,
     * are swallowed.
     */
    private void deleteSelectedStep() {
        try {
            int position = mShortcutDebugStepAdapter.getSelectedPosition();
            // 移除步骤
            ShortcutUtils.getInstance().removeStep(mCustomShortcut.getId(), position);
            // 重新加载自定义列表
            loadData(mCustomShortcut.getId());
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the step editor for the step at position. It passes the page record, the node's graph
     * index, the full graph (exposed fields only) and the service identity. On an OK result with
     * data, the returned graph is merged, saved and reloaded.
     */
    private void editStep(int position) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        try {
            List<GNode> gNodes = mShortcutRecordList.stream().map(item -> item.second)
                    .collect(Collectors.toList());
            ShortcutPageRecord pageRecord = mShortcutRecordList.get(position).first;
            // The editor gets the node's own getIndex value, which is read separately from its
            // list position.
            int index = gNodes.get(position).getIndex();
            Intent intent = new Intent(getContext(), CustomShortcutStepEditorOverlay.class);
            intent.putExtra("custom_shortcut_id", mCustomShortcut.getId());
            intent.putExtra("shortcut_page_record_data", gson.toJson(pageRecord));
            intent.putExtra("shortcut_page_graph_index", index);
            intent.putExtra("shortcut_graph", gson.toJson(gNodes));
            intent.putExtra("service_type", 7);
            intent.putExtra("service_id", "" + mCustomShortcut.getId());
            // The callback rebuilds its config from mShortcutRecordList as it is when the result
            // arrives, not when the editor opened.
            ComponentManager.startOverlayIntentForResult(getContext(), intent, (OverlayResult result) -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    try {
                        MixShortcutConfig config = new MixShortcutConfig();
                        config.setGraph(mShortcutRecordList.stream().map(item -> item.second).collect(Collectors.toList()));
                        config.setPageRecordList(mShortcutRecordList.stream().map(item -> item.first).collect(Collectors.toList()));
                        ShortcutUtils.applyGraphFromIntent(mCustomShortcut.getId(), result.getData(), config);
                        // step_count is recomputed from the merged graph size before saving.
                        mCustomShortcut.step_count = config.getGraph().size();
                        mCustomShortcut.shortcut_data = gson.toJson(config);
                        mCustomShortcut.setPackageNameList(config.getOpenAppPackageNames());
                        mShortcutService.updateShortcut(mCustomShortcut);
                        loadData(mCustomShortcut.getId());
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * @param position    index at which the recorded steps are inserted.
     * @param recordCount number of steps to record, -1 for no limit.
     */
    private void startRecordAt(int position, int recordCount) {
        // Opens the recorder for this shortcut and closes the panel. frozen_tail_count is the
        // number of existing steps after the insert point. With 5 steps, inserting above step 2
        // gives a tail of 3, and inserting below step 4 (position 5) gives a tail of 0.
        Intent intent = new Intent(getContext(), RecordOverlay.class);
        intent.putExtra("custom_shortcut_id", mCustomShortcut.getId());
        intent.putExtra("record_count", recordCount);
        intent.putExtra("frozen_tail_count", mShortcutRecordList.size() - position);
        intent.putExtra("finish_open", "shortcut_debug_overlay");
        ComponentManager.startOverlayIntent(getContext(), intent);
        finish();
    }

    /**
     * 追加录制步骤
     */
    private void startRecordContinue() {
        // Appending records at the end with no step limit, so the frozen tail is 0.
        startRecordAt(mShortcutRecordList.size(), -1);
    }

    /**
     * Must run on the main thread; loadData posts it there. The first call creates and wires the
     * adapter and applies the initial selection once. Later calls only replace the shortcut and
     * rows and refresh the whole list.
     */
    private void updateListView(List<QuickAdapter.ListItemModel> listItemModels) {
        if (mShortcutDebugStepAdapter == null) {
            mShortcutDebugStepAdapter = new ShortcutDebugStepAdapter(listItemModels);
            if (position != -1) {
                mShortcutDebugStepAdapter.setSelectedPosition(position);
            }
            mShortcutDebugStepAdapter.setShortcut(mCustomShortcut);
            mShortcutDebugStepAdapter.bindRecyclerView(mDebugOverlayBinding.shortcutList);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            mDebugOverlayBinding.shortcutList.setLayoutManager(layoutManager);
            mDebugOverlayBinding.shortcutList.setAdapter(mShortcutDebugStepAdapter);
            mShortcutDebugStepAdapter.setListener(new ShortcutDebugStepAdapter.StepListener() {
                @Override
                public void onDragStart() {
                    hideStepActionWindow();
                }

                @Override
                public void onDragEnd() {
                    // After a drag, the new order is saved and then reloaded, so the rows are
                    // rebuilt from what was stored.
                    saveCustomShortcutShortcut(mCustomShortcut);
                    loadData(mCustomShortcut.getId());
                }

                @Override
                public void onItemMoved(int from, int to) {
                    // Mirrors each move the adapter reports so mShortcutRecordList keeps the
                    // displayed order until the drag ends.
                    Collections.swap(mShortcutRecordList, from, to);
                }

                @Override
                public void onDragItemSelected(int position, QuickAdapter.ListItemModel item) {
                    showStepActionWindow(position);
                }

                @Override
                public void onFooterClicked() {
                    startRecordContinue();
                }

                @Override
                public void onStepClicked(int position, QuickAdapter.ListItemModel item) {
                    editStep(position);
                }
            });
        } else {
            mShortcutDebugStepAdapter.setShortcut(mCustomShortcut);
            mShortcutDebugStepAdapter.setData(listItemModels);
            mShortcutDebugStepAdapter.notifyDataSetChanged();
        }
    }

    private void hideStepActionWindow() {
        if (mPopupActionWindow != null) {
            mPopupActionWindow.dismiss();
        }
    }

    /**
     * @param stepIndex index of the step the chosen action applies to.
     */
    private void showStepActionWindow(int stepIndex) {
        // The popup and its items are built once. The listener is replaced on every call so it
        // captures the current stepIndex.
        if (mPopupActionWindow == null) {
            mPopupActionWindow = new PopupListWindow(getContext());
            List<PopupListWindow.PopupItem> items = new ArrayList<>();
            items.add(new PopupListWindow.PopupItem("up_insert_step", "上方插入步骤"));
            items.add(new PopupListWindow.PopupItem("down_insert_step", "下方插入步骤"));
            items.add(new PopupListWindow.PopupItem("up_insert_record", "上方插入录制"));
            items.add(new PopupListWindow.PopupItem("down_insert_record", "下方插入录制"));
            items.add(new PopupListWindow.PopupItem("delete_step", "删除步骤"));
            items.add(new PopupListWindow.PopupItem("run_step", "运行该步骤"));
            items.add(new PopupListWindow.PopupItem("run_from_step", "从该步骤继续运行"));
            mPopupActionWindow.setItems(items);
            mPopupActionWindow.setWidth(DeviceUtils.dpToPx(getContext(), 140.0F));
            mPopupActionWindow.setTextStyle(2, 12);
        }
        mPopupActionWindow.setListener(new PopupListWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(PopupListWindow.PopupItem item) {
                // Insert-step options record exactly one step, and insert-record options have no
                // limit. "Up" inserts at stepIndex and "down" at stepIndex+1. Delete ignores
                // stepIndex and removes the adapter's selected row.
                switch (item.getTitle()) {
                    case "up_insert_step":
                        startRecordAt(stepIndex, 1);
                        break;
                    case "down_insert_step":
                        startRecordAt(stepIndex + 1, 1);
                        break;
                    case "up_insert_record":
                        startRecordAt(stepIndex, -1);
                        break;
                    case "down_insert_record":
                        startRecordAt(stepIndex + 1, -1);
                        break;
                    case "run_step":
                        performShortcut(stepIndex, 1);
                        break;
                    case "run_from_step":
                        performShortcut(stepIndex);
                        break;
                    case "delete_step":
                        deleteSelectedStep();
                        break;
                }
                mPopupActionWindow.dismiss();
            }
        });
        mPopupActionWindow.show(Gravity.CENTER);
    }

    /**
     * Ids of 0 or less are ignored, which covers the -1 default from getLongExtra. The store read
     * and row building happen off the main thread, and the title and list update are posted to
     * main.
     */
    private void loadData(long customShortcutId) {
        if (customShortcutId <= 0) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            CustomShortcut shortcut = mShortcutService.getCustomShortcut(customShortcutId);
            // Assigned before the null check, so a missing shortcut clears mCustomShortcut.
            // Actions that test it then return early.
            mCustomShortcut = shortcut;
            if (shortcut == null) {
                TalkbackplusApplication.getInstance().postToMain(() -> {
                    ToastUtils.showText(getContext(), "流程已失效");
                });
                return;
            }
            List<QuickAdapter.ListItemModel> list = createCustomShortcutStepListData(shortcut);
            TalkbackplusApplication.getInstance().postToMain(() -> {
                mDebugOverlayBinding.debugText.setText(mCustomShortcut.alias);
                updateListView(list);
            });
        });
    }

    private void openApp() {
        if (AssistantService.isServiceEnabled(getContext())) {
            Intent intent = new Intent(getContext(), TabHostActivity.class);
            // Launched through the assistant service with NEW_TASK, because this overlay is not an
            // Activity.
            intent.putExtra("destination", ResourceIds.openAppDestination);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AssistantService.getInstance().handleIntent(intent);
        }
    }

    /**
     * Opens the variable manager for this shortcut (scope 0, service type 7) only while the
     * assistant is running. The result callback reloads variate_list into the in-memory shortcut,
     * and performShortcut reads it on the next run.
     */
    private void openVariateManage() {
        CustomShortcut customShortcut = mCustomShortcut;
        if (customShortcut == null) {
            return;
        }
        Intent intent = new Intent(getContext(), VariateManageOverlay.class);
        intent.putExtra("scope", 0);
        intent.putExtra("service_id", "" + customShortcut.id);
        intent.putExtra("service_type", 7);
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, result -> {
                if (mCustomShortcut != null) {
                    mCustomShortcut.variate_list = mShortcutService.loadVariatesJson(mCustomShortcut.id);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setBackHidden(true);
        setAliveOnScreenOff(true);
        mShortcutService = new ShortcutManager3(getContext().getApplicationContext());
        mDebugOverlayBinding = OverlayShortcutDebugBinding.inflate(getLayoutInflater());
        setContentView(mDebugOverlayBinding.getRoot());
        // The image shows the hidden group, and the frame and footer actions hide it again.
        mDebugOverlayBinding.imageView.setOnClickListener(v -> mDebugOverlayBinding.group.setVisibility(View.VISIBLE));
        mDebugOverlayBinding.rightPanel.setOnClickListener(v -> finish());
        mDebugOverlayBinding.leftPanel.setOnClickListener(v -> {
            openApp();
            finish();
        });
        mDebugOverlayBinding.footerLayout.setOnClickListener(v -> {
            openVariateManage();
            mDebugOverlayBinding.group.setVisibility(View.GONE);
        });
        mDebugOverlayBinding.frameLayout.setOnClickListener(v -> mDebugOverlayBinding.group.setVisibility(View.GONE));
        // Runs from the selected step to the end. With no adapter, or no selection (-1), it starts
        // at 0.
        mDebugOverlayBinding.actionLayout.setOnClickListener(view -> performShortcut(Math.max(mShortcutDebugStepAdapter != null ? mShortcutDebugStepAdapter.findSelectedIndex() : 0, 0)));
        // Runs only the selected step, defaulting to step 0 as above.
        mDebugOverlayBinding.toolbarLayout.setOnClickListener(view -> performShortcut(Math.max(mShortcutDebugStepAdapter != null ? mShortcutDebugStepAdapter.findSelectedIndex() : 0, 0), 1));
        mDebugOverlayBinding.statusLayout.setOnClickListener(v -> deleteSelectedStep());
        Intent intent = getIntent();
        boolean needPerformGlobalHome = false;
        if (intent != null) {
            needPerformGlobalHome = intent.getBooleanExtra("need_perform_global_home", false);
            if (intent.hasExtra("custom_shortcut_id")) {
                long customShortcutId = intent.getLongExtra("custom_shortcut_id", -1);
                loadData(customShortcutId);
            }
            // Read after loadData starts. The adapter that applies it is created only in the
            // posted main-thread update.
            position = intent.getIntExtra("position", -1);
        }
        // Sizes and centers the window before the drag listener is attached.
        resetWindowLayoutParams();
        if (AssistantService.isServiceEnabled(getContext())) {
            // Pressing home happens only when the extra asks for it and the service is enabled.
            if (needPerformGlobalHome) {
                AssistantService.getInstance().performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            }
        }
        getDecor().setOnTouchListener(mTouchListener);
        Intent entryIntent = getIntent();
        VirtualEntry entry = null;
        String awakeBy = null;
        if (entryIntent != null) {
            entry = entryIntent.getParcelableExtra("entry");
            awakeBy = entryIntent.getStringExtra("awake_by");
        }
        // Built from the optional entry extra, and tagged with awake_by only when it is non-empty.
        debugOverlayEntry = new ShortcutDebugEntry(getContext(), entry);
        if (!TextUtils.isEmpty(awakeBy)) {
            debugOverlayEntry.setAwakeBy(awakeBy);
        }
        debugOverlayEntry.onEnter(null);
    }

    @Override
    public void onFinish() {
        // Leaves the entry before the base class tears down the overlay.
        debugOverlayEntry.onLeave(null);
        super.onFinish();
    }

    @Override
    public void onScreenRotationChange(int rotation) {
        super.onScreenRotationChange(rotation);
        // The window is re-centered because the screen size changes with rotation.
        resetWindowLayoutParams();
    }

    private void resetWindowLayoutParams() {
        try {
            // Measuring with 0 specs (UNSPECIFIED) gives the content's natural height. The width
            // is fixed at 200dp and the window is centered. For example, on a 1080x2340 screen
            // with width 525 and height 800, x is 277 and y is 770.
            getDecor().measure(0, 0);
            int height = getDecor().getMeasuredHeight();
            WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
            layoutParams.width = DeviceUtils.dpToPx(getContext(), 200.0F);
            layoutParams.height = height;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.x = (getScreenWidth() - layoutParams.width) / 2;
            layoutParams.y = (getScreenHeight() - height) / 2;
            // Before attachment, the params are only changed in place; they are pushed to the
            // WindowManager only when the decor is already attached.
            if (getDecor().isAttachedToWindow()) {
                getWindowManager().updateViewLayout(getDecor(), layoutParams);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the working directory from the owner directory for service type 7 and this service id.
     * If there is no directory, it is left unset.
     */
    private void prepareShortcut(Shortcut shortcut) {
        File dir = ShortcutManager3.getOwnerDir(getContext(),
                7, shortcut.getServiceId());
        if (dir == null) {
            return;
        }
        shortcut.setWorkDirPath(dir.getAbsolutePath());
    }
}
