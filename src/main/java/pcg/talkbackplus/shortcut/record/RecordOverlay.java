/*
 * Runs the floating panel used while recording a shortcut. While recording, a transparent gesture
 * area catches taps, swipes and long presses. Each one briefly lets touches through the window,
 * and the recorder then performs and records it on the real screen. In onCreate the binding, the
 * ShortcutRecorder and the StepController are built and the launch intent is read. beforeOnStart
 * starts screen capture with the permission result read there, onStart starts the recorder, and
 * onStop stops both. Step callbacks from the recorder refresh the panel, which shows the last two
 * steps. mNeedFullScreen decides whether dragging and rotation move the whole window or only the
 * panel inside a full-screen window. isAlreadySaved keeps onDestroy from saving a second time
 * after an explicit save.
 */
package pcg.talkbackplus.shortcut.record;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.drawable.DrawableCompat;

import app.resources.ResourceIds;
import app.resources.IdRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.OverlayShortcutRecordBinding;
import com.google.gson.Gson;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.ImageLoader;
import app.util.ImageLoader2;
import app.util.DeviceUtils;

import app.render.ElementSelectorUtils;

import app.service.ShortcutManager3;

import app.entry.HomeEntry;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import com.velsatro.base.overlay.BaseOverlay;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.shortcut.debug.ShortcutDebugOverlay;
import pcg.talkbackplus.skill.entry.VirtualEntry;

/**
 * Each callback here reads and updates the fields below, so their values depend on the order
 * onCreate, onStart, onStop and onDestroy run in.
 */
public class RecordOverlay extends LifecycleOverlay {

    private Bitmap cropViewbitmap;
    private OverlayShortcutRecordBinding mOverlayShortcutRecordBinding;
    private PathGestureDetector mCustomShortcutGestureDetector;
    /**
     * Main-thread handler. It schedules the delayed steps that replay a gesture and then make the
     * overlay touchable again, and the deferred panel re-layouts after a window resize.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ShortcutManager3 mShortcutService;
    private ShortcutRecorder mRecordTask;
    private StepController mStepController;
    private HomeEntry recordOverlayEntry;
    /**
     * Positive only when the launch intent names an existing shortcut to keep editing. It is -1
     * when the extra is absent or the shortcut can no longer be loaded, and that selects the
     * new-recording path everywhere.
     */
    private long mEditCustomShortcutId;
    /**
     * True while the window covers the whole screen and the panel is placed by ConstraintSet
     * margins. False while the window itself is the small panel and is moved by changing its x and
     * y.
     */
    private boolean mNeedFullScreen;
    /**
     * Set by the explicit save paths just before finish(), so onDestroy skips
     * saveInterruptShortcut. Otherwise steps saved on stop would be saved again.
     */
    private boolean isAlreadySaved;
    /**
     * Read from the intent, with -1 when absent. A value of exactly 1 opens the step picker right
     * after start, and needContinueRecord then reports false.
     */
    private int mNeedRecordCount;
    /**
     * When it is non-empty, stopping only saves and skips the results screen. The value
     * "shortcut_debug_overlay" also makes onDestroy reopen the debug overlay.
     */
    private String mFinishOpen;
    /**
     * Goes up by one for each step update reported by the recorder and down by one for each
     * deleted step in this session.
     */
    private int mSessionRecordCount;
    /**
     * The screen-capture permission result passed in the launch intent. It stays 0 and null until
     * onCreate reads it, and beforeOnStart hands it to the capturer.
     */
    private int mScreenRecordPermissionResultCode;
    private Intent mScreenRecordPermissionResultData;

    final String TAG = "RecordOverlay";
    /**
     * 320dp converted to pixels once per instance. It caps the panel width so that it does not
     * stretch across wide screens.
     */
    final int MAX_PANEL_WIDTH;

    @Override
    public CompletableFuture<Boolean> beforeOnStart() {
        // Packs the stored permission result under the keys the capturer reads, then starts
        // capture with them.
        Bundle b = new Bundle();
        b.putInt("record_result_code", mScreenRecordPermissionResultCode);
        b.putParcelable("record_result_data", mScreenRecordPermissionResultData);
        // Success maps to true. Any failure completes the future with null rather than false, so
        // callers must treat null as a failed start.
        return AssistantService.getInstance().getCapturer().startCapture(getContext(), b)
                .thenApply(v -> true)
                .exceptionally(throwable -> null);
    }

