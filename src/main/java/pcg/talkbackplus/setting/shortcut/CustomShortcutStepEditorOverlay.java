/*
 * A full-screen overlay window that edits one step of a shortcut's step chain. onCreate reads the
 * step and the whole chain as JSON from the launching intent and picks a form adapter by the
 * step's action. It can hide itself and capture a fresh screenshot first, then either renders the
 * form or opens straight into the in-page tool named by add_key. In-page tools (PreviewPage
 * subclasses chosen by showPageLabel(String, Bitmap)) replace the form until their hint button
 * saves into the record and the form is rebuilt. A round step's nested conditions are edited by
 * swapping the adapter to a ConditionForm on a separate record held in temp, and swapping back to
 * a RoundFormAdapter on confirm or cancel; saving validates, caches icons and crops, and returns
 * the record and chain as JSON through setResult before finishing.
 */
package pcg.talkbackplus.setting.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.resources.DrawableRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.CustomShortcutPageLabelBinding;
import com.google.android.accessibility.talkback.databinding.OverlayCustomShortcutStepEditorBinding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.resources2.AnimationIds;

import util.ListUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.form.OverlayFormAdapter;

import app.form2.ClickFormAdapter;
import app.form2.FormCache;
import app.form2.ColorActionForm;
import app.form2.ClickActionForm;
import stepform.Action20FormAdapter;
import app.form2.ExtractActionPage;
import app.form2.ExpressionPage;
import app.form2.GestureRecordForm;
import app.form2.InputTextFormAdapter;
import app.form2.DialogFormAdapter;
import app.form2.ConditionForm;
import app.form2.CustomShortcutStepFormAdapter;
import app.form2.GlobalActionFormAdapter;
import app.form2.OpenAppFormAdapter;
import app.form2.PictureFormAdapter;
import app.form2.RoundEndFormAdapter;
import app.form2.RoundFormAdapter;
import app.form2.ShortcutActionPage;

import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.ImageLoader2;

import shortcut.page.GridCountStep;
import shortcut.page.SelectAreaStep;
import shortcut.page.ClickPosStep;
import shortcut.page.ColorPickStep;
import shortcut.page.SwipeStep;
import shortcut.page.NodeSelectorPage;
import shortcut.page.PicMatchPage;
import shortcut.page.PreviewPage;
import shortcut.page.MatchAreaStep;
import pagelabel.ScrollNodePage;
import shortcut.page.OffsetPage;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.setting.shortcut.controller.OpenAppClickController;
import pcg.talkbackplus.shortcut.ShortcutUtils;
import pcg.talkbackplus.shortcut.record.RecordOverlay;
import pcg.talkbackplus.shortcut.record.ShortcutRecorder;

import app.model.BaseVariate;

import app.form3.FormField;
import app.form3.FormListener;

import app.service.ShortcutManager3;

import chat.WindowCutoutHelper;

/**
 * Extends LifecycleOverlay, so it uses getIntent, setResult and finish much like an activity,
 * while its window is a WindowManager view whose layout params this class edits and pushes with
 * updateViewLayout.
 */
public class CustomShortcutStepEditorOverlay extends LifecycleOverlay {
    final String TAG = "CustomShortcutStepEditorOverlay";
    private OverlayCustomShortcutStepEditorBinding mOverlayCustomShortcutStepEditorBinding;
    private CustomShortcutPageLabelBinding mCustomShortcutPageLabelBinding;  // 页内操作链视图绑定
    private boolean mCaptureFirst;  // 是否重新获取截图和页面布局信息
    /**
     * Combined with mAddRecord, disables screenshots inside page tools opened from
     * showPageLabel(PreviewPage).
     */
    private boolean mInRecord;  // 是否为录制态
    private int mServiceType;  // 捷径类型
    private String mServiceId;  // 捷径 id
    /**
     * Defaults to -1 when the extra is absent; it is passed unchanged to every adapter and echoed
     * back in the save result.
     */
    private int mPageGraphIndex;  // 步骤链中需要编辑项索引
    private List<GNode> mShortcutGraph;  // 步骤链信息
    // 图像宽和高
    private int mPreviewImageWidth;
    /**
     * Preview size in pixels: the width is fixed at 54 dp and the height is scaled by the recorded
     * screen's aspect ratio in onCreate; renderForm asks the adapter for a bitmap of exactly this
     * size.
     */
    private int mPreviewImageHeight;
    private ShortcutPageRecord mShortcutPageRecord;  // 正在编辑的捷径步骤链中的一步
    private ShortcutManager3 mShortcutService;
    private boolean mEditorEnable = true;  // 是否可编辑
    private boolean mAddRecord;  // 是否为添加
    private String mAddRecordKey;  // 添加时调用的页内操作链关键字
    private PreviewPage mCurPageLabelController;  // 当前的页内操作链对象
    private CustomShortcutStepFormAdapter mCustomShortcutStepFormAdapter;  // 渲染捷径步骤的表单适配器
    /**
     * Record edited by a ConditionForm: either a new round condition built by the add_condition
     * key and not yet in any list, or an existing entry of mShortcutPageRecord's nested list
     * opened from onViewClicked. While it is non-null, the node, picture, color and match-area
     * tools write into it instead of mShortcutPageRecord.
     */
    private ShortcutPageRecord temp;
    /**
     * True when temp is an existing nested entry rather than a new one; the subtitle confirm
     * appends temp to the nested list only when this is false, so an edited entry is not added a
     * second time.
     */
    private boolean isTempChange = false;
    /**
     * Set when a page tool was opened from inside the form; the page tool's title button then
     * returns to the form instead of finishing the whole overlay.
     */
    private boolean mResetPageLabel;
    /**
     * Callbacks from the active form adapter; most of them end in renderForm so the rebuilt form
     * reflects the changed value.
     */
    private FormListener mFormListener = new FormListener() {
        @Override
        public void onViewClicked(View v, int position) {
            int id = v.getId();
            // The delete button removes the nested record at position from the list; any other
            // clicked view opens that nested record in a ConditionForm and marks it as existing,
            // so confirming later will not append it again.
            if (id == ResourceIds.deleteButton) {
                mShortcutPageRecord.getShortcutPageRecordList().remove(position);
            } else {
                ShortcutPageRecord temp = mShortcutPageRecord.getShortcutPageRecordList().get(position);
                CustomShortcutStepEditorOverlay.this.temp = temp;
                isTempChange = true;
                mCustomShortcutStepFormAdapter = new ConditionForm(getContext());
                mCustomShortcutStepFormAdapter.withShortcutId(mServiceId);
                mCustomShortcutStepFormAdapter.setType(mServiceType);
                mCustomShortcutStepFormAdapter.withRecord(temp, mShortcutGraph, mPageGraphIndex);
                mCustomShortcutStepFormAdapter.withCallback(mFormListener);
                mCustomShortcutStepFormAdapter.refreshVariates();
                // The subtitle text switches to "添加" while a condition is open; the title and
                // subtitle click handlers decide their behaviour by the adapter's type, not by
                // this text.
                mOverlayCustomShortcutStepEditorBinding.subtitleText.setText("添加");
            }
            // Reached after either branch, so the form is rebuilt both after a delete and after
            // switching to the condition form.
            onDismissed();
        }

        @Override
        public void onSpinnerSelected(Spinner s, String oldVal, String newVal, FormField<String> field) {
            // Only these named fields cause a rebuild via onDismissed; a change in any other
            // spinner leaves the rendered views as they are.
            if ("conditionType".equals(field.getName()) || "conditionFulfill".equals(field.getName()) || "conditionNot".equals(field.getName())
                    || "dialogType".equals(field.getName()) || "roundType".equals(field.getName()) || "roundTypeCondition".equals(field.getName())) {
                onDismissed();
            }
        }

        @Override
        public void onRadioChanged(RadioGroup s, String oldVal, String newVal, FormField<String> field) {
            // Same rule as for spinners: only these radio groups trigger a rebuild.
            if ("click_mode".equals(field.getName()) || "inputMode".equals(field.getName()) || "needScroll".equals(field.getName())) {
                onDismissed();
            }
        }

        @Override
        public void onViewLabelChanged(View v, String funName) {
            // Records that this page tool came from the form, so its title button returns to the
            // form rather than calling finish.
            mResetPageLabel = true;
            // No screenshot is passed from here, so choose_pic and color_click receive a null
            // bitmap when opened from a form button.
            showPageLabel(funName, null);
        }

        @Override
        public void onFocusChanged(EditText e, boolean hasFocus) {

        }

        @Override
        public void onDismissed() {
            // renderForm(false) skips the adapter's enter hook and only rebuilds the views.
            renderForm();
        }
    };

