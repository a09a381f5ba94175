/*
 * Records a user-driven automation flow. Each click, long press or swipe becomes a step, and the
 * gesture is replayed into the foreground app through the accessibility service. A step is a pair
 * of a page record and a graph node; the two are linked by the node's data id and stored in the
 * shared steps list. start() makes sure there is a shortcut and then waits for a launchable
 * activity in onAccessibilityEvent, which records an open-app step and switches to
 * STATE_RECORDING. The gesture handlers add steps before the trailingCount fixed steps at the end
 * of the list, and save() serializes the list through buildShortcut. setScreenInfo must run before
 * any gesture is recorded, because step creation and element lookup read screenSize.
 */
package pcg.talkbackplus.shortcut.record;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.Size;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import app.resources.ResourceIds;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.rpa.model.AlertInfo;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.GestureStrokeConfig;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.SelectorChain;
import com.velsatro.rpa.variate.Variate;

import app.capture.CaptureCallback;
import screenshot.ScreenshotProvider;

import util.CollectionUtils;
import util.ListUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import app.automation.AccessibilityWaiter;

import app.util.BitmapUtils;

import app.params.CompareConfig;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.shortcut.MergeSwipeDialog;
import pcg.talkbackplus.shortcut.ShortcutUtils;

import app.accessibility3.GestureHelper;

import app.model.BaseVariate;

import app.render.ElementSelectorUtils;

import app.service.VariableStoreManager;
import app.service.ShortcutManager3;

/**
 * 自定义快捷指令录制器
 */
public class ShortcutRecorder {

    /**
     * 状态定义
     */
    public static final int STATE_IDLE = 0;      // 空闲
    /**
     * Paused is 1 and recording is 2, so the numbers do not follow the life cycle; the code only
     * ever compares states for equality.
     */
    public static final int STATE_RECORDING = 2; // 录制中
    public static final int STATE_PAUSED = 1;    // 暂停
    public static final int STATE_STOPPED = 3;   // 停止

    public Context context;
    /**
     * start() leaves this at STATE_IDLE. An app launch or resume() sets STATE_RECORDING, pause()
     * sets STATE_PAUSED and stop() sets STATE_STOPPED. Nothing here sets STATE_IDLE again, so a
     * stopped recorder cannot be started again. Steps are recorded only in STATE_RECORDING.
     */
    public int state = STATE_IDLE;

    // 当前录制的短指令信息
    public CustomShortcut shortcut;
    public ShortcutManager3 database;

    // 当前应用信息
    public String packageName;
    public String appName;
    public String appVersion;

    // 屏幕信息
    public Size screenSize;
    public int screenRotation;

    // 录制的步骤列表
    public List<Pair<ShortcutPageRecord, GNode>> steps;

    /**
     * Optional; every notification checks it for null first.
     */
    public StepListener listener;

    /**
     * Receives accessibility events only while state is STATE_RECORDING. It also provides the
     * sleep between gesture segments, and stop() ends its waiting.
     */
    public AccessibilityWaiter eventHandler = new AccessibilityWaiter();// 无障碍事件处理器

    public ScreenshotProvider capturer;

    /**
     * Set by start() and cleared when the first launchable activity comes to the front, or by
     * resume() from idle. It marks the wait for the app launch and is separate from
     * STATE_RECORDING.
     */
    public boolean recording = false;

    /**
     * Single-threaded; stop() shuts it down and nothing in this class recreates it.
     */
    public ExecutorService executor; // 执行器

    /**
     * Number of fixed steps kept at the end of steps. New steps go in front of them, and
     * removeLastStep and markExtraStep skip over them.
     */
    public int trailingCount;

    public VariableStoreManager snapshotStore;

    /**
     * The database and the variable store get the application context, so they are tied to the
     * application rather than to the context passed in.
     */
    public ShortcutRecorder(Context context) {
        this.context = context;
        this.database = new ShortcutManager3(context.getApplicationContext());
        this.executor = Executors.newSingleThreadExecutor();
        this.snapshotStore = new VariableStoreManager(this.context.getApplicationContext());
    }

    /**
     * A variate is kept if its scope is 2 or if any step refers to its key. buildShortcut drops
     * the rest.
     */
    public static boolean isRemovable(Set keySet, BaseVariate item) {
        return item.getScope() != 2 && !keySet.contains(item.getKeyString());
    }

    public static String getAlias(CustomShortcut shortcut) {
        return shortcut.alias;
    }

    public static GNode getNode(Pair<ShortcutPageRecord, GNode> pair) {
        return pair.second;
    }

    public static ShortcutPageRecord getRecord(Pair<ShortcutPageRecord, GNode> pair) {
        return pair.first;
    }

    /**
     * The id is the node's index as text. The label is the node's number (its 1-based position,
     * set by collectFollowingSwipes) followed by the action name, e.g. "3 " plus the action text.
     */
    public static QuickAdapter.ListItemModel toListItem(GNode gNode) {
        return new QuickAdapter.ListItemModel(gNode.getIndex() + "",
                gNode.getNumber() + " " + ShortcutPageRecord.actionToString(gNode.getAction()));
    }