    public RecordOverlay(Context context) {
        super(context);
        mShortcutService = new ShortcutManager3(context);
        mStepController = new StepController(context);
        // For example, on a density-3 screen 320dp becomes 960 pixels.
        MAX_PANEL_WIDTH = DeviceUtils.dpToPx(context, 320);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mOverlayShortcutRecordBinding = OverlayShortcutRecordBinding.inflate(getLayoutInflater());
        setContentView(mOverlayShortcutRecordBinding.getRoot());

        mCustomShortcutGestureDetector = new PathGestureDetector(getContext());

        // 初始化UI组件
        mOverlayShortcutRecordBinding.addStepButton.setEnabled(false);
        // Both step buttons start disabled. updateRecordButtonView turns them on only while the
        // recorder is in the recording state.
        mOverlayShortcutRecordBinding.deleteStepButton.setEnabled(false);
        mOverlayShortcutRecordBinding.stopButton.setOnClickListener(v -> onStopRecordClick());
        // The record button toggles the recorder. Pausing shrinks the window to the small panel,
        // so touches outside it reach the apps below. Resuming from paused or idle expands it to
        // full screen, so the gesture area catches input again.
        mOverlayShortcutRecordBinding.recordButton.setOnClickListener(v -> {
            if (mRecordTask != null) {
                if (mRecordTask.getState() == ShortcutRecorder.STATE_RECORDING) {
                    mRecordTask.pause();
                    switchWindowType(false);
                    updateRecordButtonView(ShortcutRecorder.STATE_PAUSED);
                    updateRecordPanelView(ShortcutRecorder.STATE_PAUSED);
                } else if (mRecordTask.getState() == ShortcutRecorder.STATE_PAUSED
                    || mRecordTask.getState() == ShortcutRecorder.STATE_IDLE) {
                    // An idle recorder is resumed the same way as a paused one, so the first press
                    // of the record button starts recording.
                    mRecordTask.resume();
                    switchWindowType(true);
                    updateRecordButtonView(ShortcutRecorder.STATE_RECORDING);
                    updateRecordPanelView(ShortcutRecorder.STATE_RECORDING);
                }
            }
        });
        // 编辑上一步
        mOverlayShortcutRecordBinding.lastStepLayout.setOnClickListener(v -> onEditStepClick());
        // 增加步骤
        mOverlayShortcutRecordBinding.addStepButton.setOnClickListener(v -> onCreateStepClick());
        // 删除上一步
        mOverlayShortcutRecordBinding.deleteStepButton.setOnClickListener(v -> onDeleteStepClick());
        // 观察窗口手势检测
        mOverlayShortcutRecordBinding.gestureArea.setOnTouchListener(
                (v, event) -> mCustomShortcutGestureDetector != null
                        ? mCustomShortcutGestureDetector.onTouch(v, event)
                        : false);
        // 标记额外步骤
        mOverlayShortcutRecordBinding.extraStepCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Marks or unmarks the step the recorder is currently on as an extra step.
                        // Nothing happens when no recorder exists.
                        if (getRecordTask() != null) {
                            getRecordTask().markExtraStep(isChecked);
                        }
                    }
                });
        // 初始化手势检测
        mCustomShortcutGestureDetector.setCallback(
                new PathGestureDetector.GestureListener() {
                    @Override
                    public void onTap(int x, int y) {
                        if (getRecordTask() != null) {
                            // The overlay is made touch-through first, so that the click the
                            // recorder performs 100ms later lands on the app beneath and not on
                            // this window. Touch is restored 500ms after the click is dispatched.
                            setOverlayThrough(true);
                            mHandler
                                    .postDelayed(
                                            () -> {
                                                getRecordTask().onClick(x, y);
                                                mHandler
                                                        .postDelayed(
                                                                () -> {
                                                                    setOverlayThrough(false);
                                                                },
                                                                500);
                                            },
                                            100);
                        }
                    }

                    @Override
                    public void onStrokeFinished(String direction, long duration) {
                        if (getRecordTask() != null) {
                            setOverlayThrough(true);
                            // Swipes wait 200ms before replay. Touch is restored only after 500ms
                            // plus the swipe's own duration, so a 300ms swipe keeps the window
                            // touch-through for 800ms after dispatch.
                            mHandler
                                    .postDelayed(
                                            () -> {
                                                getRecordTask().onSwipe(direction, duration);
                                                mHandler
                                                        .postDelayed(
                                                                () -> {
                                                                    setOverlayThrough(false);
                                                                },
                                                                500 + duration);
                                            },
                                            200);
                        }
                    }

                    @Override
                    public void onLongPressAt(int x, int y) {
                        if (getRecordTask() != null) {
                            // Long presses are replayed after 100ms. The overlay stays
                            // touch-through for 1500ms afterwards to cover the press being held.
                            setOverlayThrough(true);
                            mHandler
                                    .postDelayed(
                                            () -> {
                                                getRecordTask().onLongPress(x, y);
                                                mHandler
                                                        .postDelayed(
                                                                () -> {
                                                                    setOverlayThrough(false);
                                                                },
                                                                1500);
                                            },
                                            100);
                        }
                    }
                });

        mRecordTask = new ShortcutRecorder(getContext());
        mRecordTask.setStepListener(new ShortcutRecorder.StepListener() {
            @Override
            public void onStepUpdated(int index, ShortcutPageRecord record) {
                // A first step that opens an app switches to full-screen capture and is flagged as
                // the first open. Later open-app steps are not flagged.
                if (index == 0 && record.getAction() == ShortcutPageRecord.ACTION_OPEN_APP) {
                    switchWindowType(true);
                    record.setFirstOpen(true);
                }
                updateRecordPanelView(ShortcutRecorder.STATE_RECORDING);
                updateRecordButtonView(ShortcutRecorder.STATE_RECORDING);

                // Every step update, including edits reported through this callback, increments
                // the session counter.
                mSessionRecordCount++;
            }

            @Override
            public void onStepsRemoved() {
                updateRecordPanelView(ShortcutRecorder.STATE_RECORDING);
                updateRecordButtonView(ShortcutRecorder.STATE_RECORDING);
            }
        });

        // The recorder needs the current screen size and rotation to interpret gesture
        // coordinates. onScreenRotationChange refreshes them later.
        mRecordTask.setScreenInfo(
                new Size(getScreenWidth(), getScreenHeight()), getScreenRotation());
        // The capturer is attached only when the accessibility service instance exists. Otherwise
        // the recorder runs without one.
        if (AssistantService.getInstance() != null) {
            mRecordTask.setCapturer(AssistantService.getInstance().getCapturer());
        }
        mStepController.setRecordManager(mRecordTask);
        mStepController.setRecordOverlay(this);

        // 启动编辑流程的情况
        Intent intent = getIntent();
        if (intent != null) {
            // A missing shortcut id gives -1, so the edit branch below is skipped.
            mEditCustomShortcutId = intent.getLongExtra("custom_shortcut_id", -1);
            mNeedRecordCount = intent.getIntExtra("record_count", -1);
            // The number of trailing steps of the loaded shortcut that stay fixed while editing, 0
            // by default. It is passed to loadShortcut, and updateRecordPanelView skips those
            // steps through getTrailingCount.
            int frozenTailCount = intent.getIntExtra("frozen_tail_count", 0);
            mFinishOpen = intent.getStringExtra("finish_open");
            // 编辑流程，继续录制
            if (mEditCustomShortcutId > 0) {
                // The stored shortcut is loaded into the recorder so recording continues from its
                // steps. If it is gone, the user sees a toast and the overlay falls back to a new
                // recording.
                CustomShortcut shortcut = mShortcutService.getCustomShortcut(mEditCustomShortcutId);
                if (shortcut != null) {
                    mRecordTask.loadShortcut(shortcut, frozenTailCount);
                } else {
                    ToastUtils.showText(getContext(), "流程已失效");
                    // Resetting the id makes initWindowLayoutParams, onStart and the stop handler
                    // follow the new-recording paths.
                    mEditCustomShortcutId = -1;
                }
            }
            // Read after the edit branch. Both values are only used later by beforeOnStart.
            mScreenRecordPermissionResultCode =
                    intent.getIntExtra("record_result_code", 0);
            mScreenRecordPermissionResultData = intent.getParcelableExtra("record_result_data");
        }
        // 面板支持拖动窗口
        mOverlayShortcutRecordBinding.recordPanel.setOnTouchListener(mPanelTouchListener);

        // Must run after mEditCustomShortcutId is final, because that id chooses between the
        // full-screen and small-window layouts.
        initWindowLayoutParams();

        VirtualEntry entry = null;
        String awakeBy = null;
        if (intent != null) {
            entry = intent.getParcelableExtra("entry");
            awakeBy = intent.getStringExtra("awake_by");
        }
        // When awake_by is present it names the page for this entry. onEnter here is matched by
        // onLeave in onDestroy.
        recordOverlayEntry = new HomeEntry(getContext(), entry);
        if(!TextUtils.isEmpty(awakeBy)) {
            recordOverlayEntry.setPageName(awakeBy);
        }
        recordOverlayEntry.onEnter(null);

        // Keeps the overlay alive when the screen turns off, so a recording is not ended by a
        // screen timeout.
        setAliveOnScreenOff(true);
    }

    private void initWindowLayoutParams() {
        WindowManager.LayoutParams params = getWindowLayoutParams();
        // Continuing an edit starts in full screen. The panel sits 44dp from the start edge and
        // 88dp above the bottom, inside a window the size of the screen.
        if (mEditCustomShortcutId > 0) {
            // 继续录制状态为全屏
            mNeedFullScreen = true;

            params.width = getScreenWidth();
            params.height = getScreenHeight();
            params.y = 0;
            params.x = 0;

            int startMargin = DeviceUtils.dpToPx(getContext(), 44);
            int bottomMargin = DeviceUtils.dpToPx(getContext(), 88);
            initFullScreenRecordPanelLayout(startMargin, bottomMargin);
        } else {
            // 录制默认小窗口
            mNeedFullScreen = false;
            // On a 1080-pixel-wide, density-3 screen the width is min(1080 - 264, 960) = 816. The
            // window is centred at x = (1080 - 816) / 2 = 132, and its top is 188dp (564 pixels)
            // above the screen bottom.
            params.width =
                    Math.min(
                            getScreenWidth() - DeviceUtils.dpToPx(getContext(), 88),
                            MAX_PANEL_WIDTH);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.y = getScreenHeight() - DeviceUtils.dpToPx(getContext(), 188);
            params.x = (getScreenWidth() - params.width) / 2;
        }
        // 设置窗口交互的模式
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Not focusable in both modes, so the overlay never takes key input from the app being
        // recorded.
        BaseOverlay.disableWindowAnimations(params);
    }

    /**
     * Anchors the panel to the bottom and start edges of the full-screen root with the given
     * margins. Clearing END lets the start margin alone set the horizontal position.
     */
    private void initFullScreenRecordPanelLayout(int startMargin, int bottomMargin) {
        ConstraintSet set = new ConstraintSet();
        set.clone(mOverlayShortcutRecordBinding.getRoot());
        set.setMargin(mOverlayShortcutRecordBinding.recordPanel.getId(), ConstraintSet.BOTTOM, bottomMargin);
        set.setMargin(mOverlayShortcutRecordBinding.recordPanel.getId(), ConstraintSet.START, startMargin);
        set.clear(mOverlayShortcutRecordBinding.recordPanel.getId(), ConstraintSet.END);
        set.applyTo(mOverlayShortcutRecordBinding.getRoot());

        ViewGroup.LayoutParams params = mOverlayShortcutRecordBinding.recordPanel.getLayoutParams();
        // The same width formula as the small window, so the panel keeps its size when the window
        // grows to full screen.
        params.width =
                Math.min(
                        getScreenWidth() - DeviceUtils.dpToPx(getContext(), 88), MAX_PANEL_WIDTH);
        mOverlayShortcutRecordBinding.recordPanel.setLayoutParams(params);
    }

    /**
     * Drags the panel. In full-screen mode it changes the panel's margins. In small-window mode it
     * moves the whole window.
     */
    private View.OnTouchListener mPanelTouchListener =
            new View.OnTouchListener() {
                public boolean touchActive;
                public float downRawY;
                public float downRawX;
                public int startWindowY;
                public int startWindowX;
                public Rect panelBounds;
                public ConstraintSet panelConstraints;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Only a press inside either drag region starts a drag. Returning
                            // false lets touches elsewhere on the panel reach its buttons.
                            if (!isTouchInPanel(event)) {
                                return false;
                            }
                            touchActive = true;
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            startWindowY = getWindowLayoutParams().y;
                            startWindowX = getWindowLayoutParams().x;

                            panelBounds = new Rect();
                            mOverlayShortcutRecordBinding.recordPanel.getGlobalVisibleRect(panelBounds);

                            // In full-screen mode the current constraints are copied once per
                            // drag. Each move then edits that copy and re-applies it.
                            if (mNeedFullScreen) {
                                panelConstraints = new ConstraintSet();
                                panelConstraints.clone(mOverlayShortcutRecordBinding.getRoot());
                            }

                            return true;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Returning false on up or cancel leaves click handling on child views
                            // unaffected.
                            touchActive = false;
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            float deltaY = event.getRawY() - downRawY;
                            float deltaX = event.getRawX() - downRawX;

                            // Margins are computed from the bounds captured on press plus the
                            // total movement. With screen height 2400, a panel bottom at 1800 and
                            // a 100-pixel upward drag (deltaY = -100), the bottom margin is 2400 -
                            // 1800 + 100 = 700.
                            if (mNeedFullScreen) {
                                panelConstraints.setMargin(
                                        mOverlayShortcutRecordBinding.recordPanel.getId(),
                                        ConstraintSet.BOTTOM,
                                        getScreenHeight()
                                                - panelBounds.bottom
                                                - (int) deltaY);

                                panelConstraints.setMargin(
                                        mOverlayShortcutRecordBinding.recordPanel.getId(),
                                        ConstraintSet.START,
                                        panelBounds.left + (int) deltaX);
                                panelConstraints.applyTo(mOverlayShortcutRecordBinding.getRoot());

                            } else {
                                WindowManager.LayoutParams params = getWindowLayoutParams();
                                // The window position is clamped at 0 on top and left only.
                                // Dragging past the right or bottom edge is not limited here.
                                params.y = Math.max(0, (int) (startWindowY + deltaY));
                                params.x = Math.max(0, (int) (startWindowX + deltaX));
                                getWindowManager().updateViewLayout(getDecor(), params);
                            }

                            return false;
                        default:
                            return false;
                    }
                }
            };

    /**
     * Clears the margins set in full-screen mode and lets the panel fill the small window, whose
     * own width is already capped.
     */
    private void restoreRecordPanelLayout() {
        ConstraintSet set = new ConstraintSet();
        set.clone(mOverlayShortcutRecordBinding.getRoot());
        set.setMargin(mOverlayShortcutRecordBinding.recordPanel.getId(), ConstraintSet.BOTTOM, 0);
        set.setMargin(mOverlayShortcutRecordBinding.recordPanel.getId(), ConstraintSet.START, 0);
        set.setMargin(mOverlayShortcutRecordBinding.recordPanel.getId(), ConstraintSet.END, 0);
        set.applyTo(mOverlayShortcutRecordBinding.getRoot());

        ViewGroup.LayoutParams params = mOverlayShortcutRecordBinding.recordPanel.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mOverlayShortcutRecordBinding.recordPanel.setLayoutParams(params);
    }

    private boolean isTouchInPanel(MotionEvent event) {
        try {
            // The raw screen point is shifted by the window's origin before it is compared with
            // the drag regions' visible rectangles, so both use the same coordinate frame.
            float x = event.getRawX() - getWindowLayoutParams().x;
            float y = event.getRawY() - getWindowLayoutParams().y;

            Rect bounds = new Rect();
            mOverlayShortcutRecordBinding.dragRegion.getGlobalVisibleRect(bounds);
            if (bounds.contains((int) x, (int) y)) {
                return true;
            }
            mOverlayShortcutRecordBinding.secondaryDragRegion.getGlobalVisibleRect(bounds);
            return bounds.contains((int) x, (int) y);
        } catch (Exception e) {
            // If the check fails with an exception, the touch is treated as inside, so a drag can
            // still start.
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The recorder is started before any edit-mode resume below, because resume acts on a
        // started recorder.
        mRecordTask.start();
        // 获取不重要的视图节点
        if (AssistantService.isServiceEnabled(getContext())) {
            // Adds the flag so that views not marked important for accessibility also reach the
            // recorder. onStop removes it again.
            AccessibilityServiceInfo info = AssistantService.getInstance().getServiceInfo();
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            AssistantService.getInstance().setServiceInfo(info);
        }
        if (mEditCustomShortcutId > 0) {
            // An edit resumes recording at once and updates the panel and button to match, without
            // waiting for a press on the record button.
            mRecordTask.resume();

            updateRecordPanelView(ShortcutRecorder.STATE_RECORDING);
            updateRecordButtonView(ShortcutRecorder.STATE_RECORDING);

            // 编辑流程直接进入插入步骤
            if (mNeedRecordCount == 1) {
                // Posted so the step picker opens after onStart returns, for edits that asked for
                // exactly one new step.
                mHandler.post(() -> onCreateStepClick());
            }
        }
    }

    private void switchWindowType(boolean showFullScreen) {
        if (showFullScreen) {
            // 切换到全屏编辑
            mNeedFullScreen = true;

            // The panel height is read before hiding, because a view that is gone may report a
            // different height after the next layout.
            int callerDistanceFromEdgeY = mOverlayShortcutRecordBinding.recordPanel.getHeight();
            mOverlayShortcutRecordBinding.recordPanel.setVisibility(View.GONE);

            WindowManager.LayoutParams params = getWindowLayoutParams();
            // The small window's x becomes the start margin. Its y is kept so the bottom margin
            // can be derived from it.
            int top = params.x;
            int left = params.y;
            params.height = getScreenHeight();
            params.width = getScreenWidth();
            params.y = 0;
            params.x = 0;
            BaseOverlay.disableWindowAnimations(params);
            getWindowManager().updateViewLayout(getDecor(), params);

            // After 200ms the panel is placed where the small window was. With x = 132, y = 1836,
            // screen height 2400 and panel height 300, it gets start margin 132 and bottom margin
            // 2400 - 1836 - 300 = 264.
            mHandler.postDelayed(
                    () -> {
                        initFullScreenRecordPanelLayout(
                                top, getScreenHeight() - left - callerDistanceFromEdgeY);
                        mOverlayShortcutRecordBinding.recordPanel.setVisibility(View.VISIBLE);
                    },
                    200);
        } else {
            // 切换到小窗口
            mNeedFullScreen = false;

            // The panel's on-screen rectangle is read before hiding it, so the small window can
            // open at the panel's current top-left corner.
            Rect bounds = new Rect();
            mOverlayShortcutRecordBinding.recordPanel.getGlobalVisibleRect(bounds);
            mOverlayShortcutRecordBinding.recordPanel.setVisibility(View.GONE);

            WindowManager.LayoutParams params = getWindowLayoutParams();
            params.x = bounds.left;
            params.y = bounds.top;

            params.width =
                    Math.min(
                            getScreenWidth() - DeviceUtils.dpToPx(getContext(), 88),
                            MAX_PANEL_WIDTH);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            BaseOverlay.disableWindowAnimations(params);
            getWindowManager().updateViewLayout(getDecor(), params);

            mHandler.postDelayed(
                    () -> {
                        restoreRecordPanelLayout();
                        mOverlayShortcutRecordBinding.recordPanel.setVisibility(View.VISIBLE);
                    },
                    200);
        }
    }

    // state: 1 暂停，2 录制中
    private void updateRecordButtonView(int state) {
        // Only the paused and recording states change the icon. Other states keep the current icon
        // but still update the step buttons.
        if (state == ShortcutRecorder.STATE_PAUSED) {
            ImageLoader2.getInstance()
                    .loadResource(ResourceIds.record_button_paused, mOverlayShortcutRecordBinding.recordButton);
        } else if (state == ShortcutRecorder.STATE_RECORDING) {
            ImageLoader2.getInstance()
                    .loadResource(ResourceIds.record_button_recording, mOverlayShortcutRecordBinding.recordButton);
        }
        // Deleting needs at least one step and the recording state. Adding a step needs only the
        // recording state.
        mOverlayShortcutRecordBinding.deleteStepButton.setEnabled(
                mRecordTask != null && mRecordTask.getStepCount() > 0
                        && state == ShortcutRecorder.STATE_RECORDING);
        mOverlayShortcutRecordBinding.addStepButton.setEnabled(
                state == ShortcutRecorder.STATE_RECORDING);
    }

    private void updateRecordPanelView(int state) {
        // One indicator tint is used while recording and another for any other state. The tint is
        // set on the indicator's background drawable.
        if (mRecordTask == null) return;
        if (state == ShortcutRecorder.STATE_RECORDING) {
            DrawableCompat.setTint(
                    mOverlayShortcutRecordBinding.recordStatusIndicator.getBackground(),
                    Color.parseColor("#27C393"));
        } else {
            DrawableCompat.setTint(
                    mOverlayShortcutRecordBinding.recordStatusIndicator.getBackground(),
                    Color.parseColor("#F4566C"));
        }

        // Shows the last step before the fixed trailing steps. With 5 steps and 2 trailing, index
        // = 5 - 1 - 2 = 2, so the third step is shown and index 1 becomes the previous step.
        int index = mRecordTask.getStepCount() - 1 - mRecordTask.getTrailingCount();
        long shortcutId = mRecordTask.getShortcutId();
        ShortcutPageRecord record = mRecordTask.getRecordAt(index);

        // 没有最后一步，清空数据并显示开始录制文案
        if (record == null) {
            // With no step to show, every step field is hidden and a hint for the given state is
            // written into the action text. That text sits inside lastStepLayout, which is hidden
            // below.
            mOverlayShortcutRecordBinding.lastStepNumber.setVisibility(View.GONE);
            mOverlayShortcutRecordBinding.lastStepIcon.setVisibility(View.GONE);
            mOverlayShortcutRecordBinding.lastStepControl.setVisibility(View.GONE);
            mOverlayShortcutRecordBinding.tapHint.setVisibility(View.GONE);
            if (state == ShortcutRecorder.STATE_RECORDING) {
                mOverlayShortcutRecordBinding.lastStepAction.setText(
                        getContext().getString(IdRes2.record_hint_recording));
            } else if (state == ShortcutRecorder.STATE_PAUSED) {
                mOverlayShortcutRecordBinding.lastStepAction.setText(
                        getContext().getString(IdRes2.record_hint_paused));
            } else if (state == ShortcutRecorder.STATE_IDLE) {
                mOverlayShortcutRecordBinding.lastStepAction.setText(
                        getContext().getString(IdRes2.record_hint_idle));
            }
            mOverlayShortcutRecordBinding.lastStepLayout.setVisibility(View.GONE);
        } else {
            mOverlayShortcutRecordBinding.lastStepLayout.setVisibility(View.VISIBLE);
            if (record.getAction() == ShortcutPageRecord.ACTION_CLICK) {
                mOverlayShortcutRecordBinding.tapHint.setVisibility(View.VISIBLE);
            } else {
                mOverlayShortcutRecordBinding.tapHint.setVisibility(View.GONE);
            }

            fillStepView(
                    getContext(),
                    shortcutId,
                    record,
                    index,
                    mOverlayShortcutRecordBinding.lastStepIcon,
                    mOverlayShortcutRecordBinding.lastStepNumber,
                    mOverlayShortcutRecordBinding.lastStepAction,
                    mOverlayShortcutRecordBinding.lastStepControl,
                    false,
                    false);

            // This later check decides the hint's final visibility: only click steps in control
            // mode show it.
            if (record.getAction() == ShortcutPageRecord.ACTION_CLICK
                    && record.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
                mOverlayShortcutRecordBinding.tapHint.setVisibility(View.VISIBLE);
            } else {
                mOverlayShortcutRecordBinding.tapHint.setVisibility(View.GONE);
            }

            // The checkbox mirrors the shown step's node, and unchecks when no node exists at that
            // index. setChecked fires the listener, which passes the same value back to
            // markExtraStep.
            GNode node = mRecordTask.getNodeAt(index);
            mOverlayShortcutRecordBinding.extraStepCheckBox.setChecked(
                    node != null && node.isExtraStep()
            );

            // The previous step is shown only when one exists before the shown index. At index 0
            // that is index -1, and the row is hidden.
            index = index - 1;
            record = mRecordTask.getRecordAt(index);
            if (record == null) {
                mOverlayShortcutRecordBinding.prevStepLayout.setVisibility(View.GONE);
            } else {
                mOverlayShortcutRecordBinding.prevStepLayout.setVisibility(View.VISIBLE);
                fillStepView(
                        getContext(),
                        shortcutId,
                        record,
                        index,
                        mOverlayShortcutRecordBinding.prevStepIcon,
                        mOverlayShortcutRecordBinding.prevStepNumber,
                        mOverlayShortcutRecordBinding.prevStepAction,
                        mOverlayShortcutRecordBinding.prevStepControl,
                        false,
                        false);
            }
        }
    }

    /**
     * Resets the views first: icon hidden, number and control visible. These views are reused for
     * different steps, so nothing may carry over from the last one. Then the number, the action
     * name and the control text are filled from the record.
     */
    public static void fillStepView(
            Context context,
            long shortcutId,
            ShortcutPageRecord record,
            int index,
            ImageView actionIconView,
            TextView numberView,
            TextView actionNameView,
            TextView actionControlView,
            boolean longStr,
            boolean trim) {
        actionIconView.setVisibility(View.GONE);
        actionControlView.setVisibility(View.VISIBLE);
        numberView.setVisibility(View.VISIBLE);
        // Any failure while computing the hierarchical number falls back to the 1-based position.
        try {
            changeNumber(context, numberView, shortcutId, index, longStr, trim);
        } catch (Exception ex) {
            numberView.setText("" + (index + 1));
        }
        if (record.getAction() == ShortcutPageRecord.ACTION_OPEN_APP) {
            actionNameView.setText(context.getString(IdRes2.step_open_app));
            actionIconView.setVisibility(View.VISIBLE);
            // An app icon stored under the shortcut's directory, named after the package, is used
            // first. If none exists, the icon of the installed app is loaded from the package
            // manager.
            File dir =
                    ShortcutManager3.getOwnerDir(
                            context, 7, "" + shortcutId);
            File iconFile = null;
            if (dir != null) {
                iconFile =
                        new File(
                                dir,
                                ShortcutManager3.appIconFileName(
                                        record.getPackageName()));
            }
            if (iconFile != null && iconFile.exists()) {
                ImageLoader2.getInstance().loadFile(iconFile, actionIconView);
            } else {
                ImageLoader2.getInstance()
                        .loadDrawable(
                                ImageLoader.loadAppIcon(
                                        context.getPackageManager(),
                                        record.getPackageName()),
                                actionIconView);
            }
        } else if (record.getAction() == ShortcutPageRecord.ACTION_CLICK) {
            if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
                actionNameView.setText(context.getString(IdRes2.step_action_1_control));
            } else {
                actionNameView.setText(context.getString(IdRes2.step_action_1));
            }
        } else if (record.getAction() == ShortcutPageRecord.ACTION_LONG_CLICK) {
            if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
                actionNameView.setText(context.getString(IdRes2.step_action_10_control));
            } else {
                actionNameView.setText(context.getString(IdRes2.step_action_10));
            }
        } else if (record.getAction() == ShortcutPageRecord.ACTION_DISPATCH_GESTURE) {
            actionNameView.setText(context.getString(IdRes2.step_action_6));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_PICTURE) {
            actionNameView.setText(context.getString(IdRes2.step_action_14));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_AREA_RANDOM) {
            actionNameView.setText(context.getString(IdRes2.step_action_15));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_AREA_ORDER) {
            actionNameView.setText(context.getString(IdRes2.step_action_16));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT) {
            actionNameView.setText(context.getString(IdRes2.step_action_7));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_CONDITION) {
            actionNameView.setText(context.getString(IdRes2.step_action_17));
        } else if (record.isGlobalAction()) {
            actionNameView.setText(ShortcutPageRecord.actionToString(record.getAction()));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_COLOR_CLICK) {
            actionNameView.setText(context.getString(IdRes2.step_action_18));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_OPEN_LINK) {
            actionNameView.setText(context.getString(IdRes2.step_action_20));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_SHOW_DIALOG) {
            actionNameView.setText(context.getString(IdRes2.step_action_8));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_ROUND) {
            actionNameView.setText(context.getString(IdRes2.step_round_start));
            // A round step whose round_end parameter is true is labelled as a round end instead of
            // a round start.
            if (record.getBooleanParams("round_end", false)) {
                actionNameView.setText(context.getString(IdRes2.step_round_end));
            }
        } else if (record.getAction() == ShortcutPageRecord.ACTION_ROUND_END) {
            actionNameView.setText(context.getString(IdRes2.step_round_end));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_CONTENT_EXTRACT) {
            actionNameView.setText(context.getString(IdRes2.step_action_27));
        } else if (record.getAction() == ShortcutPageRecord.ACTION_VARIATE_OERPATE) {
            actionNameView.setText(context.getString(IdRes2.step_action_28));
        }

        // The control text is cleared first, so any mode other than control or position leaves it
        // empty. A control with no name shows "<>".
        actionControlView.setText("");
        if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            actionControlView.setText(
                    !TextUtils.isEmpty(record.getClickControlName())
                            ? "<" + record.getClickControlName() + ">"
                            : "<>");
        } else if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_POS) {
            actionControlView.setText(ElementSelectorUtils.formatClickPosition(record));
        }
    }

    /**
     * Builds a nested number such as "2.1" for steps inside rounds. It parses the shortcut's
     * stored data as a MixShortcutConfig and walks the graph up to the index.
     */
    private static void changeNumber(
            Context context,
            TextView numTextView,
            long shortcutId,
            int index,
            boolean longStr,
            boolean trim) {
        // If the shortcut is not found, for example while it is still unsaved, the plain 1-based
        // number is shown.
        CustomShortcut shortcut = new ShortcutManager3(context).getCustomShortcut(shortcutId);
        if (shortcut == null) {
            numTextView.setText(index + 1 + "");
            return;
        }
        MixShortcutConfig mixShortcutConfig =
                new Gson().fromJson(shortcut.shortcut_data, MixShortcutConfig.class);
        int round_number = 0;
        List<Integer> list = new ArrayList<>();
        AtomicBoolean hasRound = new AtomicBoolean(false);
        mixShortcutConfig.getPageRecordList().forEach(it -> {
            if (it.getAction() == ShortcutPageRecord.ACTION_ROUND) {
                hasRound.set(true);
            }
        });
        list.add(1);
        // The nested form is used only when longStr is set and the shortcut has at least one round
        // step. Both calls in this class pass false, so they always get index + 1.
        if (!hasRound.get() || !longStr) {
            numTextView.setText(index + 1 + "");
            return;
        }
        // list holds one counter per nesting level. A round start pushes a level and a round end
        // pops one, and then the counter of the current level goes up. For steps [open, round,
        // click] at index 2: after i=0 the list is [2], after i=1 it is [2,1].
        for (int i = 0; i < index; i++) {
            if (MixShortcutConfig.getGNodeByGraphIndex(mixShortcutConfig.getGraph(),
                    mixShortcutConfig.getGraph().get(i).getIndex()).getAction() == ShortcutPageRecord.ACTION_ROUND) {
                round_number++;
                list.add(0);
            } else if (MixShortcutConfig.getGNodeByGraphIndex(mixShortcutConfig.getGraph(),
                    mixShortcutConfig.getGraph().get(i).getIndex()).getAction() == ShortcutPageRecord.ACTION_ROUND_END) {
                round_number--;
                list.remove(list.size() - 1);
            }
            // More round ends than round starts would make the level negative. The plain number is
            // used in that case.
            if (round_number < 0) {
                // 循环次数异常
                numTextView.setText(index + 1 + "");
                return;
            }
            // The step just walked always counts at its level, including the round start itself,
            // which counts at its new inner level.
            list.set(round_number, list.get(round_number) + 1);
        }
        String numberText = "";
        // Each inner level wraps the text built so far in two leading spaces and a trailing dot.
        // [2,1] becomes "  2." and then "  2.1", so the text is indented by depth.
        for (int i = 0; i < list.size(); i++) {
            numberText += list.get(i);
            if (i != list.size() - 1) numberText = "  " + numberText + ".";
        }
        // A round-end step shows no number. It gets one space for each nesting level after the
        // first, so its row keeps its indentation.
        if (MixShortcutConfig.getGNodeByGraphIndex(mixShortcutConfig.getGraph(),
                mixShortcutConfig.getGraph().get(index).getIndex()).getAction() == ShortcutPageRecord.ACTION_ROUND_END) {
            numberText = "";
            for (int i = 0; i < list.size(); i++) {
                if (i != list.size() - 1) numberText = " " + numberText;
            }
            numTextView.setText(trim ? numberText.trim() : numberText);
            return;
        }
        numTextView.setText(trim ? numberText.trim() : numberText);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Accessibility events reach the recorder only through this overlay, and only once the
        // recorder exists.
        if (mRecordTask != null) {
            mRecordTask.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onScreenRotationChange(int rotation) {
        // On rotation the recorder gets the new size first. If the window is attached, it is then
        // re-laid out with the same formulas as initWindowLayoutParams for the current mode. A
        // panel dragged elsewhere is reset to the default position.
        super.onScreenRotationChange(rotation);
        try {
            if (mRecordTask != null) {
                mRecordTask.setScreenInfo(
                        new Size(getScreenWidth(), getScreenHeight()), getScreenRotation());
            }
            if (getDecor() != null && getDecor().isAttachedToWindow()) {
                WindowManager.LayoutParams params = getWindowLayoutParams();
                if (mNeedFullScreen) {

                    params.width = getScreenWidth();
                    params.height = getScreenHeight();
                    params.y = 0;
                    params.x = 0;

                    int startMargin = DeviceUtils.dpToPx(getContext(), 44);
                    int bottomMargin = DeviceUtils.dpToPx(getContext(), 88);
                    initFullScreenRecordPanelLayout(startMargin, bottomMargin);
                } else {
                    params.width =
                            Math.min(
                                    getScreenWidth()
                                            - DeviceUtils.dpToPx(getContext(), 88),
                                    MAX_PANEL_WIDTH);
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.y = getScreenHeight() - DeviceUtils.dpToPx(getContext(), 188);
                    params.x = (getScreenWidth() - params.width) / 2;

                    restoreRecordPanelLayout();
                }
                // 设置窗口交互的模式
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                BaseOverlay.disableWindowAnimations(params);
                getWindowManager().updateViewLayout(getDecor(), params);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without an explicit save earlier, whatever was recorded is saved here, so closing the
        // overlay in any other way keeps the steps.
        if (isAlreadySaved) {
            isAlreadySaved = false;
        } else {
            saveInterruptShortcut();
        }
        // When launched from the debug overlay, closing reopens it for the shortcut being edited.
        // For a new recording the id passed is -1.
        if (!TextUtils.isEmpty(mFinishOpen) && mFinishOpen.equals("shortcut_debug_overlay")) {
            Intent intent = new Intent(getContext(), ShortcutDebugOverlay.class);
            intent.putExtra("custom_shortcut_id", mEditCustomShortcutId);
            TalkbackplusApplication.getInstance().sendIntent(intent, null);
        }
        // Matches the onEnter call made in onCreate.
        recordOverlayEntry.onLeave(null);
    }

    /**
     * Saves, then marks the work as saved before finish(), so onDestroy does not save a second
     * time.
     */
    public void saveAndFinish() {
        mRecordTask.save();
        isAlreadySaved = true;
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Screen capture stops before the recorder, and only when the service and its capturer
        // exist.
        if (AssistantService.getInstance() != null
                && AssistantService.getInstance().getCapturer() != null) {
            AssistantService.getInstance().getCapturer().stopCapture();
        }
        mRecordTask.stop();
        // 恢复不获取不重要的视图节点
        if (AssistantService.isServiceEnabled(getContext())) {
            AccessibilityServiceInfo info = AssistantService.getInstance().getServiceInfo();
            // Removes only the flag that onStart added and leaves the service's other flags
            // unchanged.
            info.flags &= ~AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            AssistantService.getInstance().setServiceInfo(info);
        }
    }

    private void onCreateStepClick() {
        mStepController.showStepPicker();
    }

    private void onStopRecordClick() {
        // Without finish_open, the user is sent to the record-finish destination in
        // TabHostActivity through the service. With it, any steps are only saved before closing.
        if (TextUtils.isEmpty(mFinishOpen)) {
            Intent intent = new Intent(getContext(), TabHostActivity.class);
            intent.putExtra("destination", ResourceIds.record_finish_destination);
            if (mRecordTask.getStepCount() > 0) {
                long result = mRecordTask.save();
                // Only new recordings pass on the created id, or show a toast when save returns 0
                // or less. Edits go to the same destination without an id, and an empty recording
                // saves nothing.
                if (mEditCustomShortcutId <= 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (result <= 0) {
                        ToastUtils.showText(getContext(), "录制失败");
                    } else {
                        intent.putExtra("create_custom_shortcut_id", result);
                    }
                }
            }
            if (AssistantService.isServiceEnabled(getContext())) {
                AssistantService.getInstance().handleIntent(intent);
            }
        } else {
            if (mRecordTask.getStepCount() > 0) {
                mRecordTask.save();
            }
        }
        // Set even when nothing was saved, so onDestroy does not attempt a save after an explicit
        // stop.
        isAlreadySaved = true;
        finish();
    }

    private void onEditStepClick() {
        mStepController.editPreviousStep();
    }

    private void onDeleteStepClick() {
        if (mRecordTask != null) {
            // After removing the last step, the panel and button are redrawn from the recorder's
            // real state, because the step count may now be 0.
            mRecordTask.removeLastStep();
            updateRecordButtonView(mRecordTask.getState());
            updateRecordPanelView(mRecordTask.getState());
            mSessionRecordCount--;
        }
    }

    private void saveInterruptShortcut() {
        if (mRecordTask != null) {
            // An empty recording is not saved. After saving, the stored shortcut is reloaded so
            // its settings can be completed.
            if (mRecordTask.getStepCount() <= 0) return;

            long result = mRecordTask.save();
            CustomShortcut shortcut = mShortcutService.getCustomShortcut(result);
            if (shortcut == null) return;

            // A shortcut without an alias gets a fixed prefix followed by its id, for example id
            // 42 gives the prefix then "42". It is also marked enabled.
            if (TextUtils.isEmpty(shortcut.alias)) {
                shortcut.alias = "流程" + result;
            }
            shortcut.status = CustomShortcut.STATUS_ENABLED;

            mShortcutService.customDao.updateSettings(shortcut);
        }
    }

    public boolean needContinueRecord() {
        // False only when the launch asked for exactly one step, including the default -1 case
        // which keeps recording.
        return mNeedRecordCount != 1;
    }

    public ShortcutRecorder getRecordTask() {
        return mRecordTask;
    }

    /**
     * Makes the window touchable again before showing it, so the visible panel takes input.
     */
    public void show() {
        setOverlayThrough(false);
        getDecor().setVisibility(View.VISIBLE);
    }

    /**
     * Makes the window touch-through as well as hiding the decor, so nothing of the overlay
     * intercepts touches.
     */
    public void hide() {
        setOverlayThrough(true);
        getDecor().setVisibility(View.GONE);
    }

    public void setOverlayThrough(boolean isOverlayThrough) {
        // Only an attached decor is changed. NOT_TOUCHABLE passes every touch to the app beneath,
        // and hiding the panel and gesture area keeps them out of the screen image during a
        // replayed gesture.
        if (getDecor() != null && getDecor().isAttachedToWindow()) {
            try {
                WindowManager.LayoutParams params = getWindowLayoutParams();
                if (isOverlayThrough) {
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    mOverlayShortcutRecordBinding.recordPanel.setVisibility(View.GONE);
                    mOverlayShortcutRecordBinding.gestureArea.setVisibility(View.GONE);
                } else {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    mOverlayShortcutRecordBinding.recordPanel.setVisibility(View.VISIBLE);
                    mOverlayShortcutRecordBinding.gestureArea.setVisibility(View.VISIBLE);
                }
                getWindowManager().updateViewLayout(getDecor(), params);
            } catch (Exception e) {

            }
        }
    }

    public CompletableFuture<Boolean> waitRecordOverlayWindowStateChange(long timeout) {
        // Runs on the default async executor and blocks that thread until the recorder's event
        // handler sees a matching event or the timeout passes.
        return CompletableFuture.supplyAsync(
                () -> {
                    if (mRecordTask != null) {
                        try {
                            mRecordTask
                                    .getEventHandler()
                                    .runAndWaitForEvent(
                                            () -> {},
                                            item -> {
                                                // The wait ends on a window-state change from this
                                                // app whose class does not resolve to an activity.
                                                if (item != null
                                                        && item.getEventType()
                                                                == AccessibilityEvent
                                                                        .TYPE_WINDOW_STATE_CHANGED
                                                        && item.getPackageName() != null
                                                        && item.getPackageName()
                                                                .toString()
                                                                .equals(
                                                                        getContext()
                                                                                .getPackageName())) {
                                                    ComponentName componentName =
                                                            new ComponentName(
                                                                    item.getPackageName()
                                                                            .toString(),
                                                                    item.getClassName()
                                                                            .toString());
                                                    if (AssistantService.getInstance().resolveActivity(
                                                                    componentName)
                                                            == null) {
                                                        return true;
                                                    }
                                                }
                                                return false;
                                            },
                                            timeout);
                        } catch (Exception e) {
                        }
                        // Completes true whenever a recorder exists, whether a matching event
                        // arrived or the wait ended in another way. It completes false only when
                        // there is no recorder.
                        return true;
                    }
                    return false;
                });
    }
}