    public CustomShortcutStepEditorOverlay(Context context) {
        super(context);
    }

    /**
     * Looks up the recording overlay registered with ComponentManager; returns null when none is
     * registered or it has another type. In onCreate a null result makes the capture code throw
     * inside its try block, which restores the window and fails the future.
     */
    public RecordOverlay getRecordOverlay() {
        LifecycleOverlay overlay = ComponentManager.findOverlay(RecordOverlay.class);
        if (overlay instanceof RecordOverlay) {
            return (RecordOverlay) overlay;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binding must exist before updateWindowLayoutParams, initEditorState and the intent
        // handling below, all of which touch its views.
        mOverlayCustomShortcutStepEditorBinding = OverlayCustomShortcutStepEditorBinding.inflate(getLayoutInflater());
        setContentView(mOverlayCustomShortcutStepEditorBinding.getRoot());

        mShortcutService = new ShortcutManager3(getContext());
        // Window params are made full screen and dimmed before any content is shown;
        // setWindowFocusable later toggles parts of them.
        setBackHidden(true);
        updateWindowLayoutParams();  // 更新窗口三参性质

        Intent intent = getIntent();
        if (intent != null) {
            // Every extra has a default; without an intent nothing is loaded, mShortcutPageRecord
            // stays null and renderForm returns early.
            mCaptureFirst = intent.getBooleanExtra("capture_first", false);
            mInRecord = intent.getBooleanExtra("in_record", false);
            mAddRecord = intent.getBooleanExtra("is_add", false);
            mAddRecordKey = intent.getStringExtra("add_key");
            mServiceType = intent.getIntExtra("service_type", 0);
            mServiceId = intent.getStringExtra("service_id");
            mPageGraphIndex = intent.getIntExtra("shortcut_page_graph_index", -1);
            mEditorEnable = intent.getBooleanExtra("editor_enable", true);
            initEditorState();  // 设置编辑状态
            String shortcutPageRecordJson = intent.getStringExtra("shortcut_page_record_data");
            String shortcutGraphJson = intent.getStringExtra("shortcut_graph");
            // Both JSON extras are required; if either is empty, no record or adapter is created
            // and the capture and render sequence below never runs.
            if (!TextUtils.isEmpty(shortcutPageRecordJson) && !TextUtils.isEmpty(shortcutGraphJson)) {
                Gson gson = new Gson();
                mShortcutPageRecord = gson.fromJson(shortcutPageRecordJson, ShortcutPageRecord.class);  // 当前正在编辑的步骤
                mShortcutPageRecord.loadSelectorConf();
                mShortcutGraph = gson.fromJson(shortcutGraphJson, new TypeToken<List<GNode>>() {}.getType());  // 步骤链
                // 设置图标大小
                mPreviewImageWidth = DeviceUtils.dpToPx(getContext(), 54);
                // Height keeps the recorded screen's aspect ratio. Example: if dpToPx gives 162 px
                // and the screen was 1080 x 2400, height = 162 * 2400 / 1080 = 360 px; the float
                // cast makes the division exact before truncating to int.
                mPreviewImageHeight = (int) ((float) mPreviewImageWidth * mShortcutPageRecord.getScreenHeight() / mShortcutPageRecord.getScreenWidth());
                ViewGroup.LayoutParams imageLp = mOverlayCustomShortcutStepEditorBinding.iconImage.getLayoutParams();
                imageLp.width = mPreviewImageWidth;
                imageLp.height = mPreviewImageHeight;
                mOverlayCustomShortcutStepEditorBinding.iconImage.setLayoutParams(imageLp);

                // Picks the form by the step's action; actions with no on-screen target also hide
                // the preview icon. An action not listed leaves the adapter null, so nothing is
                // rendered and the subtitle button does nothing. renderForm re-shows the icon
                // whenever the adapter builds a bitmap, so these GONE settings only hold until the
                // first render.
                switch (mShortcutPageRecord.getAction()) {
                    case ShortcutPageRecord.ACTION_CLICK:
                        mCustomShortcutStepFormAdapter = new ClickActionForm(getContext());
                        break;
                    case ShortcutPageRecord.ACTION_BACK:
                    case ShortcutPageRecord.ACTION_HOME:
                    case ShortcutPageRecord.ACTION_RECENTS:
                    case ShortcutPageRecord.ACTION_SCREENSHOT:
                    case ShortcutPageRecord.ACTION_QUICK_SETTING:
                    case ShortcutPageRecord.ACTION_NOTIFICATION:
                    case ShortcutPageRecord.ACTION_SPLIT_SCREEN:
                        mCustomShortcutStepFormAdapter = new GlobalActionFormAdapter(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_DISPATCH_GESTURE:
                        mCustomShortcutStepFormAdapter = new GestureRecordForm(getContext());
                        break;
                    case ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT:
                        mCustomShortcutStepFormAdapter = new InputTextFormAdapter(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_SHOW_DIALOG:
                        mCustomShortcutStepFormAdapter = new DialogFormAdapter(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_OPEN_APP:
                        // 打开应用
                        mCustomShortcutStepFormAdapter = new OpenAppFormAdapter(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_LONG_CLICK:
                        mCustomShortcutStepFormAdapter = new ClickFormAdapter(getContext());
                        break;
                    case ShortcutPageRecord.ACTION_PICTURE:
                        mCustomShortcutStepFormAdapter = new PictureFormAdapter(getContext());
                        break;
                    case ShortcutPageRecord.ACTION_AREA_RANDOM:
                    case ShortcutPageRecord.ACTION_AREA_ORDER:
                        mCustomShortcutStepFormAdapter = new ShortcutActionPage(getContext());
                        break;
                    case ShortcutPageRecord.ACTION_CONDITION:
                        mCustomShortcutStepFormAdapter = new FormCache(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_COLOR_CLICK:
                        mCustomShortcutStepFormAdapter = new ColorActionForm(getContext());
                        break;
                    case ShortcutPageRecord.ACTION_OPEN_LINK:
                        mCustomShortcutStepFormAdapter = new Action20FormAdapter(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_ROUND:
                        // 循环
                        mCustomShortcutStepFormAdapter = new RoundFormAdapter(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_ROUND_END:
                        mCustomShortcutStepFormAdapter = new RoundEndFormAdapter(getContext());
                        mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
                        break;
                    case ShortcutPageRecord.ACTION_CONTENT_EXTRACT:
                        mCustomShortcutStepFormAdapter = new ExtractActionPage(getContext());
                        break;
                    case ShortcutPageRecord.ACTION_VARIATE_OERPATE:
                        mCustomShortcutStepFormAdapter = new ExpressionPage(getContext());
                        break;
                }
                // Configuration order: shortcut id and type first, then the record and chain, then
                // variates, then the listener; onExitHook runs here before the first render, while
                // renderForm(true) later calls onEnterHook.
                if(mCustomShortcutStepFormAdapter != null) {
                    mCustomShortcutStepFormAdapter.withShortcutId(mServiceId);
                    mCustomShortcutStepFormAdapter.setType(mServiceType);
                    mCustomShortcutStepFormAdapter.withRecord(mShortcutPageRecord, mShortcutGraph, mPageGraphIndex);
                    mCustomShortcutStepFormAdapter.refreshVariates();
                    mCustomShortcutStepFormAdapter.withCallback(mFormListener);
                    mCustomShortcutStepFormAdapter.onExitHook();
                    // Completes with a fresh screenshot, or with null when no capture was
                    // requested; both paths meet in whenComplete below.
                    CompletableFuture<Bitmap> future = new CompletableFuture<>();  // 异步操作
                    // The window is hidden first and capture starts 300 ms later on the main
                    // thread, so the screenshot and layout are taken while this overlay is not
                    // visible.
                    if (mCaptureFirst) {  // 重新获取截图和页面布局信息
                        // 关闭悬浮窗口
                        hideOverlay();
                        TalkbackplusApplication.getInstance().postToMainDelayed(() -> {
                            try {
                                // Element info is saved before the screenshot only for round and
                                // condition steps with service type 7; other types go straight to
                                // the screenshot.
                                if (needRecordLayoutFirst() && mServiceType == 7) {
                                    // 先保存页面布局信息
                                    ShortcutRecorder.saveElementInfo(getContext(), getRecordOverlay().getRecordTask().getRootElement(), Long.parseLong(mServiceId), mShortcutPageRecord.getId());
                                }
                                // Both the success and failure outcomes are reposted to the main
                                // thread, and each checks isDone, so only the first outcome
                                // restores the window and completes the future.
                                getRecordOverlay().getRecordTask().captureScreenshot(mShortcutPageRecord.getId()).thenAccept(e -> {
                                    TalkbackplusApplication.getInstance().postToMain(() -> {
                                        if (future.isDone()) {
                                            return;
                                        }
                                        // 显示悬浮窗口
                                        showOverlay();
                                        future.complete(e);  // 获取到截图
                                    });
                                }).exceptionally(e -> {
                                    TalkbackplusApplication.getInstance().postToMain(() -> {
                                        if (future.isDone()) {
                                            return;
                                        }
                                        showOverlay();
                                        future.completeExceptionally(e);
                                    });
                                    // thenAccept yields a CompletableFuture<Void>, so the
                                    // exceptionally handler returns null after scheduling the
                                    // failure on the main thread.
                                    return null;
                                });
                            } catch (Exception e) {
                                showOverlay();
                                future.completeExceptionally(e);
                            }
                        }, 300);
                    } else {
                        future.complete(null);
                    }
                    // When no capture was requested the future is already complete, so this runs
                    // synchronously inside onCreate; otherwise it runs on the main thread from the
                    // posted handlers.
                    future.whenComplete((e, ex) -> {
                        // With an add_key the step was just added and opens directly in its page
                        // tool with the screenshot; otherwise the form is shown for editing. On a
                        // failed capture e is null and the same branch still runs, followed by the
                        // toast below.
                        if(!TextUtils.isEmpty(mAddRecordKey)) {  // 添加时调用页内操作
                            showPageLabel(mAddRecordKey, e);
                        } else {  // 否则是编辑，此时显示表单
                            setWindowFocusable(true);
                            renderForm();  // 渲染表单
                            // 播入动画
                            mOverlayCustomShortcutStepEditorBinding.stepLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), AnimationIds.formShow));
                        }
                        // 错误处理
                        if (ex != null) {
                            // Posted to the main handler so the toast shows after the form or page
                            // tool has been set up.
                            getMainHandler().post(() -> ToastUtils.showText(getContext(), "获取页面信息异常"));
                        }
                    });
                }
            }
        }

        // While a condition is open, the title acts as cancel: it drops temp and returns to the
        // round form without touching the nested list. Otherwise it closes the overlay without
        // calling setResult.
        mOverlayCustomShortcutStepEditorBinding.titleText.setOnClickListener(e -> {
            if(mCustomShortcutStepFormAdapter instanceof ConditionForm) {
                mCustomShortcutStepFormAdapter = new RoundFormAdapter(getContext());
                mCustomShortcutStepFormAdapter.withShortcutId(mServiceId);
                mCustomShortcutStepFormAdapter.setType(mServiceType);
                mCustomShortcutStepFormAdapter.withRecord(mShortcutPageRecord, mShortcutGraph, mPageGraphIndex);
                mCustomShortcutStepFormAdapter.withCallback(mFormListener);
                mCustomShortcutStepFormAdapter.refreshVariates();
                mOverlayCustomShortcutStepEditorBinding.subtitleText.setText("保存");
                temp = null;
                isTempChange = false;
                renderForm();
            } else {
                finish();  // 结束当前 Activity
            }
        });

        // The subtitle acts as confirm. For a condition it validates, writes the form into temp,
        // then rebuilds the round form; a new condition (isTempChange false) is appended to the
        // round's nested list, while an edited existing entry is already in that list and only the
        // flag is cleared.
        mOverlayCustomShortcutStepEditorBinding.subtitleText.setOnClickListener(e -> {
            if(mCustomShortcutStepFormAdapter instanceof ConditionForm) {
                // An invalid condition form keeps the condition editor open with temp unchanged.
                if(!mCustomShortcutStepFormAdapter.isValid()) {
                    return;
                }
                mCustomShortcutStepFormAdapter.applyFormValues();
                mCustomShortcutStepFormAdapter.syncVariates();
                mCustomShortcutStepFormAdapter = new RoundFormAdapter(getContext());
                mCustomShortcutStepFormAdapter.withShortcutId(mServiceId);
                mCustomShortcutStepFormAdapter.setType(mServiceType);
                mCustomShortcutStepFormAdapter.withRecord(mShortcutPageRecord, mShortcutGraph, mPageGraphIndex);
                mCustomShortcutStepFormAdapter.withCallback(mFormListener);
                mCustomShortcutStepFormAdapter.refreshVariates();
                mOverlayCustomShortcutStepEditorBinding.subtitleText.setText("保存");
                if(temp != null) {
                    if(!isTempChange) {
                        mShortcutPageRecord.getShortcutPageRecordList().add(temp);
                    } else {
                        isTempChange = false;
                    }
                }
                temp = null;
                renderForm();
            } else if (mCustomShortcutStepFormAdapter != null) {
                mCustomShortcutStepFormAdapter.refreshVariates();
                mCustomShortcutStepFormAdapter.checkPermission()
                        .thenAccept(b -> {
                            if(b) {
                                saveShortcutPageRecord();
                            }
                        }).exceptionally(e1 -> null);
            }
        });

        // When editing is disabled, controls are greyed after the first layout pass, once the
        // views exist, and the listener removes itself so the walk runs only once.
        mOverlayCustomShortcutStepEditorBinding.getRoot().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(!mEditorEnable) {
                    searchAllChildView(mOverlayCustomShortcutStepEditorBinding.getRoot());
                    mOverlayCustomShortcutStepEditorBinding.getRoot().removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the adapter release its picker when the overlay is destroyed; skipped when no
        // adapter was ever created.
        if(mCustomShortcutStepFormAdapter != null) {
            mCustomShortcutStepFormAdapter.releasePicker();
        }
    }

    // 屏幕旋转
    @Override
    public void onScreenRotationChange(int rotation) {
        super.onScreenRotationChange(rotation);
        // Width and height are recomputed for the rotated screen; the update is pushed only while
        // the decor is attached, and any exception here is discarded.
        try {
            updateWindowLayoutParams();  // 修改窗口三参
            if(getDecor() != null && getDecor().isAttachedToWindow()) {
                getWindowManager().updateViewLayout(getDecor(), getWindowLayoutParams());
            }
            // Only the most recently shown page tool is rotated; this field is not cleared by
            // hidePageLabel.
            if(mCurPageLabelController != null) {
                mCurPageLabelController.applyRotation(rotation);  // 调整子视图
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 隐藏表单容器
     */
    private void hideForm() {
        // Hides both the step layout and the frame container together; showForm restores exactly
        // the same two views.
        mOverlayCustomShortcutStepEditorBinding.stepLayout.setVisibility(View.GONE);
        mOverlayCustomShortcutStepEditorBinding.frameContainer.setVisibility(View.GONE);
    }

    /**
     * 显示表单容器
     */
    private void showForm() {
        mOverlayCustomShortcutStepEditorBinding.stepLayout.setVisibility(View.VISIBLE);
        mOverlayCustomShortcutStepEditorBinding.frameContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏悬浮窗口
     */
    private void hideOverlay() {
        // Hiding also switches the window to non-focusable, undimmed mode through
        // setWindowFocusable(false).
        mOverlayCustomShortcutStepEditorBinding.getRoot().setVisibility(View.GONE);
        setWindowFocusable(false);
    }

    /**
     * 显示悬浮窗口
     */
    private void showOverlay() {
        mOverlayCustomShortcutStepEditorBinding.getRoot().setVisibility(View.VISIBLE);
        setWindowFocusable(true);
    }

    /**
     * 显示某页内操作链界面
     * @param p 页内操作链对象
     */
    private void showPageLabel(PreviewPage p) {
        // Rotation and the screenshot flag are set before setupPage so the tool is configured with
        // them.
        p.setRotation(getScreenRotation());
        p.setScreenshotDisabled(mInRecord && mAddRecord);  // 当是录制时禁止截屏
        // 绑定页内操作链对象和视图绑定对象
        if(mCustomShortcutPageLabelBinding == null) {
            mCustomShortcutPageLabelBinding = CustomShortcutPageLabelBinding.bind(mOverlayCustomShortcutStepEditorBinding.viewStub.inflate());
            // Registered once; it reads mResetPageLabel at click time, so it follows whatever the
            // most recent caller set.
            mCustomShortcutPageLabelBinding.titleText.setOnClickListener(e -> {
                if(mResetPageLabel) {
                    hidePageLabel();
                    showForm();
                    setWindowFocusable(true);
                } else {
                    finish();
                }
            });
        }
        // Replaced on every call so the hint button always saves into the page tool shown last.
        mCustomShortcutPageLabelBinding.hintText.setOnClickListener(e -> {
            p.saveToRecord();  // 保存数据到步骤
            hidePageLabel();
            // The Runnable runs synchronously on the click; renderForm(true) calls the adapter's
            // enter hook before rebuilding the views from the record the tool just saved into.
            new Runnable() {
                @Override
                public void run() {
                    // 重新渲染表单
                    renderForm(true);
                    showForm();
                    setWindowFocusable(true);
                }
            }.run();
        });
        // The cache directory is set only when ShortcutManager3 returns one; otherwise the page
        // tool keeps its own setting.
        File ownerDir = ShortcutManager3.getOwnerDir(getContext(), mServiceType, mServiceId);
        if(ownerDir != null) {
            p.setCacheDir(ownerDir);
        }
        p.attachBinding(mCustomShortcutPageLabelBinding);
        // 这里就开始真正配置了
        p.setupPage();
        p.show();
        mCurPageLabelController = p;  // 该页面正在被编辑
        hideForm();  // 先隐藏表单
    }

    /**
     * Focusable mode fills the height, clears the no-limits and not-focusable flags and dims at
     * 0.5; the other mode sizes the window to the screen height, allows drawing beyond screen
     * limits, stops taking focus and removes the dim. Exceptions are discarded.
     */
    public void setWindowFocusable(boolean focusable) {
        try {
            WindowManager.LayoutParams lp = getWindowLayoutParams();
            if(focusable) {
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                // ~A & ~B equals ~(A | B), so both flags are cleared in one step while all other
                // flags stay as they were.
                lp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                lp.dimAmount = 0.5f;
            } else {
                lp.height = getScreenHeight();
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                lp.dimAmount = 0.0f;
            }
            if(getDecor() != null && getDecor().isAttachedToWindow()) {
                // Only pushed while attached; during onCreate before attachment the edited params
                // take effect when the window is added.
                getWindowManager().updateViewLayout(getDecor(), lp);  // 更新窗口三参
            }
        } catch (Exception e) {
        }
    }

    public void renderForm() {
        renderForm(false);
    }

    public void renderFormCondition() {
    }

    /**
     * Rebuilds the whole form from the adapter: primary views go into containerLayout, secondary
     * views into stepContainer followed by a separator, and the preview icon is shown only when
     * the adapter builds a bitmap. Returns without changes when no record was loaded.
     */
    public void renderForm(boolean reset) {
        if(mShortcutPageRecord == null) {
            return;
        }
        if(reset) {  // 是否重置表单适配器
            mCustomShortcutStepFormAdapter.onEnterHook();
        }
        // Both containers are emptied before refilling, so repeated rebuilds from listener
        // callbacks do not stack duplicate views.
        mCustomShortcutStepFormAdapter.clearItems();
        mOverlayCustomShortcutStepEditorBinding.containerLayout.removeAllViews();  // 清空布局
        Iterable<View> views = mCustomShortcutStepFormAdapter.getPrimaryViews();  // 获取表单视图
        if (views != null) {
            views.forEach(v -> {
                // A view tagged with Integer 999 is added full width and 6 dp tall, the same size
                // as the separator added after the secondary views; equals on the autoboxed
                // Integer means a String tag "999" does not match.
                if (v.getTag() != null && v.getTag().equals(999)) {
                    mOverlayCustomShortcutStepEditorBinding.containerLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(getContext(), 6));
                } else {
                    mOverlayCustomShortcutStepEditorBinding.containerLayout.addView(v);  // 添加到表单容器中
                }
            });
        }
        mOverlayCustomShortcutStepEditorBinding.stepContainer.removeAllViews();
        views = mCustomShortcutStepFormAdapter.getSecondaryViews();
        if (views != null) {
            views.forEach(v -> {
                if (v.getTag() != null && v.getTag().equals(999)) {
                    mOverlayCustomShortcutStepEditorBinding.stepContainer.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(getContext(), 6));
                } else {
                    mOverlayCustomShortcutStepEditorBinding.stepContainer.addView(v);  // 添加到表单容器中
                }
            });
            // The separator is added only when the adapter returned secondary views.
            mOverlayCustomShortcutStepEditorBinding.stepContainer.addView(mCustomShortcutStepFormAdapter.createSeparatorView(), ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(getContext(), 6));
        }
        // 看看能不能获取到截图
        Bitmap renderedBitmap = mCustomShortcutStepFormAdapter.buildBitmap(getContext(), mPreviewImageWidth, mPreviewImageHeight);
        if (renderedBitmap != null) {
            mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.VISIBLE);
            ImageLoader2.getInstance().loadBitmap(renderedBitmap, mOverlayCustomShortcutStepEditorBinding.iconImage);
        } else {  // 默认隐藏
            mOverlayCustomShortcutStepEditorBinding.iconImage.setVisibility(View.GONE);
        }
    }

    /**
     * 显示某个页内操作链界面
     *
     * @param key 页内操作链关键字
     */
    private void showPageLabel(String key, Bitmap bitmap) {
        // Maps a tool key to a page tool built on the record being edited; an unknown key does
        // nothing. The node, picture, color and match-area tools target temp when a condition is
        // open, the others always target mShortcutPageRecord. Every branch parses mServiceId with
        // Long.parseLong, so it must be numeric.
        if (TextUtils.isEmpty(key)) return;
        if (key.equals("choose_pos")) {
            // Window mode differs by key: most tools make the window non-focusable, record_gesture
            // and set_shifting keep the current mode, and open_app_click makes it focusable.
            setWindowFocusable(false);
            PreviewPage p = new ClickPosStep(getContext(), mShortcutPageRecord, Long.parseLong(mServiceId));
            showPageLabel(p);
        } else if(key.equals("choose_node")) {
            setWindowFocusable(false);
            PreviewPage p = new NodeSelectorPage(getContext(), temp == null ? mShortcutPageRecord : temp, Long.parseLong(mServiceId));
            showPageLabel(p);
        } else if(key.equals("record_gesture")) {
            PreviewPage p = new SwipeStep(getContext(), mShortcutPageRecord, Long.parseLong(mServiceId));
            showPageLabel(p);
        } else if(key.equals("choose_pic")) {
            // The target is captured now so the callback writes into the same record even if temp
            // changes before it fires.
            ShortcutPageRecord target = temp == null ? mShortcutPageRecord : temp;
            PicMatchPage p = new PicMatchPage(getContext(), temp == null ? mShortcutPageRecord : temp, Long.parseLong(mServiceId));
            // screenshotBitmap is a static field of ShortcutPageRecord, so it is shared by every
            // record and replaced by the next picture or color tool.
            ShortcutPageRecord.screenshotBitmap = bitmap;
            p.setSourceBitmap(bitmap);
            showPageLabel(p);
            setWindowFocusable(false);
            // Runs on the main handler. A returned variate has its key stored on the target and is
            // added to the adapter's variate list, which is created if absent; the picture match
            // use is set to the variate mode even when variate is null.
            p.setCallback((shortcut_id, variate) -> getMainHandler().post(() -> {
                hidePageLabel();
                if (variate != null) {
                    target.setPicMatchVariateKey(variate.getKeyString());
                    if(mCustomShortcutStepFormAdapter != null) {
                        if (mCustomShortcutStepFormAdapter.getVariates() == null) {
                            mCustomShortcutStepFormAdapter.withVariates(ListUtils.newArrayList());
                        }
                        mCustomShortcutStepFormAdapter.getVariates().add(variate);
                    }
                }
                target.setPicMatchUse(ShortcutPageRecord.PIC_MATCH_USE_VARIATE);
                renderForm(true);
                showForm();
                setWindowFocusable(true);
            }));
        } else if(key.equals("area_click_random") || key.equals("area_click_order")) {
            // The final argument is true only for area_click_order, so one step class serves both
            // the random and the ordered area click.
            GridCountStep p = new GridCountStep(getContext(), mShortcutPageRecord, Long.parseLong(mServiceId), key.equals("area_click_order"));
            showPageLabel(p);
            setWindowFocusable(false);
        } else if(key.equals("area_select")) {
            SelectAreaStep p = new SelectAreaStep(getContext(), mShortcutPageRecord, Long.parseLong(mServiceId));
            showPageLabel(p);
            setWindowFocusable(false);
        } else if(key.equals("color_click")) {
            ColorPickStep p = new ColorPickStep(getContext(), temp == null ? mShortcutPageRecord : temp, Long.parseLong(mServiceId));
            ShortcutPageRecord.screenshotBitmap = bitmap;
            p.setSnapshot(bitmap);
            showPageLabel(p);
            setWindowFocusable(false);
        } else if(key.equals("put_area")) {
            MatchAreaStep p = new MatchAreaStep(getContext(), temp == null ? mShortcutPageRecord : temp, Long.parseLong(mServiceId));
            showPageLabel(p);
            setWindowFocusable(false);
        } else if(key.equals("set_shifting")) {
            OffsetPage p = new OffsetPage(getContext(), mShortcutPageRecord, Long.parseLong(mServiceId));
            showPageLabel(p);
        } else if(key.equals("open_app_click")) {
            OpenAppClickController p = new OpenAppClickController(getContext(), mShortcutPageRecord, Long.parseLong(mServiceId));
            showPageLabel(p);
            setWindowFocusable(true);
        } else if(key.equals("choose_scroll_node")) {
            setWindowFocusable(false);
            ScrollNodePage p = new ScrollNodePage(getContext(), mShortcutPageRecord, Long.parseLong(mServiceId));
            showPageLabel(p);
        } else if(key.equals("add_condition")) {
            // 构造对象
            ShortcutPageRecord newRecord = new ShortcutPageRecord();
            newRecord.setId(System.currentTimeMillis());
            newRecord.setScreenWidth(mShortcutPageRecord.getScreenWidth());
            newRecord.setScreenHeight(mShortcutPageRecord.getScreenHeight());
            newRecord.setAction(ShortcutPageRecord.ACTION_ROUND_CONDITION);
            newRecord.setRoundId(mShortcutPageRecord.getId());
            newRecord.setShortcutType(11);
            newRecord.setChainConfLoaded(mShortcutPageRecord.isChainConfLoaded());
            newRecord.setSelectorChainList(mShortcutPageRecord.getSelectorChainList());
            newRecord.setChainList(mShortcutPageRecord.getChainList());
            newRecord.setElementPath(mShortcutPageRecord.getElementPath());
            newRecord.setRetryCount(10);
            temp = newRecord;
            mCustomShortcutStepFormAdapter = new ConditionForm(getContext());
            mCustomShortcutStepFormAdapter.withShortcutId(mServiceId);
            mCustomShortcutStepFormAdapter.setType(mServiceType);
            mCustomShortcutStepFormAdapter.withRecord(newRecord, mShortcutGraph, mPageGraphIndex);
            mCustomShortcutStepFormAdapter.withCallback(mFormListener);
            mCustomShortcutStepFormAdapter.refreshVariates();
            // Switches the subtitle to "添加" and renders the empty condition form in place of the
            // round form.
            mOverlayCustomShortcutStepEditorBinding.subtitleText.setText("添加");
            renderForm();
        }
    }

    /**
     * 隐藏页内操作链容器
     */
    private void hidePageLabel() {
        // Called only from listeners set up after the ViewStub was inflated, so the binding exists
        // whenever this runs.
        mCustomShortcutPageLabelBinding.getRoot().setVisibility(View.GONE);
    }

    /**
     * 修改窗口三参性质
     */
    private void updateWindowLayoutParams() {
        // Makes the window full width and height at the origin, pans for the soft keyboard, dims
        // behind at 0.5 and, on Android P and later, lets content extend into short-edge display
        // cutouts. Called at creation and again on rotation, since getScreenWidth changes.
        WindowManager.LayoutParams lp = getWindowLayoutParams();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        lp.width = getScreenWidth();
        lp.x = 0;
        lp.y = 0;
        // Clears the no-limits and translucent-navigation flags and sets dim-behind in one
        // expression, keeping every other flag unchanged.
        lp.flags = (lp.flags & ~(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)) | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowCutoutHelper.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
    }

    /**
     * 设置编辑状态
     */
    private void initEditorState() {
        // Read-only mode hides subtitleText, which is the only path to saveShortcutPageRecord, so
        // a read-only editor never calls setResult.
        if(mEditorEnable) {  // 初始化编辑框是否可编辑及是否可拦截滑动事件
            mOverlayCustomShortcutStepEditorBinding.scrollView.setIsIntercept(false);
            mOverlayCustomShortcutStepEditorBinding.subtitleText.setVisibility(View.VISIBLE);
        } else {
            mOverlayCustomShortcutStepEditorBinding.scrollView.setIsIntercept(true);
            mOverlayCustomShortcutStepEditorBinding.subtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * 判断是否需要先获取页面布局信息
     *
     * @return 是否需要先获取页面布局信息
     */
    private boolean needRecordLayoutFirst() {
        // Returns false without a record, so the capture path in onCreate skips saving element
        // info.
        if(mShortcutPageRecord == null) {
            return false;
        }
        return (mShortcutPageRecord.getAction() == ShortcutPageRecord.ACTION_ROUND
                || mShortcutPageRecord.getAction() == ShortcutPageRecord.ACTION_CONDITION);
    }

    /**
     * 缓存应用图标
     *
     * @param packageName 包名
     */
    private boolean saveAppIcon(String packageName) {
        // Writes the installed app's icon as WebP at quality 80 into the shortcut's icon file and
        // returns true; any failure, such as a package that is not installed, returns false, and
        // the caller ignores the result.
        File iconFile = ShortcutUtils.getInstance().getAppIconFile(Long.parseLong(mServiceId), packageName);
        try (FileOutputStream fos = new FileOutputStream(iconFile)) {  // 打开文件
            PackageManager pm = getContext().getPackageManager();
            byte[] bytes = BitmapUtils.toWebpBytes(BitmapUtils.drawableToBitmap(pm.getPackageInfo(packageName, 0).applicationInfo.loadIcon(pm)), 80);
            fos.write(bytes);  // 写入数据
            return true;
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * 保存当前编辑项
     */
    private void saveShortcutPageRecord() {
        // Without an adapter, or with an invalid form, returns silently and leaves the editor
        // open.
        if(mCustomShortcutStepFormAdapter == null) {
            return;
        }
        if(!mCustomShortcutStepFormAdapter.isValid()) {
            return;
        }
        mCustomShortcutStepFormAdapter.applyFormValues();
        // 构造意图
        Intent intent = new Intent();
        // The adapter may add its own extras to the result intent before the record fields below
        // are added.
        mCustomShortcutStepFormAdapter.onNewIntent(intent);
        GsonBuilder builder = new GsonBuilder();
        // Only fields marked with Gson's @Expose are written to the result, whereas onCreate
        // parses the incoming JSON with a default Gson.
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        if(mShortcutPageRecord.getAction() == ShortcutPageRecord.ACTION_OPEN_APP) {
            // 获取图标并缓存
            saveAppIcon(mShortcutPageRecord.getPackageName());
            intent.putExtra("package_name", mShortcutPageRecord.getPackageName());
        }
        // The cropped picture is cached for picture actions and for picture conditions, and only
        // when a crop exists.
        if((mShortcutPageRecord.getAction() == ShortcutPageRecord.ACTION_PICTURE || mShortcutPageRecord.getConditionType() == ShortcutPageRecord.CONDITION_PICTURE) && mShortcutPageRecord.getCropBitmap() != null) {
            // 缓存截屏
            ShortcutManager3.saveScreenCut(getContext(), mShortcutPageRecord.getShortcutId(), mShortcutPageRecord.getId(), mShortcutPageRecord.getCropBitmap());
        }
        // Crops of nested records are cached under each nested record's id but under the parent's
        // shortcut id.
        if(mShortcutPageRecord.getAction() == ShortcutPageRecord.ACTION_ROUND && mShortcutPageRecord.getShortcutPageRecordList().size() > 0) {
            // 缓存截屏
            for(ShortcutPageRecord record : mShortcutPageRecord.getShortcutPageRecordList()) {
                if(record.getCropBitmap() != null) {
                    ShortcutManager3.saveScreenCut(getContext(), mShortcutPageRecord.getShortcutId(), record.getId(), record.getCropBitmap());
                }
            }
        }
        mCustomShortcutStepFormAdapter.syncVariates();
        // The result uses the same extra keys that onCreate reads, plus package_name for open-app
        // steps.
        intent.putExtra("shortcut_page_record_data", gson.toJson(mShortcutPageRecord));
        intent.putExtra("shortcut_graph", gson.toJson(mShortcutGraph));
        intent.putExtra("shortcut_page_graph_index", mPageGraphIndex);
        intent.putExtra("is_add", mAddRecord);
        intent.putExtra("add_key", mAddRecordKey);
        setResult(Activity.RESULT_OK, intent);  // 将数据保存
        if(mCustomShortcutStepFormAdapter != null) {
            mCustomShortcutStepFormAdapter.onReset();
        }
        finish();  // 结束当前 Activity
    }

    /**
     * 遍历所有控件并使其部分不可编辑
     *
     * @param view 根视图
     */
    private void searchAllChildView(View view) {
        // Recursively restyles a read-only form. Spinner is checked before ViewGroup because
        // Spinner is itself a ViewGroup, and EditText, RadioButton and CheckBox before TextView
        // because they extend TextView; reordering would send them to the wrong branch. Only
        // EditText is actually disabled; the other controls just change appearance.
        if(view == null) {
            return;
        }
        if(view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.setBackgroundResource(DrawableRes2.spinnerBackgroundDisabled);
            if(spinner.getSelectedView() != null) {
                searchSpinnerChildView(spinner.getSelectedView());
            }
        } else if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for(int i = 0; i < childCount; ++i) {
                View child = viewGroup.getChildAt(i);
                searchAllChildView(child);
            }
        } else if(view instanceof EditText) {
            view.setEnabled(false);
        } else if(view instanceof RadioButton) {
            ((RadioButton) view).setButtonDrawable(DrawableRes2.radioButtonDisabled);
        } else if(view instanceof CheckBox) {
            ((CheckBox) view).setButtonDrawable(DrawableRes2.checkBoxDisabled);
        } else if(view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString().trim();
            if(text.equals("更多控件信息")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.moreInfoDisabled, 0, 0, 0);
                // #80FFFFFF is white with alpha 0x80 (128 of 255), about half opacity, used for
                // every greyed label in this walk.
                textView.setTextColor(Color.parseColor("#80FFFFFF"));
            } else if( text.equals("选择") || text.equals("手动选择") || text.equals("重新选择") || text.equals("重新录制") || text.equals("变量") || text.equals("插入变量") || text.equals("添加")) {
                textView.setTextColor(Color.parseColor("#80FFFFFF"));
            }
        } else if(view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // Only the image tagged with this exact string is hidden; other images are left
            // visible.
            if(imageView.getTag() != null && imageView.getTag().equals("shortcut_editor_tip_icon")) {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Greys every TextView inside a spinner's selected item view, recursing through nested groups.
     */
    private void searchSpinnerChildView(View view) {
        if(view == null) {
            return;
        }
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for(int i = 0; i < childCount; ++i) {
                View child = viewGroup.getChildAt(i);
                searchSpinnerChildView(child);
            }
        } else if(view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor("#80FFFFFF"));
        }
    }

    /**
     * Static accessors give code outside this class read and write access to private fields; the
     * setters only assign, so changing the adapter or temp here neither re-renders the form nor
     * resets isTempChange.
     */
    public static CustomShortcutStepFormAdapter getFormAdapter(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mCustomShortcutStepFormAdapter;
    }

    public static boolean isEditorEnable(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mEditorEnable;
    }

    public static void searchChildViewsOf(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay, View view) {
        mCustomShortcutStepEditorOverlay.searchAllChildView(view);
    }

    public static FormListener getFormListener(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mFormListener;
    }

    public static OverlayCustomShortcutStepEditorBinding getBinding(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mOverlayCustomShortcutStepEditorBinding;
    }

    public static void setResetPageLabel(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay, boolean value) {
        mCustomShortcutStepEditorOverlay.mResetPageLabel = value;
    }

    /**
     * Same entry point as the form listener's onViewLabelChanged, but it does not set
     * mResetPageLabel; callers use setResetPageLabel for that.
     */
    public static void showPageLabelByKey(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay, String funName, Bitmap screenshotBitmap) {
        mCustomShortcutStepEditorOverlay.showPageLabel(funName, screenshotBitmap);
    }

    public static int getPageGraphIndex(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mPageGraphIndex;
    }

    public static String getServiceId(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mServiceId;
    }

    public static int getServiceType(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mServiceType;
    }

    /**
     * Returns the chain list itself as a raw List, so changes made through it alter what
     * saveShortcutPageRecord serializes.
     */
    public static List getShortcutGraph(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mShortcutGraph;
    }

    public static ShortcutPageRecord getShortcutPageRecord(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.mShortcutPageRecord;
    }

    public static ShortcutPageRecord getTemp(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay) {
        return mCustomShortcutStepEditorOverlay.temp;
    }

    public static void setTempChange(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay, boolean value) {
        mCustomShortcutStepEditorOverlay.isTempChange = value;
    }

    public static void setFormAdapter(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay, CustomShortcutStepFormAdapter mCustomShortcutStepFormAdapter) {
        mCustomShortcutStepEditorOverlay.mCustomShortcutStepFormAdapter = mCustomShortcutStepFormAdapter;
    }

    public static void setTemp(CustomShortcutStepEditorOverlay mCustomShortcutStepEditorOverlay, ShortcutPageRecord temp) {
        mCustomShortcutStepEditorOverlay.temp = temp;
    }
}