    /**
     * Runs after the merge dialog. Only a true answer removes anything. Every step whose node
     * index is among the swipes is removed, and the click record is then marked as needing to
     * scroll, so the click's own search replaces the removed swipes.
     */
    private void removeMergedSteps(LinkedList<GNode> swipes, ShortcutPageRecord parent, Boolean confirmed) {
        if (confirmed) {
            List<Integer> indexes = swipes.stream().map(GNode::getIndex).collect(Collectors.toList());
            Set<Integer> set = new HashSet<>(indexes);
            for (int i = 0; i < steps.size(); i++) {
                if (set.contains(steps.get(i).second.getIndex())) {
                    // Decrementing i offsets the shift after removal, so the next element is not
                    // skipped.
                    steps.remove(i);
                    i--;
                }
            }
            parent.setNeedScroll(true);
            if (listener != null) {
                listener.onStepsRemoved();
            }
        }
    }

    /**
     * Passed to exceptionally() so that a failed or dismissed dialog is ignored.
     */
    public static Void ignoreError(Throwable throwable) {
        return null;
    }

    /**
     * The dialog title changes when the click record already scrolls. The step removal runs only
     * once the dialog's future completes.
     */
    private void showMergeDialog(List<QuickAdapter.ListItemModel> dataList, ShortcutPageRecord first, LinkedList<GNode> swipes) {
        new MergeSwipeDialog(context)
                .showMergeConfirm(dataList, context.getString(
                        (first.needScroll() ? ResourceIds.merge_swipe_title_scroll : ResourceIds.merge_swipe_title)))
                .thenAccept(confirmed -> removeMergedSteps(swipes, first, confirmed)).exceptionally(ShortcutRecorder::ignoreError);
    }

    /**
     * Joins a graph node to its page record through the node's data id. It returns null when no
     * record matches, and loadShortcut filters those out.
     */
    public static Pair<ShortcutPageRecord, GNode> pairWithRecord(Map<Long, ShortcutPageRecord> map, GNode node) {
        ShortcutPageRecord record = map.getOrDefault(node.getDataId(), null);
        if (record != null) {
            return new Pair<>(record, node);
        }
        return null;
    }

    /**
     * Used by save() to convert stored variates, with the current shortcut id as text; it needs
     * shortcut to be non-null.
     */
    private BaseVariate toRunStep(Variate variate) {
        return BaseVariate.createFromVariate(7, "" + shortcut.id, variate);
    }

    /**
     * Completes with true only when a bitmap was captured. A failed or missing capture gives null,
     * which becomes false.
     */
    public static void completeWithBitmap(CompletableFuture completableFuture, Bitmap bitmap) {
        completableFuture.complete(bitmap != null);
    }

    /**
     * Turns a capture error into false, so the snapshot future never completes exceptionally.
     */
    public static Void completeFalse(CompletableFuture completableFuture, Throwable throwable) {
        completableFuture.complete(false);
        return null;
    }

    /**
     * Posted five seconds after a capture starts. It fails the future only if the callback has not
     * completed it yet; once the future is done, later completions have no effect.
     */
    public static void timeoutCapture(CompletableFuture future) {
        if (!future.isDone()) {
            future.completeExceptionally(new TimeoutException("capture timeout"));
        }
    }

    /**
     * Writes the element tree's text form as UTF-8 to the layout file for this shortcut id and
     * step id. It returns false for a null tree or any write error. The parameter named shortcut
     * is an id.
     */
    public static boolean saveElementInfo(Context context, ElementInfo elementInfo, long shortcut, long stepId) {
        if (elementInfo != null) {
            String content = elementInfo.toString();
            File file = ShortcutUtils.getInstance().getLayoutFile(shortcut, stepId);
            try {
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(content.getBytes(StandardCharsets.UTF_8));
                }
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Defaults for a dialog step: type 4, shown for 3000 ms, with the first button yielding false
     * and the second true.
     */
    public static AlertInfo createAlertInfo() {
        AlertInfo alertInfo = new AlertInfo();
        alertInfo.setType(4);
        alertInfo.setShowTime(3000);
        alertInfo.setFirstButtonResult(false);
        alertInfo.setSecondButtonResult(true);
        return alertInfo;
    }

    /**
     * The record id comes from the current time in milliseconds, and the node keeps it as its data
     * id, which is the only link between the two. The node waits 500 ms before running, stops the
     * flow on failure and moves to the next step on success. Picture, color-click and condition
     * steps search by scrolling.
     */
    public static Pair<ShortcutPageRecord, GNode>  createStepPair(CustomShortcut shortcut, String packageName, String appName, int action, Size size, int rotation) {
        ShortcutPageRecord record = new ShortcutPageRecord();
        record.setAction(action);
        record.setIncludeNotImportantViews(true);
        record.setId(System.currentTimeMillis());
        record.setShortcutType(11);
        record.setPackageName(packageName);
        record.setApplicationName(appName);
        record.setScreenWidth(size.getWidth());
        record.setScreenHeight(size.getHeight());
        record.setScreenRotation(rotation);
        record.setShortcutId(shortcut.id);
        if (record.getAction() == ShortcutPageRecord.ACTION_SHOW_DIALOG) {
            record.setAlertInfo(createAlertInfo());
        }
        if (action == ShortcutPageRecord.ACTION_PICTURE || action == ShortcutPageRecord.ACTION_COLOR_CLICK || action == ShortcutPageRecord.ACTION_CONDITION) {
            record.setScrollType(ShortcutPageRecord.SCROLL_TYPE_FIND);
        }
        GNode gNode = new GNode();
        gNode.setAction(action);
        gNode.setBeforeWaitTime(500);
        gNode.setDataId(record.getId());
        gNode.setFail(GNode.INDEX_STOP);
        // Pre-increment changes the shortcut: if last_step_index was 4, this node gets 5 and the
        // field becomes 5, so each created step has a new index.
        gNode.setIndex(++shortcut.last_step_index);
        gNode.setSuccess(GNode.INDEX_NEXT);
        gNode.setCreateByRecord(true);
        return new Pair<>(record, gNode);
    }

    /**
     * Builds a new list of the nodes in step order. It gives an empty list, not null, when steps
     * has not been created.
     */
    @Nullable
    public List<GNode> getStepNodes() {
        return steps != null ?  steps.stream().map(ShortcutRecorder::getNode).collect(Collectors.toList()) : ListUtils.newList();
    }

    /**
     * Walks the list from last to first and sets each visited node's number to its 1-based
     * position. After the target node is found, it collects the gesture steps just before it,
     * nearest first, and stops at the first step of another kind. Example: [open, swipe A, swipe
     * B, click] with the click as target gives [B, A]; open gets number 1 and ends the walk. Steps
     * after the target are numbered but not collected.
     */
    public LinkedList<GNode> collectFollowingSwipes(GNode replacable) {
        LinkedList<GNode> collected = new LinkedList<>();
        List<GNode> allNodes = getStepNodes();
        if (allNodes != null && allNodes.size() > 0) {
            boolean trigger = false;
            for (int i =  allNodes.size() - 1; i > -1; i--) {
                GNode gNode = allNodes.get(i);
                gNode.setNumber(i + 1);
                if (gNode.getIndex() == replacable.getIndex()) {
                    trigger = true;
                } else if (trigger) {
                    if (gNode.getAction() != ShortcutPageRecord.ACTION_DISPATCH_GESTURE) {
                        return collected;
                    }
                    collected.add(gNode);
                }
            }
        }
        return collected;
    }

    public int getStepCount() {
        return this.steps != null ? steps.size() : 0;
    }

    /**
     * Takes a fresh element tree of the active window from the service. It returns null when the
     * service has no active window root.
     */
    @Nullable
    public ElementInfo getRootElement() {
        AccessibilityNodeInfo rootNode = AssistantService.getInstance().getRootInActiveWindow();
        if (rootNode == null) {
            return null;
        }
        return new ElementInfo(rootNode, true, true, 0);

    }

    /**
     * Returns null for an index outside the list, including when steps is null, because the count
     * is then 0.
     */
    @Nullable
    public ShortcutPageRecord getRecordAt(int index) {
        return index < getStepCount() && index >= 0 ? steps.get(index).first : null;
    }

    @Nullable
    public List<ShortcutPageRecord> getRecords() {
        return steps != null ? steps.stream().map(ShortcutRecorder::getRecord).collect(Collectors.toList()) : ListUtils.newList();
    }

    public int getState() {
        return this.state;
    }

    /**
     * While waiting for an app launch, each window-state change is checked. It must resolve to an
     * activity of a package that has a launch intent. When it does, the app's name and version are
     * stored, an open-app step is recorded and recording switches on. Any lookup error causes the
     * event to be skipped, and the wait continues.
     */
    public void onAccessibilityEvent(@NonNull AccessibilityEvent event) {
        if (recording) {
            // 检查是否是窗口变化事件
            int eventType = event.getEventType();
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (event.getPackageName() != null && event.getClassName() != null) {
                    String targetPackage = event.getPackageName().toString();
                    ComponentName cn = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
                    PackageManager pm = context.getPackageManager();
                    try {
                        // For a class that is not an activity, PackageManager throws
                        // NameNotFoundException; the catch below swallows it.
                        ActivityInfo info = pm.getActivityInfo(cn, 0);
                        if (info == null) {
                            // 不是activity运行到前台
                            return;
                        }
                        ApplicationInfo appInfo = pm.getApplicationInfo(targetPackage, 0);
                        Intent appIntent = pm.getLaunchIntentForPackage(targetPackage);
                        if (appIntent == null) {
                            // 该应用不可启动
                            return;
                        }
                        CharSequence sequence = appInfo.loadLabel(pm);
                        // The version and package fields must be set before recordAppLaunch,
                        // because that method and createRecordStep read them.
                        this.appVersion = pm.getPackageInfo(targetPackage, 0).versionName;
                        this.packageName = targetPackage;
                        this.appName = sequence != null ? sequence.toString() : null;
                        recordAppLaunch(targetPackage);
                        this.recording = false;
                        this.state = STATE_RECORDING;
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (this.eventHandler != null && this.state == STATE_RECORDING) {
            // Also runs for the launch event that just switched the state. The event travels as
            // message 1 on the service's main handler.
            this.eventHandler.handleEventMessage(Message.obtain(AssistantService.getInstance().getMainHandler(), 1, event));
        }
    }

    /**
     * The step is recorded before the tap is injected, so the snapshot shows the screen before the
     * click. The tap is injected in every state.
     */
    public void onClick(int x, int y) {
        Pair<ShortcutPageRecord, GNode> pair = null;
        if (state == STATE_RECORDING) {
            pair = recordAction(ShortcutPageRecord.ACTION_CLICK, x, y);
            // recordAction never returns null, so pair is non-null here; a click may be retried up
            // to 10 times.
            pair.first.setRetryCount(10);
        }
        injectClick(x, y);
        // Only a click bound to a control offers to merge the swipes that led to it. The dialog
        // opens 500 ms later, with the list already built.
        if (pair != null && pair.first.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            LinkedList<GNode> swipeList = collectFollowingSwipes(pair.second);
            if (swipeList.size() == 0) {
                return;
            }
            ShortcutPageRecord first = pair.first;
            List<QuickAdapter.ListItemModel> datalist = swipeList.stream().map(ShortcutRecorder::toListItem).collect(Collectors.toList());
            TalkbackplusApplication.getInstance().postToMainDelayed(() -> {
                showMergeDialog(datalist, first, swipeList);
            }, 500);
        }
    }

    /**
     * The tree is captured before the swipe is replayed. The whole path goes into one stroke
     * config with start time 0, and the record uses global position.
     */
    public void onSwipe(String gestureData, long duration) {
        if (state == STATE_RECORDING) {
            ElementInfo root = getRootElement();
            Pair<ShortcutPageRecord, GNode> pair = createRecordStep(ShortcutPageRecord.ACTION_DISPATCH_GESTURE);
            ShortcutPageRecord record = pair.first;
            record.setRelativePos(ShortcutPageRecord.POS_GLOBAL);
            GestureStrokeConfig config = new GestureStrokeConfig();
            config.setPathData(gestureData);
            config.setDuration(duration);
            config.setStartTime(0);
            record.setGestureStrokeConfigList(ListUtils.listOf(config));
            saveElementSnapshot(root, record.getId());
            notifyStepChanged(pair);
        }
        // Replays the swipe in every state, after any recording.
        dispatchPathGesture(gestureData, duration);
    }

    public void onLongPress(int x, int y) {
        if (state == STATE_RECORDING) {
            recordAction(ShortcutPageRecord.ACTION_LONG_CLICK, x, y);
        }
        injectLongPress(x, y);
    }

    /**
     * Only a recording session can pause; other states are left as they are.
     */
    public void pause() {
        if (state == STATE_RECORDING) {
            state = STATE_PAUSED;
        }
    }

    /**
     * A tap is sent only when the accessibility service is enabled; otherwise nothing is injected.
     */
    public void injectClick(int x, int y) {
        if (AssistantService.isServiceEnabled(context)) {
            GestureHelper.performTap(AssistantService.getInstance(), x, y, true);
        }
    }

    /**
     * Splits the path data into segments and sends each one as its own gesture that continues the
     * previous stroke. Each segment gets an equal share of the duration, and every segment except
     * the last is marked to continue. Example: 900 ms over 3 segments gives 300 ms each; 1000 ms
     * over 3 gives 333 ms each, by integer division. Sleeping one share after each dispatch keeps
     * the continuations in order, so the caller blocks for about the whole duration.
     */
    public void dispatchPathGesture(String gestureData, long duration) {
        if (AssistantService.isServiceEnabled(context)) {
            List<Path> pathSegments = ElementSelectorUtils.buildSegmentPaths(gestureData, 1, -1, null);
            GestureDescription.StrokeDescription strokeDescription = null;
            for (int i = 0;i < pathSegments.size(); i++) {
                Path path = pathSegments.get(i);
                if (strokeDescription == null) {
                    strokeDescription = new GestureDescription.StrokeDescription(path, 0, duration / pathSegments.size(), i != pathSegments.size() - 1);
                } else {
                    strokeDescription = strokeDescription.continueStroke(path, 0, duration / pathSegments.size(), i != pathSegments.size() - 1);

                }
                GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
                gestureBuilder.addStroke(strokeDescription);
                GestureDescription gestureDescription = gestureBuilder.build();
                // The callbacks only call super, and the null handler makes them run on the main
                // thread.
                AssistantService.getInstance().dispatchGesture(gestureDescription, new AccessibilityService.GestureResultCallback() {
                    @Override
                    public void onCancelled(GestureDescription gestureDescription) {
                        super.onCancelled(gestureDescription);
                    }

                    @Override
                    public void onCompleted(GestureDescription gestureDescription) {
                        super.onCompleted(gestureDescription);
                    }
                }, null);
                getEventHandler().sleepQuietly(duration / pathSegments.size());
            }

        }
    }

    /**
     * The long press is injected with a 1500 ms hold, but the recorded step uses 1200 ms.
     */
    public void injectLongPress(int x, int y) {
        if (AssistantService.isServiceEnabled(context)) {
            GestureHelper.performLongPress(AssistantService.getInstance(), x, y, 1500);
        }
    }

    /**
     * Finds the smallest element under the point and builds a selector chain for it. The step's
     * record gets a one-node inner graph with entry 0. The element tree is saved as the step's
     * snapshot and the step is added or replaced in the list.
     */
    @NonNull
    public final Pair<ShortcutPageRecord, GNode> recordAction(int action, int x, int y) {
        ElementInfo root = getRootElement();
        Pair<SelectorChain, ElementInfo> selectorInfo = findSelectorAt(root, x, y);
        Pair<ShortcutPageRecord, GNode> record = createRecordStep(action);
        ShortcutPageRecord first = record.first;
        GNode gNode = new GNode();
        gNode.setDataIndex(0);
        gNode.setAction(action);
        first.setEntryNodeIndex(0);
        first.setGraph(ListUtils.listOf(gNode));
        first.setClickPos(x, y);
        // A long press is stored as a click with a 1200 ms press time and a zero-length stroke at
        // the point; for example (100, 200) gives "M100,200L100,200".
        if (action == ShortcutPageRecord.ACTION_LONG_CLICK) {
            // 转为长按
            first.setAction(ShortcutPageRecord.ACTION_CLICK);
            gNode.setAction(ShortcutPageRecord.ACTION_CLICK);
            record.second.setAction(ShortcutPageRecord.ACTION_CLICK);
            first.setRelativePos(ShortcutPageRecord.POS_GLOBAL); // long press
            first.setClickPressTime(1200 + "");
            GestureStrokeConfig config = new GestureStrokeConfig();
            config.setPathData("M" + x + "," + y + "L" + x + "," + y);
            config.setDuration(1200);
            config.setStartTime(0);
            first.setGestureStrokeConfigList(ListUtils.listOf(config));
        }
        // The element must have text, a content description or a resource id to be used as a
        // control. Otherwise the click is replayed by coordinates, with scroll type 0.
        if (selectorInfo != null && (!TextUtils.isEmpty(selectorInfo.second.text) || !TextUtils.isEmpty(selectorInfo.second.contentDescription) || !TextUtils.isEmpty(selectorInfo.second.resourceId))) {
            SelectorChain chain = selectorInfo.first;
            first.setElementPath(selectorInfo.second.getElementPath());
            first.setSelectorChainList(ListUtils.listOf(chain));
            first.setClickMode(ShortcutPageRecord.CLICK_MODE_CONTROL);
            first.setClickControlName(chain.customName);
            first.restoreSelectorConf();
            first.setScrollType(ShortcutPageRecord.SCROLL_TYPE_FIND);
        } else {
            first.setClickMode(ShortcutPageRecord.CLICK_MODE_POS);
            first.setScrollType(0);
        }
        saveElementSnapshot(root, first.getId());
        notifyStepChanged(record);
        return record;
    }

    /**
     * The app is opened with the clear-task mode and without the usual wait before the step; its
     * icon is saved next to the shortcut's files.
     */
    public void recordAppLaunch(String targetPackage) {
        Pair<ShortcutPageRecord, GNode> pair = createRecordStep(ShortcutPageRecord.ACTION_OPEN_APP);
        ShortcutPageRecord record = pair.first;
        record.setOpenMode(ShortcutPageRecord.APP_OPEN_MODE_CLEAR_TASK);
        record.setVersion(appVersion);
        if (pair.second != null) {
            pair.second.setBeforeWaitTime(0);
        }
        saveAppIcon(targetPackage);
        notifyStepChanged(pair);
    }

    /**
     * Replaces the step whose node index matches; if several match, the last match wins. Otherwise
     * the step goes in front of the trailing steps. Example: with 5 steps and trailingCount 2, it
     * goes to position 3 and the fixed steps move to 4 and 5. The listener gets the list position.
     * Nothing happens before steps exists.
     */
    public void notifyStepChanged(Pair<ShortcutPageRecord, GNode> pair) {
        if (steps != null) {
            int index = -1;
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).second.getIndex() == pair.second.getIndex()) {
                    index = i;
                }
            }
            if (index > -1) {
                steps.remove(index);
                steps.add(index, pair);
            } else {
                // 插入到末尾固定步骤之前
                index = steps.size() - trailingCount;
                steps.add(index, pair);
            }
            if (listener != null) {
                listener.onStepUpdated(index, pair.first);
            }
        }
    }

    /**
     * Works like notifyStepChanged, but takes the record and node separately. A new round step is
     * followed at once by a round-end step, linked to it by roundId. The listener hears only about
     * the round step's position.
     */
    public void insertStep(GNode gNode, ShortcutPageRecord record) {
        if (steps != null) {
            int stepIndex = -1;
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).second.getIndex() == gNode.getIndex()) {
                    stepIndex = i;
                }
            }
            if (stepIndex > -1) {
                steps.remove(stepIndex);
                steps.add(stepIndex, new Pair<>(record, gNode));
            } else {
                // 插入到末尾固定步骤之前
                stepIndex = steps.size() - trailingCount;
                steps.add(stepIndex, new Pair<>(record, gNode));
                if (record.getAction() == ShortcutPageRecord.ACTION_ROUND) {
                    ShortcutPageRecord nextRecord = new ShortcutPageRecord();
                    nextRecord.setId(System.currentTimeMillis());
                    nextRecord.setAction(ShortcutPageRecord.ACTION_ROUND_END);
                    nextRecord.setShortcutId(record.getShortcutId());
                    nextRecord.setRoundId(record.getId());
                    nextRecord.setShortcutType(11);
                    GNode node = new GNode();
                    node.setCreateByRecord(true);
                    node.setAction(ShortcutPageRecord.ACTION_ROUND_END);
                    node.setBeforeWaitTime(50);
                    node.setDataId(nextRecord.getId());
                    node.setFail(GNode.INDEX_STOP);
                    // Together with the increment below, this advances the counter by two: if it
                    // was 7, the end node gets 8 and the field ends at 9.
                    node.setIndex(++shortcut.last_step_index);
                    node.setSuccess(GNode.INDEX_NEXT);
                    steps.add(stepIndex + 1, new Pair<>(nextRecord, node));
                    shortcut.last_step_index++;
                }
            }
            if (listener != null) {
                listener.onStepUpdated(stepIndex, record);
            }
        }
    }

    /**
     * Parses the stored JSON into a config and indexes its page records by id after loading their
     * selector settings. It then pairs graph nodes with records in graph order. Nodes whose record
     * is missing are dropped, and the state is not changed.
     */
    public void loadShortcut(CustomShortcut shortcut, int trailingCount) {
        this.shortcut = shortcut;
        this.appName = shortcut.getAppName();
        this.packageName = shortcut.getPackageName();
        this.trailingCount = trailingCount;
        Gson gson = new Gson();
        MixShortcutConfig config = gson.fromJson(shortcut.getShortcutData(), MixShortcutConfig.class);
        Map<Long, ShortcutPageRecord> map = new ArrayMap<>();
        for (ShortcutPageRecord sp : config.getPageRecordList()) {
            sp.loadSelectorConf();
            map.put(sp.getId(), sp);
        }
        this.steps = config.getGraph().stream().map(node -> pairWithRecord(map, node))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * From idle, this skips the wait for an app launch and records directly; from paused, it only
     * resumes.
     */
    public void resume() {
        if (state == STATE_IDLE) {
            state = STATE_RECORDING;
            this.recording = false;
        } else if (state == STATE_PAUSED) {
            state = STATE_RECORDING;
        }
    }

    /**
     * Writes the app's icon as WebP at quality 80 to the shortcut's icon file. It returns false
     * without a shortcut, without a target file or on any error, such as an unknown package.
     */
    public final boolean saveAppIcon(String targetPackage) {
        if (shortcut == null) {
            return false;
        }
        File target = ShortcutUtils.getInstance().getAppIconFile(shortcut.id, targetPackage);
        if (target == null) {
            return false;
        }
        try (FileOutputStream outputStream = new FileOutputStream(target)) {
            PackageManager pm = context.getPackageManager();
            Drawable icon = pm.getPackageInfo(targetPackage, 0).applicationInfo.loadIcon(pm);
            byte[] iconBytes = BitmapUtils.toWebpBytes(BitmapUtils.drawableToBitmap(icon), 80);
            outputStream.write(iconBytes);
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Builds a fresh shortcut from the steps and the stored variates, and copies five of its
     * fields into the current one. The save record is written only when the update succeeds. It
     * returns the shortcut id, or 0 when no shortcut is loaded.
     */
    public long save() {
        if (shortcut != null) {
            Collection<Variate> variates = database.loadVariates(shortcut.id);
            List<BaseVariate> variateList = variates != null ? variates.stream().map(this::toRunStep).collect(Collectors.toList()) : ListUtils.newList();
            CustomShortcut newShortcut = buildShortcut(variateList);
            shortcut.shortcut_data = newShortcut.shortcut_data;
            shortcut.package_name = newShortcut.package_name;
            shortcut.step_count = newShortcut.step_count;
            shortcut.package_name_array = newShortcut.package_name_array;
            shortcut.variate_list = newShortcut.variate_list;
            if (database.updateShortcut(shortcut)) {
                database.saveShortcutRecord(shortcut);
            }
            return shortcut.id;
        }
        return 0;
    }

    /**
     * The second parameter is the step id. The screenshot is taken only after the layout file has
     * been written. The future gives false for a layout failure, a missing bitmap, a capture error
     * or a timeout.
     */
    public CompletableFuture<Boolean> saveElementSnapshot(ElementInfo root, long shortcut) {
        if (!saveElementInfo(this.context, root, this.shortcut != null ? this.shortcut.id : 0, shortcut)) {
            return CompletableFuture.completedFuture(false);
        }
        CompletableFuture<Boolean> compltionFuture = new CompletableFuture<>();
        captureScreenshot(shortcut).thenAccept(bitmap -> completeWithBitmap(compltionFuture, bitmap))
                .exceptionally(throwable -> completeFalse(compltionFuture, throwable));
        return compltionFuture;
    }


    /**
     * The file path uses the current shortcut id, or 0 without a shortcut, together with the step
     * id. Only code 1 with a bitmap counts as success; the bitmap is written as WebP at quality 80
     * and returned. Without a capturer, the future completes with null at once.
     */
    public CompletableFuture<Bitmap> captureScreenshot(long shortcut) {
        CompletableFuture<Bitmap> captureFuture = new CompletableFuture<>();
        if (capturer != null) {
            ShortcutUtils utils = ShortcutUtils.getInstance();
            File file = utils.getScreenFile(this.shortcut != null ? this.shortcut.id : 0, shortcut);
            TalkbackplusApplication.getInstance().getMainHandler().postDelayed(() -> timeoutCapture(captureFuture), 5000);
            capturer.capture(new CaptureCallback() {
                @Override
                public void onCapture(int code, String message, Bitmap bitmap) {
                    if (code == 1 && bitmap != null) {
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 80, outputStream);
                            captureFuture.complete(bitmap);
                        } catch (Exception e) {
                            captureFuture.completeExceptionally(e);
                        }
                    } else {
                        captureFuture.complete(null);
                    }
                }
            });
        } else {
            captureFuture.complete(null);
        }
        return captureFuture;
    }

    /**
     * Returns a new shortcut and leaves the current one unchanged. Gson writes only fields marked
     * with the expose annotation. steps must exist, since its size becomes the step count. App
     * name and version lookups that fail are ignored.
     */
    public CustomShortcut buildShortcut(List<BaseVariate> variates) {
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.auto_skip = true;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Integer.class, new JsonSerializer<Integer>() {
            @Override
            public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(src);
            }
        });
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        shortcut.package_name = packageName;
        if (!TextUtils.isEmpty(shortcut.package_name)) {
            try {
                PackageManager pm = context.getPackageManager();
                shortcut.app_name = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
                shortcut.shortcut_ver = pm.getPackageInfo(packageName, 0).versionName;
            } catch (Exception e) {

            }
        }
        shortcut.shortcut_type = Shortcut.TYPE_MIX;
        shortcut.step_count = steps.size();
        List<GNode> gNodeList = ListUtils.newList();
        List<ShortcutPageRecord> gRecordList = ListUtils.newList();
        Set<String> removableVariates = CollectionUtils.newSet();
        for (int i = 0; i < steps.size(); i++) {
            Pair<ShortcutPageRecord, GNode> nodePair = steps.get(i);
            ShortcutPageRecord record = nodePair.first;
            // Selector settings that were loaded are written back into the record before
            // serialization.
            if (record.isChainConfLoaded()) {
                record.restoreSelectorConf();
            }
            gNodeList.add(nodePair.second);
            gRecordList.add(record);
            // Collects every variate key and compared literal the steps use; isRemovable keeps
            // only variates found here, plus those with scope 2.
            removableVariates.addAll(record.getAllVariateKeys());
            removableVariates.addAll(new CompareConfig(record).getLiteralValues());
        }
        Map<String, BaseVariate> variateMap = new LinkedHashMap<>();
        if (variates != null) {
            for (BaseVariate variate : variates) {
                // Values are cleared on the copies, so the saved list carries no values. Keys that
                // appear twice keep their first position in the map but take the later copy.
                BaseVariate copiedVariate = variate.copy();
                copiedVariate.setValue(null);
                variateMap.put(variate.getKeyString(), copiedVariate);
            }
        }

        variateMap.values().removeIf((baseVariate) -> isRemovable(removableVariates, baseVariate));

        Gson gson = gsonBuilder.create();
        MixShortcutConfig config = new MixShortcutConfig();
        config.setGraph(gNodeList);
        config.setPageRecordList(gRecordList);
        shortcut.shortcut_data = gson.toJson(config);
        shortcut.variate_list = gson.toJson(variateMap.values().stream().map(BaseVariate::toVariate).collect(Collectors.toList()));
        shortcut.setPackageNameList(config.getOpenAppPackageNames());
        return shortcut;
    }

    /**
     * Marks the last step in front of the trailing steps. Example: 6 steps with trailingCount 2
     * marks position 3. There must be more steps than trailingCount, or the index goes below zero.
     */
    public ShortcutRecorder markExtraStep(boolean extra) {
        if (this.steps.size() > 0) {
            steps.get(steps.size() - 1 - trailingCount).second.setExtraStep(extra);
        }
        return this;
    }

    public void setStepListener(StepListener listener) {
        this.listener = listener;
    }

    /**
     * Reuses the newest custom shortcut in the database. If there is none, it inserts a new empty
     * one whose alias is the first "流程N", with N from 1 to 999, not yet taken. Example: with 流程1
     * and 流程2 taken, it picks 流程3; when all are taken, it ends at 流程999.
     */
    public final void ensureShortcut() {
        CustomShortcut recentShortcut = database.getLatestCustomShortcut();
        if (recentShortcut == null) {
            recentShortcut = buildShortcut(ListUtils.newList());
            Collection<CustomShortcut> existingList = database.findCustomShortcutsByName("流程");
            if (existingList == null) {
                existingList = ListUtils.newList();
            }
            Set<String> aliasList = new ArraySet<>(existingList.stream()
                    .map(ShortcutRecorder::getAlias).collect(Collectors.toList()));
            String alias = "流程";
            for (int i = 1;i < 1000; i++) {
                alias = "流程" + i;
                if (!aliasList.contains(alias)) {
                    break;
                }
            }
            recentShortcut.alias = alias;
            recentShortcut.id = database.insertCustomShortcut(recentShortcut);
        }
        shortcut = recentShortcut;
    }

    /**
     * The event waiter uses the same provider.
     */
    public void setCapturer(ScreenshotProvider capturer) {
        this.capturer = capturer;
        eventHandler.setProvider(capturer);
    }

    /**
     * Needs screenSize from setScreenInfo. It returns null when no element covers the point.
     */
    public Pair<SelectorChain, ElementInfo> findSelectorAt(ElementInfo root, int x, int y) {
        ElementInfo element = ElementSelectorUtils.findSmallestElement(root, screenSize.getWidth(), screenSize.getHeight(), x, y);
        return element == null ? null : new Pair<>(ElementSelectorUtils.buildSelectorChain(element), element);
    }

    public void setScreenInfo(Size size, int rotation) {
        this.screenSize = size;
        this.screenRotation = rotation;
    }

    public Pair<ShortcutPageRecord, GNode> createRecordStep(int action) {
        return createStepPair(shortcut, packageName, appName, action, screenSize, screenRotation);
    }

    /**
     * Works only from idle. Existing steps, such as loaded ones, are kept. steps is created before
     * ensureShortcut, because buildShortcut reads its size. The shortcut's directory is created,
     * and the recorder then waits for the next app launch while the state stays idle.
     */
    public void start() {
        if (this.state == STATE_IDLE) {
            if (steps == null) {
                steps = ListUtils.newList();
            }
            if (shortcut == null) {
                ensureShortcut();
            }
            if (shortcut != null) {
                File shortcutDir = ShortcutManager3.getShortcutDir(context, shortcut.id);
                if (shortcutDir != null && !shortcutDir.exists()) {
                    shortcutDir.mkdirs();
                }
            }
            recording = true;
        }
    }

    /**
     * Also ends the waiter and shuts the executor, which a later start() does not restore.
     */
    public void stop() {
        if (this.state != STATE_STOPPED) {
            this.state = STATE_STOPPED;
        }
        if (this.eventHandler != null) {
            this.eventHandler.stopWaiting();
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Targets the last step in front of the trailing steps; for example, 5 steps with
     * trailingCount 1 gives position 3.
     */
    public void removeLastStep() {
        removeStepAt(getStepCount() - 1 - trailingCount);
    }

    /**
     * Invalid positions are ignored. The removal itself is done by ShortcutUtils on the list,
     * using the node's index; it needs a loaded shortcut.
     */
    public void removeStepAt(int index) {
        if (steps == null || index <= -1 || index >= steps.size()) {
            return;
        }
        GNode target = getNodeAt(index);
        ShortcutUtils.getInstance().removeStepFromPairs(shortcut.getShortcutId(), target.getIndex(), steps);
    }

    /**
     * Each matching step is removed here first, and ShortcutUtils then works on the remaining
     * list. Decrementing i makes the loop revisit the position that just shifted.
     */
    public void removeStepsByIndex(List<Integer> targets) {
        if (steps != null && steps.size() > 0) {
            for (int i = 0;i < steps.size(); i++) {
                GNode gNode = steps.get(i).second;
                if (targets.contains(gNode.getIndex())) {
                    steps.remove(i);
                    ShortcutUtils.getInstance().removeStepFromPairs(shortcut.getShortcutId(), gNode.getIndex(), steps);
                    i--;
                }
            }
        }
    }

    public AccessibilityWaiter getEventHandler() {
        return this.eventHandler;
    }

    public long getShortcutId() {
        return shortcut != null ? shortcut.id : 0;
    }

    public int getTrailingCount() {
        return trailingCount;
    }

    @Nullable
    public GNode getNodeAt(int index) {
        return index < getStepCount() && index >= 0 ? steps.get(index).second : null;
    }

    /**
     * 步骤监听器
     */
    public interface StepListener {
        /**
         * Receives the step's position in the list and its record, after a step is added, replaced
         * or inserted.
         */
        void onStepUpdated(int index, ShortcutPageRecord step);
        /**
         * Called after merged swipe steps have been removed.
         */
        void onStepsRemoved();
    }
}
