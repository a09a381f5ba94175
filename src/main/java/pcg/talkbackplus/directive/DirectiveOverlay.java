/*
 * Runs a floating command panel where the user types or speaks a request. Each input is sent to
 * the shared InputDispatcher, and the ranked services it returns are shown as a result list, a
 * common-app or in-app-search row, and a sliding special-search card. The panel's state lives in
 * mInputType (1 voice, 2 text), mCurText and the shared DirectiveOverlayEntry. A debounced
 * runnable issues requests, and onResult feeds results back through a main-looper Handler. Picking
 * a service goes through executeService, which records the choice and performs the skill. Shows,
 * scrolls, executions and exits are also posted as JSON reports to a remote endpoint.
 */
package pcg.talkbackplus.directive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.ResourceIds;

import app.accessibility3.ClipboardHelper;
import app.accessibility3.VoiceServiceController;

import app.api.ApiClient;

import app.service.DirectiveCache;
import app.service.AccountManager;
import app.service.InstalledAppService;
import app.service.RobotRepository;
import app.service.SettingsStore;
import app.service.ShortcutCatalog;

import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;

import app.entry.DirectiveOverlayEntry;

import app.events.SyncHelper;

import app.util.ActionChecker;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;
import app.util.TextWatcherAdapter;
import app.util.TouchDragHelper;

import com.google.android.accessibility.talkback.databinding.OverlayDirectiveBinding;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.DirectiveHistory;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.db.model.UserDirective;
import com.velsatro.model.ApiResponse;
import com.velsatro.model.ChatMessage;
import com.velsatro.model.RobotProfile;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;
import com.velsatro.widget.TranslationAnimator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.NetworkMonitor;
import pcg.talkbackplus.TalkbackplusApplication;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.setting.PermissionActivity;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.skill.ChatRobotSkill;
import pcg.talkbackplus.skill.DirectiveSkill;
import pcg.talkbackplus.skill.EntryService;
import pcg.talkbackplus.skill.MenuShortcutSkill;
import pcg.talkbackplus.skill.OpenAppSkill;
import pcg.talkbackplus.skill.ParcelableService;
import pcg.talkbackplus.skill.entry.VirtualEntry;
import pcg.talkbackplus.skill.tools.ToolsSkill;

import scanner.im.AiChatActivity;
import scanner.ui.IconBinder;

import util.ListUtils;

/**
 * Implements two callback roles. As the analyzer's result callback it receives onResult, after
 * registering in onCreate. As the Handler callback it handles the delayed show-list reports in
 * handleMessage on the main looper.
 */
public class DirectiveOverlay extends LifecycleOverlay implements InputDispatcher.ResultCallback, Handler.Callback {
    /**
     * What-code of the report message that showNoFullMatchResult schedules 200 ms after rendering
     * a list. Any pending copy is removed first, so when several lists render within that window,
     * only the last one is reported.
     */
    static final int MESSAGE_SEND_TRACK_LIST = 1;
    public static final String TAG = "DirectiveOverlay";

    /**
     * Bound to the main looper in onCreate. Voice, analyzer and skill callbacks post through it
     * before they touch views or panel fields.
     */
    private Handler mHandler;
    private SettingsStore mUserDataService;
    private ShortcutCatalog mDirectiveService;
    private InstalledAppService mAppService;
    private RobotRepository mRobotService;
    private DirectiveCache mDirectiveCacheService;

    private OverlayDirectiveBinding mOverlayDirectiveBinding;

    /**
     * Built by updateSessionId from the uid (or an empty string when logged out) followed by the
     * current time in milliseconds. For example, uid "7" at time 1234 gives "71234". It is rebuilt
     * on create and whenever the user switches between voice and text.
     */
    private String mSessionId;
    /**
     * 1 selects voice mode and 2 selects text mode, as the branches in onCreate show. It is read
     * from the intent with 2 as the default. The switch buttons change it, and so does onCommand
     * when voice text arrives in text mode.
     */
    private int mInputType;
    /**
     * The input the panel currently holds. mSearchDirectiveRunnable sends it to the analyzer, and
     * onResult only displays results whose input label equals it. This is how late results for
     * older text are ignored.
     */
    private String mCurText = "";
    private DirectiveOverlayEntry mDirectiveOverlayEntry;
    private InputMethodManager mInputMethodManager;

    /**
     * Set when a voice match is auto-executed in showAnalyzeResult, so later results for the same
     * voice session cannot run a second service. initVoiceInput clears it for each new voice
     * round.
     */
    private boolean mHasDirectiveExecute;
    /**
     * Text of the first clipboard item, read once after layout in onCreate and attached to every
     * DirectiveRequest. It stays empty when the clipboard is empty, unreadable or not text.
     */
    private String mClipboardText = "";

    /**
     * The last result set that matched mCurText. It is reused when text mode reopens with the same
     * text, and executeService gets its marked ranges from it.
     */
    private ResultCollector mLastAnalyzeResult;
    /**
     * Input timestamp of the newest result accepted in onResult. The stale check there compares
     * incoming results against it.
     */
    private long mLastResultTime;

    /**
     * Makes the local robot scan in showDefaultAIAssistantBtn run only once per overlay. Later
     * calls reuse mDefaultRobotInfo, even if that scan found nothing.
     */
    private boolean mLoadedDefaultRobot;
    /**
     * Decided by the background robot check in showDefaultAIAssistantBtn. It only ever turns true,
     * and then both assistant buttons accept a long press that opens the robot panel.
     */
    private boolean mAssistantBtnLongClickable;
    /**
     * Highest-priority robot with category 1 and status 2 found in the local list. It stays null
     * when none qualifies, and then no assistant button is shown at all.
     */
    private RobotProfile mDefaultRobotInfo;
    /**
     * Robot list loaded lazily on the first focus or search and then reused for every
     * DirectiveRequest in this overlay.
     */
    private List<RobotProfile> mUserRobotList;
    private AssistantRouter mRobotMatchHelper;
    /**
     * Urgent in-app search entries split out by updateAppRecommend. Only the first is shown in the
     * sliding special-search card, and only the first goes into the recorded search display list.
     */
    private List<MenuShortcutSkill> mSpecialSearchList;
    /**
     * True while the recommend row holds in-app search entries rather than common apps. While it
     * is true, the text watcher mirrors the typed text into searchContentText.
     */
    private boolean mRecommendSearch;

    private TranslationAnimator mSlideAnimatorUtils;
    private TouchDragHelper mTouchMoveHelper;

    private DirectiveResultAdapter mDirectiveResultAdapter;
    private DirectiveMyRobotAdapter mDirectiveMyRobotAdapter;
    private RecommendAppAdapter mVoiceRecommendAppAdapter;
    private RecommendAppAdapter mRecommendAppAdapter;
    private RecommendDirectiveAdapter mRecommendDirectiveAdapter;
    private InputHistoryAdapter mInputHistoryAdapter;

    /**
     * Written on the main thread by the voice callbacks and stopVoiceListen. It is also read by
     * onAccessibilityEvent. handleVoiceError does nothing unless it is true.
     */
    private volatile boolean mIsVoiceListen;
    /**
     * Mirrors the text field's focus. onAccessibilityEvent uses it to decide whether a keyboard
     * switch should stop voice listening.
     */
    private boolean mTextInputFocused;
    private boolean mStartInput;
    /**
     * True when text mode was opened with voice listening running. A recognised phrase arriving
     * then moves the panel to voice mode in onCommand. Typing any change clears it.
     */
    private boolean mVoiceInputTextOpen;

    private AnimatedVectorDrawable mVoiceInputIndicatorDrawable;
    private AnimatedVectorDrawable mTextInputIndicatorDrawable;

    private ClipboardHelper mClipboardController;

    public DirectiveOverlay(Context context) {
        super(context);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Only reacts to MESSAGE_SEND_TRACK_LIST carrying a ResultCollector, and reports the lists
     * shown for that collector's request. It returns false, so the Handler treats the message as
     * not consumed. Any exception raised while reporting is swallowed.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        try {
            if (msg.what == MESSAGE_SEND_TRACK_LIST) {
                if (msg.obj instanceof ResultCollector) {
                    trackShowList(((ResultCollector) msg.obj).getInput());
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Normal execution path: a chat robot opens without sending the input as a message. It
     * delegates with onlyInit false.
     */
    private void executeService(ResultCollector resultCollector,
                                AtomicService service,
                                boolean autoAddDirective) {
        if (service instanceof ChatRobotSkill) {
            ((ChatRobotSkill) service).setNeedSendText(false);
        }
        executeService(resultCollector, service, autoAddDirective, false);
    }

    /**
     * Used when a voice match is auto-executed. A chat robot opens with the input pre-filled
     * rather than sent. Binding the input as a directive is never offered here, and onlyInit true
     * marks the entry as a direct execution.
     */
    private void executeServiceDirect(ResultCollector resultCollector,
                                      AtomicService service) {
        if (service instanceof ChatRobotSkill) {
            ((ChatRobotSkill) service).setNeedSendText(false);
            ((ChatRobotSkill) service).setNeedInitText(true);
        }
        executeService(resultCollector, service, false, true);
    }

    /**
     * Backs the result list's robot_send button. It works like executeService, except that the
     * chat robot is told to send the input text straight away.
     */
    private void openRobotAndSendDirect(ResultCollector resultCollector,
                                        AtomicService service, boolean autoAddDirective) {
        if (service instanceof ChatRobotSkill) {
            ((ChatRobotSkill) service).setNeedSendText(true);
        }
        executeService(resultCollector, service, autoAddDirective, false);
    }

    /**
     * Text most recently handed to the analyzer. The voice finish and error handlers compare
     * mCurText with it to tell whether a fresh search is still needed.
     */
    private String mCurSearchText = "";

    /**
     * Captures the text and mode at call time, so callbacks that fire later still use the values
     * of this execution even if the panel changes meanwhile. It then records the chosen service in
     * the shared entry. Only DisplayInfo services are actually performed; any other AtomicService
     * only updates the entry.
     */
    private void executeService(ResultCollector resultCollector,
                                AtomicService service,
                                boolean autoAddDirective,
                                boolean onlyInit) {
        String inputText = mCurText;
        int inputType = mInputType;
        // Marked ranges come from the collector's sorted candidates. A null collector, which
        // recommend-app clicks pass for open-app items, yields an empty list.
        List<IndexRange> inputRange = resultCollector != null
                ? resultCollector.getSortedCandidates() : null;
        if (inputRange == null) inputRange = ListUtils.emptyList();

        // start/end pairs of the marked input ranges
        int[] inputRangeArray = new int[inputRange.size() * 2];
        // Ranges are flattened into one int array so they fit an intent extra. For example, ranges
        // 2–4 and 7–9 become {2, 4, 7, 9}.
        for (int i = 0; i < inputRange.size(); i++) {
            inputRangeArray[i * 2] = inputRange.get(i).startPos;
            inputRangeArray[i * 2 + 1] = inputRange.get(i).endPos;
        }

        // The entry is filled before perform, so EntryService skills and the leave record written
        // in onDestroy see which service ran and with what input.
        mDirectiveOverlayEntry.setServiceType(service.getType());
        mDirectiveOverlayEntry.setServiceId(service.getServiceId());
        mDirectiveOverlayEntry.setServiceName(service.getServiceName());
        mDirectiveOverlayEntry.setInput(this.mCurText);
        mDirectiveOverlayEntry.setDirectExecute(onlyInit);

        // App search, flashlight and clock-type shortcuts never offer to bind the typed text as a
        // new directive, and neither do tools or chat robots. The shortcut category is still
        // recorded in the entry.
        if (service instanceof MenuShortcutSkill) {
            int category = ((MenuShortcutSkill) service).getCategory();
            if (category == MenuShortcut.CATEGORY_APP_SEARCH
                    || category == MenuShortcut.CATEGORY_TURN_ON_FLASHLIGHT
                    || category == MenuShortcut.CATEGORY_TURN_OFF_FLASHLIGHT
                    || category == MenuShortcut.CATEGORY_TURN_ON_ALARM_CLOCK
                    || category == MenuShortcut.CATEGORY_TURN_ON_CLOCK
                    || category == MenuShortcut.CATEGORY_TURN_ON_STOPWATCH
                    || category == MenuShortcut.CATEGORY_TURN_ON_TIMER
            ) {
                autoAddDirective = false;
            }
            mDirectiveOverlayEntry.setServiceCategory(category);
        } else if (service instanceof ToolsSkill
                  || service instanceof ChatRobotSkill) {
            autoAddDirective = false;
        }

        // Binding is offered only for non-empty input that differs from the service name. For
        // example, typing exactly "Camera" for a service named "Camera" offers nothing.
        autoAddDirective = autoAddDirective && !TextUtils.isEmpty(inputText) && !inputText.equals(service.getServiceName());

        if (service instanceof EntryService) {
            ((EntryService) service).setEntry(mDirectiveOverlayEntry);
        }
        if (service instanceof SkillDescriptor) {
            mDirectiveOverlayEntry.setServiceCategoryTag(((SkillDescriptor) service).getCategoryTag());
        }
        // Only DisplayInfo services get a list position, an execute report and a perform call. The
        // callbacks below are where all outcomes of the skill are handled.
        if (service instanceof DisplayInfo) {
            DisplayInfo displaySkill = (DisplayInfo) service;
            displaySkill.setPosition(mDirectiveOverlayEntry.getPos());

            trackExecute(resultCollector, service);
            // Effectively-final copy that the anonymous callback needs, because autoAddDirective
            // is reassigned above.
            final boolean fAutoAdd = autoAddDirective;

            displaySkill.perform(getContext(), new SkillCallback() {

                // Skill messages may arrive off the main thread, so the toast is posted through
                // the Handler. Empty messages are dropped.
                @Override
                public void onText(String message) {
                    mHandler.post(() -> {
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtils.showText(getContext(), message);
                        }
                    });
                }

                // Called when the target app is missing. For a user directive, the dialog offers
                // to delete the directive. For any other skill, it offers to open the app store
                // for packageName.
                @Override
                public void onResult(String packageName, String serviceName) {
                    mHandler.post(() -> {
                        // Falls back to a generic "app not installed" text when the skill gives no
                        // service name.
                        String notInstalledText = !TextUtils.isEmpty(serviceName) ? serviceName + "未安装" : "应用未安装";
                        if (displaySkill instanceof DirectiveSkill) {
                            DirectiveSkill directiveSkill = (DirectiveSkill) displaySkill;
                            new DialogOverlay(getContext())
                                    .setMessageText("指令已失效")
                                    .setContentText("失败原因：" + notInstalledText + "\n是否删除该指令？")
                                    .setTitleText("关闭")
                                    .setSubtitleText("立即删除")
                                    .setSecondaryListener(view -> {
                                        UserDirective userDirective = directiveSkill.findUserDirective();
                                        // A result above -1 counts as success: a SyncHelper sync
                                        // starts and a success toast shows. Otherwise the dialog
                                        // still closes silently.
                                        long res = mDirectiveService.deleteDirectiveByObject(userDirective);
                                        if (res > -1) {
                                            SyncHelper.triggerSync(getContext());
                                            ToastUtils.showText(getContext(), "删除成功");
                                        }
                                        ((DialogOverlay) view).dismissWithAnimation();

                                        // The overlay closes after the delete button whether or
                                        // not deletion succeeded.
                                        DirectiveOverlay.this.finish("delete_directive");
                                    })
                                    .show();
                        } else {
                            new DialogOverlay(getContext())
                                    .setMessageText("提示")
                                    .setContentText(notInstalledText)
                                    .setSubtitleText("去安装")
                                    .setSecondaryListener(view -> {
                                        ActionChecker.openAppStore(getContext(), packageName);
                                        ((DialogOverlay) view).dismissWithAnimation();
                                    }).show();
                        }

                        // A direct (auto) execution failed. Since that path skipped the list, the
                        // full result list is shown now so the user can pick something else.
                        if (onlyInit && mLastAnalyzeResult != null) {
                            showNoFullMatchResult(mLastAnalyzeResult);
                        }
                    });
                }

                // Same directive-failure dialog as onResult, but it uses the reason text passed by
                // the skill. Non-directive skills get a 200 ms delayed toast instead.
                @Override
                public void onSpeechResult(String inTime) {
                    mHandler.post(() -> {
                        if (displaySkill instanceof DirectiveSkill) {
                            DirectiveSkill directiveSkill = (DirectiveSkill) displaySkill;
                            new DialogOverlay(getContext())
                                    .setMessageText("指令已失效")
                                    .setContentText("失败原因：" + inTime + "\n是否删除该指令？")
                                    .setTitleText("关闭")
                                    .setSubtitleText("立即删除")
                                    .setSecondaryListener(view -> {
                                        UserDirective userDirective = directiveSkill.findUserDirective();
                                        long res = mDirectiveService.deleteDirectiveByObject(userDirective);
                                        if (res > -1) {
                                            SyncHelper.triggerSync(getContext());
                                            ToastUtils.showText(getContext(), "删除成功");
                                        }
                                        ((DialogOverlay) view).dismissWithAnimation();

                                        DirectiveOverlay.this.finish("delete_directive");
                                    })
                                    .show();
                        } else {
                            mHandler.postDelayed(() -> ToastUtils.showText(getContext(), "该技能已失效"), 200);
                        }

                        if (onlyInit && mLastAnalyzeResult != null) {
                            showNoFullMatchResult(mLastAnalyzeResult);
                        }
                    });
                }

                // Every perform start checks login. Without a uid the overlay closes and the login
                // screen opens.
                @Override
                public void onStart() {
                    checkLoginAndNav();
                }

                // Only text-mode inputs are saved to history, keyed to the service that ran.
                // Finishing with perform_skill keeps the direct-execute flag and execute module in
                // the leave record, as onDestroy shows.
                @Override
                public void onComplete() {
                    if (inputType == 2 && !TextUtils.isEmpty(inputText)) {
                        addHistoryDirective(inputText, service.getType(), service.getServiceId());
                    }
                    DirectiveOverlay.this.finish("perform_skill");
                    ApiClient.getInstance().reportExecute(inputType);
                }

                // When binding is allowed, the user directives are scanned for the same service
                // type and id. If that record already lists exactly this input, nothing is
                // offered. The scan stops at the first record matching the service, so later
                // records for the same service are never checked.
                @Override
                public void onFailure(int errorCode, String message) {
                    if (fAutoAdd) {
                        for (UserDirective subRecord : mDirectiveService.getUserDirectives()) {
                            if (subRecord.service_type != service.getType()) {
                                continue;
                            }
                            String serviceId = subRecord.service_id;
                            if (serviceId == null || !serviceId.equals(service.getServiceId())) {
                                continue;
                            }
                            for (Directive subDirective : subRecord.getDirectiveList()) {
                                if (subDirective.directive != null && subDirective.directive.equals(inputText)) {
                                    return;
                                }
                            }
                            break;
                        }

                        // Otherwise the binding overlay opens with everything needed to save the
                        // input as a directive: service identity, display text, input, mode,
                        // marked ranges and a copy of the entry.
                        Intent data = new Intent(getContext(), DirectiveBindingOverlay.class);
                        data.putExtra("service_id", service.getServiceId());
                        data.putExtra("service_type", service.getType());
                        data.putExtra("display_name", service.getDisplayText());
                        data.putExtra("input_text", inputText);
                        data.putExtra("input_type", inputType);
                        data.putExtra("mark_input_array", inputRangeArray);
                        data.putExtra("entry", VirtualEntry.copyOf(mDirectiveOverlayEntry));
                        // The service object itself is sent along only when it is a
                        // ParcelableService.
                        if (service instanceof ParcelableService) {
                            data.putExtra("service", (ParcelableService) service);
                        }

                        // onFailure may run off the main thread, so the intent is handed over from
                        // the Handler.
                        mHandler.post(() -> sendIntent(data));
                    }

                    // For directive skills, a failure toast appears only for error code 1, and
                    // only when the stored record's service type is not 7, 10 or 13.
                    if (displaySkill instanceof DirectiveSkill) {
                        UserDirective userDirective = ((DirectiveSkill) displaySkill).findUserDirective();
                        if (userDirective != null) {
                            int category = userDirective.service_type;
                            if (category != 7 && category != 10 && category != 13) {
                                mHandler.post(() -> {
                                    if (errorCode == 1) {
                                        ToastUtils.showText(getContext(), "指令执行失败");
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    private void sendIntent(Intent intent) {
        TalkbackplusApplication.getInstance().sendIntent(intent, null);
    }

    /**
     * Builds the show-list payload and adds the executed service, so one execute record also
     * carries the lists that were visible at that moment. Request fields come from the collector's
     * input. Without an input, requestType stays 2.
     */
    private void trackExecute(ResultCollector resultCollector, AtomicService searchService) {
        try {
            JsonObject data = createShowListTrackData(resultCollector != null ? resultCollector.getInput() : null);
            int requestType = 2;
            if (resultCollector != null && resultCollector.getInput() != null) {
                DirectiveRequest input = resultCollector.getInput();
                data.addProperty("sessionId", input.getSession());
                data.addProperty("timestamp", input.getTimestamp());
                data.addProperty("text", input.getText());
                data.addProperty("inputType", input.getInputType());
                requestType = input.getInputType();
            }
            int pos = mDirectiveOverlayEntry.getPos();
            data.addProperty("pos", pos);
            data.addProperty("executeModule", mDirectiveOverlayEntry.getExecuteModule());

            // pos -1 marks executions that did not come from a result row. With voice input that
            // is the auto-executed match (is_direct); with text input it is the special-search
            // card (is_special). For example, voice input with pos 0 sets both to false.
            boolean isDirect = requestType == 1 && pos == -1;
            boolean isSpecial = requestType == 2 && pos == -1;

            data.addProperty("is_direct", isDirect);
            data.addProperty("is_special", isSpecial);

            if (searchService != null) {
                data.add("executeService", searchService.toServiceJson());
            }

            data.addProperty("reportType", "execute");

            trackData(data);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reports which items a list held once scrolling stops. The result list and the voice
     * recommend list are named directly. Any other list is named from its first AtomicService
     * item: type 11 reports as appRecommend, anything else as searchResult.
     */
    private void trackScrollList(RecyclerView recyclerView) {
        try {
            String listName = null;
            if (recyclerView == mOverlayDirectiveBinding.resultList) {
                listName = "processResult";
            } else if (recyclerView == mOverlayDirectiveBinding.voiceRecommendAppList) {
                listName = "searchResult";
            }
            // The request is attached only while text is present and a result exists. Otherwise
            // createTrackData falls back to the session id and the current mode.
            DirectiveRequest trackRequest = !TextUtils.isEmpty(mCurText) && mLastAnalyzeResult != null
                    ? mLastAnalyzeResult.getInput() : null;

            JsonObject trackData = createTrackData(trackRequest);
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                // 最下可见元素的位置
                trackData.addProperty("last_visible_pos", ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition());
            }
            JsonArray processedList = new JsonArray();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof QuickAdapter) {
                List list = ((QuickAdapter) adapter).getData();
                if (list != null) {
                    for (Object o : list) {
                        if (o instanceof QuickAdapter.ListItemModel) {
                            QuickAdapter.ListItemModel itemModel = (QuickAdapter.ListItemModel) o;
                            if (itemModel.getData() instanceof AtomicService) {
                                AtomicService atomicService = (AtomicService) itemModel.getData();
                                processedList.add(atomicService.toServiceJson());
                                if (listName == null) {
                                    if (atomicService.getType() == 11) {
                                        listName = "appRecommend";
                                    } else {
                                        listName = "searchResult";
                                    }
                                }
                            } else if (itemModel.getData() instanceof AnalyzedService) {
                                // Result-list rows wrap an AnalyzedService, so the service inside
                                // it is what gets reported.
                                processedList.add(((AnalyzedService)itemModel.getData()).getService().toServiceJson());
                            }
                        }
                    }
                }
            }
            trackData.add("scroll_list", processedList);
            trackData.addProperty("listName", listName);

            trackData.addProperty("reportType", "scroll");

            trackData(trackData);

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sent from handleMessage after the 200 ms delay, with the current contents of every list
     * attached through createShowListTrackData.
     */
    private void trackShowList(DirectiveRequest inputRequest) {
        try {
            JsonObject data = createShowListTrackData(inputRequest);

            data.addProperty("reportType", "show_list");

            trackData(data);
        }catch (Exception e) {
            // ignore
        }
    }

    /**
     * Runs when Enter is released in text mode. It executes the top row of the result list as
     * position 0 of the result module. Any failure, such as a first row that is not an
     * AnalyzedService, is swallowed and nothing runs.
     */
    private void tryExecuteFirstResult() {
        try {
            if (mDirectiveResultAdapter != null && mDirectiveResultAdapter.getItemCount() > 0) {
                AnalyzedService analyzedService = (AnalyzedService) mDirectiveResultAdapter.getItemData(0).getData();
                mDirectiveOverlayEntry.setPos(0);
                mDirectiveOverlayEntry.setExecuteModule("result");
                executeService(mLastAnalyzeResult, analyzedService.getService(), !analyzedService.isMenuShortcut());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Written from onDestroy. It carries the exit reason and, when available, the last result's
     * request so the exit can be linked to a search.
     */
    private void trackLeave(String leaveBy) {
        try {
            DirectiveRequest inputRequest = mLastAnalyzeResult != null ? mLastAnalyzeResult.getInput() : null;
            JsonObject data = createTrackData(inputRequest);
            data.addProperty("leaveBy", leaveBy);

            data.addProperty("reportType", "leave");

            trackData(data);

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Stamps every report with the send time and the entry's event id. It then posts the report
     * asynchronously to the configured AI tools base URL plus /report. Success and failure are
     * only logged, and nothing waits on the returned future.
     */
    private void trackData(JsonObject data) {
        try {
            data.addProperty("trackTime", System.currentTimeMillis());
            if (mDirectiveOverlayEntry != null) {
                data.addProperty("trackId", mDirectiveOverlayEntry.getEventId());
            }

            String url = new app.service.ConfigStore(ApiClient.getInstance().context).getAiToolsUrl() + "/report";

            ApiClient.getInstance().post(url, data.toString(), null)
                    .thenApply((response) -> Log.i(TAG, "report directive result success!"))
                    .exceptionally((error) -> Log.e(TAG, "report directive result error!", error));
        } catch (Exception ignore) {
        }
    }

    /**
     * Reports the common-app row with no request attached, so session and mode come from the
     * overlay fields. Null skills in the list are skipped.
     */
    private void trackRecommendAppList(List<OpenAppSkill> searchServices) {
        try {
            JsonObject data = createTrackData(null);
            data.addProperty("inputType", mInputType);

            JsonArray services = new JsonArray();
            if (searchServices != null) {
                searchServices.forEach(searchService -> {
                    if (searchService != null) {
                        services.add(searchService.toServiceJson());
                    }
                });
            }
            data.add("recommendResult", services);

            data.addProperty("reportType", "show_list");

            trackData(data);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Merges the result list and, depending on mode, one recommend row into a show-list payload.
     * The text row is included when the request says text mode, or when there is no request and
     * the panel is in text mode. The voice row is included only when the request itself says voice
     * mode.
     */
    private JsonObject createShowListTrackData(DirectiveRequest inputRequest) {
        JsonObject data = createTrackData(inputRequest);

        if (mDirectiveResultAdapter != null) {
            JsonArray processedServices = new JsonArray();
            mDirectiveResultAdapter.getData().forEach(analyzedItem -> {
                if (analyzedItem.getData() instanceof AnalyzedService) {
                    AnalyzedService as = (AnalyzedService)analyzedItem.getData();
                    processedServices.add(as.getService().toServiceJson());
                }
            });
            data.add("processResult", processedServices);
        }

        JsonArray recommendServices = new JsonArray();
        if (mRecommendAppAdapter != null
                && ((inputRequest != null && inputRequest.getInputType() == 2) // 如果inputRequest信息丢失，则用当前模式来判断
                    || (inputRequest == null && mInputType == 2))
                && mRecommendAppAdapter.getData() != null) {
            mRecommendAppAdapter.getData().forEach((sItem) -> {
                if (sItem.getData() instanceof AtomicService) {
                    AtomicService atomicService = (AtomicService)sItem.getData();
                    recommendServices.add(atomicService.toServiceJson());
                }
            });
        }
        if (mVoiceRecommendAppAdapter != null
                && (inputRequest != null && inputRequest.getInputType() == 1)
                && mVoiceRecommendAppAdapter.getData() != null) {
            mVoiceRecommendAppAdapter.getData().forEach((sItem) -> {
                if (sItem.getData() instanceof AtomicService) {
                    AtomicService atomicService = (AtomicService)sItem.getData();
                    recommendServices.add(atomicService.toServiceJson());
                }
            });
        }
        if (inputRequest == null) {
            // 用于当前输入法类型，防止inputRequest信息丢失
            data.addProperty("inputType", mInputType);
        }
        data.add("recommendResult", recommendServices);
        return data;
    }

    /**
     * Every report starts with uid and device id. With a request it adds that request's session,
     * timestamp, text and mode; without one it adds only the overlay's session id and current
     * mode.
     */
    private JsonObject createTrackData(DirectiveRequest inputRequest) {
        JsonObject data = new JsonObject();
        data.addProperty("uid", AccountManager.getUid());
        data.addProperty("cid", DeviceUtils.getDeviceId());
        if (inputRequest != null) {
            data.addProperty("session", inputRequest.getSession());
            data.addProperty("timestamp", inputRequest.getTimestamp());
            data.addProperty("text", inputRequest.getText());
            data.addProperty("inputType", inputRequest.getInputType());
        } else {
            data.addProperty("session", mSessionId);
            data.addProperty("inputType", mInputType);
        }
        return data;
    }

    /**
     * Colours the matched ranges of the input. In text mode the spans go straight onto the field's
     * editable, and the text watcher removes them once the text changes. In voice mode the label
     * is rebuilt from mCurText, so ranges must fall within it. A span out of range throws, and the
     * error is swallowed.
     */
    private void markInputText(List<IndexRange> ranges) {
        try {
            if (mInputType == 2) {
                Spannable text = mOverlayDirectiveBinding.textInput.getText();
                if (ranges != null && ranges.size() > 0) {
                    for (IndexRange range : ranges) {
                        text.setSpan(new ForegroundColorSpan(getContext().getColor(ColorRes.color6)),
                                range.startPos, range.endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else if (mInputType == 1) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(mCurText);
                if (ranges != null) {
                    for (IndexRange range : ranges) {
                        builder.setSpan(new ForegroundColorSpan(getContext().getColor(ColorRes.color6)),
                                range.getStart(), range.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                mOverlayDirectiveBinding.voiceInputText.setText(builder);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Picks the first menu-shortcut result as the high-priority match. For voice input with such a
     * match, that service runs immediately and the list is not shown. Otherwise, including all
     * text input, the full list is shown. Nothing happens when the result list is empty.
     */
    private void showAnalyzeResult(ResultCollector resultCollector) {
        markInputText(resultCollector.getSortedCandidates());

        if (resultCollector.getResults() != null && resultCollector.getResults().size() > 0) {
            AnalyzedService firstAs = resultCollector.getResults().get(0);
            AnalyzedService firstHighPriority = null;
            for (AnalyzedService as : resultCollector.getResults()) {
                if (as.isMenuShortcut()) {
                    firstHighPriority = as;
                    break;
                }
            }

            if (resultCollector.getInput().getInputType() == 1 && firstHighPriority != null) {
                stopVoiceInputSearchAni(true, true);

                // Guards against several result sets for the same voice session each starting an
                // execution.
                if (!mHasDirectiveExecute) {
                    mHasDirectiveExecute = true;
                    // pos -1 marks the run as automatic. The module names the area the match would
                    // have appeared in: recommend_app for open-app skills, recommend_search for
                    // in-app search, result for anything else.
                    mDirectiveOverlayEntry.setPos(-1);
                    if (firstHighPriority.getService() instanceof OpenAppSkill) {
                        mDirectiveOverlayEntry.setExecuteModule("recommend_app");
                    } else if (firstHighPriority.getService() instanceof MenuShortcutSkill
                            && ((MenuShortcutSkill) firstHighPriority.getService()).getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
                        mDirectiveOverlayEntry.setExecuteModule("recommend_search");
                    } else {
                        mDirectiveOverlayEntry.setExecuteModule("result");
                    }

                    executeServiceDirect(resultCollector, firstHighPriority.getService());
                }
            } else {
                showNoFullMatchResult(resultCollector);
            }
        }
    }

    /**
     * Splits results into in-app search entries, which go to the recommend row, and everything
     * else, which becomes result rows. Rows are typed 2 for directives, 4 for chat robots, 5 for
     * tools and 1 otherwise, and are pre-checked when they are non-urgent menu shortcuts. For
     * example, results [search A, open app B, directive C] give one search item and two rows: B
     * typed 1 and C typed 2.
     */
    private void showNoFullMatchResult(ResultCollector resultCollector) {
        if (resultCollector.getInput().getInputType() == 2) {
            stopTextInputSearchAni(true);
        } else {
            stopVoiceInputSearchAni(true, false);
        }

        // Search entries are collected as a side effect of the map step. Their slots map to null
        // and are filtered out, so the row order follows the remaining results.
        List<AnalyzedService> searchItems = ListUtils.emptyList();
        List<QuickAdapter.ListItemModel> resultItems = resultCollector.getResults().stream().map((s) -> {
            AtomicService service = s.getService();
            if (service instanceof MenuShortcutSkill) {
                MenuShortcutSkill ms = (MenuShortcutSkill) service;
                if (ms.getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
                    searchItems.add(s);
                    return null;
                }
            }
            boolean addToCollected = s.isMenuShortcut() && !s.isUrgent();
            // The row key concatenates type and service id. For example, type 2 with id "15" gives
            // "215".
            QuickAdapter.ListItemModel listItemModel =
                    new QuickAdapter.ListItemModel(service.getType() + service.getServiceId(), service.getServiceName())
                            .setData(s)
                            .setChecked(addToCollected)
                            .setShowRightIcon(false);

            if (service instanceof DirectiveSkill) {
                listItemModel.setType(2);
            } else if (service instanceof ChatRobotSkill) {
                listItemModel.setType(4);
            } else if (service instanceof ToolsSkill) {
                listItemModel.setType(5);
            } else {
                listItemModel.setType(1);
            }

            return listItemModel;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        try {
            // Counts go into the entry for the leave record; any failure there must not stop the
            // list from rendering.
            mDirectiveOverlayEntry.setSearchCount(searchItems.size());
            mDirectiveOverlayEntry.setRecommendCount(resultItems.size());
        } catch (Exception e) {
            // ignore
        }

        showResult(resultItems);

        updateAppRecommend(searchItems);
        hideInputRecommend();

        // Cancels a pending show-list report, so only the latest list within 200 ms is reported.
        mHandler.removeMessages(MESSAGE_SEND_TRACK_LIST);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MESSAGE_SEND_TRACK_LIST, resultCollector), 200);

        hideAIAssistantToast();
        hideMyRobotPanel();
    }

    /**
     * Slides in the card for an urgent search, quoting its search_content extra. Tapping the card
     * runs the search under recommend_search with pos -1, and never offers binding.
     */
    private void showSpecialSearch(MenuShortcutSkill service) {
        slideSpecialSearchIn();
        mOverlayDirectiveBinding.specialSearchItem.title.setText(service.getDisplayText());
        mOverlayDirectiveBinding.specialSearchItem.shortcutTag.setVisibility(View.VISIBLE);
        mOverlayDirectiveBinding.specialSearchContent.setText("“" + service.getExtras().getString("search_content") + "”");

        IconBinder.applyIconSettings(mOverlayDirectiveBinding.specialSearchItem.icon, service);
        mTouchMoveHelper.setClickListener(mOverlayDirectiveBinding.specialSearchItem.getRoot(), (v) -> {
            mDirectiveOverlayEntry.setPos(-1);
            mDirectiveOverlayEntry.setExecuteModule("recommend_search");
            executeService(mLastAnalyzeResult, service, false);
        });
    }

    /**
     * The card starts off-screen to the right by its measured width and animates translationX back
     * to 0. If the container has not been measured yet, the width is 0 and the card simply
     * appears.
     */
    private void slideSpecialSearchIn() {
        mSlideAnimatorUtils.setTarget(mOverlayDirectiveBinding.specialSearchContainer);
        int end = mOverlayDirectiveBinding.specialSearchContainer.getMeasuredWidth();
        mOverlayDirectiveBinding.specialSearchContainer.setTranslationX(end);
        mOverlayDirectiveBinding.specialSearchContainer.setVisibility(View.VISIBLE);
        mSlideAnimatorUtils.animate(1, end, 0, null);
    }

    /**
     * Animates from the current offset to the right edge. The container is hidden only when the
     * animation ends, so a release mid-slide still finishes off-screen.
     */
    private void slideSpecialSearchOut() {
        mSlideAnimatorUtils.setTarget(mOverlayDirectiveBinding.specialSearchContainer);
        int end = mOverlayDirectiveBinding.specialSearchContainer.getMeasuredWidth();
        int start = (int) mOverlayDirectiveBinding.specialSearchContainer.getTranslationX();
        mSlideAnimatorUtils.animate(1, start, end,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mOverlayDirectiveBinding.specialSearchContainer.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Built lazily on the first long press as a three-column grid of the user's robots. Tapping a
     * robot opens it with its grid index as position. After each reload an empty list shows the
     * empty view instead; tapping that opens the my-robot page and closes the overlay.
     */
    private void showMyRobotPanel() {
        if (mDirectiveMyRobotAdapter == null) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            mOverlayDirectiveBinding.myRobotList.setLayoutManager(layoutManager);
            mDirectiveMyRobotAdapter = new DirectiveMyRobotAdapter(getContext());
            mDirectiveMyRobotAdapter.setOnItemClickListener(((itemModel, i) -> {
                if (itemModel.getData() instanceof ChatRobotSkill) {
                    ChatRobotSkill skill = (ChatRobotSkill) itemModel.getData();
                    skill.setEntry(mDirectiveOverlayEntry);
                    skill.setPosition(i);

                    openChatRobot((ChatRobotSkill) itemModel.getData());
                }
            }));
            mOverlayDirectiveBinding.myRobotList.setAdapter(mDirectiveMyRobotAdapter);

            mOverlayDirectiveBinding.myRobotEmptyView.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), TabHostActivity.class);
                intent.putExtra("destination", IdRes2.destination_my_robot);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AssistantService.getInstance().handleIntent(intent);

                finish("empty_ai_assistant_click");
            });
        }
        mOverlayDirectiveBinding.myRobotPanel.setVisibility(View.VISIBLE);
        mDirectiveMyRobotAdapter.reload();
        if (mDirectiveMyRobotAdapter.getItemCount() > 0) {
            mOverlayDirectiveBinding.myRobotList.setVisibility(View.VISIBLE);
            mOverlayDirectiveBinding.myRobotEmptyView.setVisibility(View.GONE);
        } else {
            mOverlayDirectiveBinding.myRobotList.setVisibility(View.GONE);
            mOverlayDirectiveBinding.myRobotEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void hideMyRobotPanel() {
        mOverlayDirectiveBinding.myRobotPanel.setVisibility(View.GONE);
    }

    /**
     * Creates the result list and its listeners on first use; later calls only replace the data. A
     * trailing placeholder row of type 3 is always appended. In text mode the first row gets the
     * right icon, marking the row that Enter runs.
     */
    private void showResult(List<QuickAdapter.ListItemModel> resultItems) {
        if (mDirectiveResultAdapter == null) {
            mDirectiveResultAdapter = new DirectiveResultAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mOverlayDirectiveBinding.resultList.setLayoutManager(layoutManager);
            mOverlayDirectiveBinding.resultList.setAdapter(mDirectiveResultAdapter);

            mDirectiveResultAdapter.setOnItemClickListener(((itemModel, i) -> {
                AtomicService service = itemModel.getService();
                // Clicks on type-11 services are also reported to the app recommender through
                // onSkillExecuted.
                if (service.getType() == 11) {
                    recordAppUsageRecommendClick(service);
                }

                mDirectiveOverlayEntry.setPos(i);
                mDirectiveOverlayEntry.setExecuteModule("result");

                if (service instanceof ChatRobotSkill) {
                    ((ChatRobotSkill) service).setShowInputMethod(true);
                }
                // Binding the input as a new directive is offered only for rows that are not menu
                // shortcuts.
                executeService(mLastAnalyzeResult, service, !itemModel.isMenuShortcut());
            }));

            // Action buttons only matter on chat-robot rows. robot_send opens the robot and sends
            // the text; any other button opens it without sending.
            mDirectiveResultAdapter.setActionListener(((itemModel, i, btn) -> {
                AtomicService service = itemModel.getService();
                if (service instanceof ChatRobotSkill) {
                    mDirectiveOverlayEntry.setPos(i);
                    mDirectiveOverlayEntry.setExecuteModule("result");

                    ((ChatRobotSkill) service).setShowInputMethod(true);
                    if ("robot_send".equals(btn)) {
                        openRobotAndSendDirect(mLastAnalyzeResult, service, !itemModel.isMenuShortcut());
                    } else {
                        executeService(mLastAnalyzeResult, service, !itemModel.isMenuShortcut());
                    }
                }
            }));

            // In voice mode, scrolling down hides the voice recommend row. Scrolling back up shows
            // it again once the upward travel exceeds the list height or the first row is fully
            // visible.
            mOverlayDirectiveBinding.resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int scrollOffset = 0;

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        trackScrollList(recyclerView);
                    }
                }
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (mInputType == 1) {
                        try {
                            if (dy > 0) {
                                mOverlayDirectiveBinding.voiceRecommendAppContainer.setVisibility(View.GONE);
                                // scrollOffset accumulates travel in one direction and restarts
                                // when the direction changes. For example, dy 30 then 40 gives 70;
                                // a following -20 resets it to -20.
                                if (scrollOffset > 0) {
                                    scrollOffset += dy;
                                } else {
                                    scrollOffset = dy;
                                }
                            } else if (dy < 0) {
                                if (scrollOffset < 0) {
                                    scrollOffset += dy;
                                } else {
                                    scrollOffset = dy;
                                }
                                if (-scrollOffset > recyclerView.getHeight()
                                        || layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                                    mOverlayDirectiveBinding.voiceRecommendAppContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            });
        }
        if (resultItems != null) {
            if (resultItems.size() > 0) {
                if (mInputType == 2) {
                    resultItems.get(0).setShowRightIcon(true);
                }
            }
            // With 8 real rows the list holds 9 items, the last showing the bottom marker. With 3
            // rows the fourth item is an invisible spacer.
            if (resultItems.size() > 7) {
                // add placeholder
                resultItems.add(new QuickAdapter.ListItemModel("bottom", "已触底")
                        .setType(3));
            } else {
                // hide placeholder
                resultItems.add(new QuickAdapter.ListItemModel("bottom", "")
                        .setType(3).setVisible(false));
            }
            mDirectiveResultAdapter.setData(resultItems);
        } else {
            mDirectiveResultAdapter.setData(ListUtils.emptyList());
        }
        mDirectiveResultAdapter.notifyDataSetChanged();
        mOverlayDirectiveBinding.resultContainer.setVisibility(View.VISIBLE);
        // The visible switch button offers the mode the user can change to, not the current one.
        if (mInputType == 2) {
            mOverlayDirectiveBinding.switchVoiceBtn.setVisibility(View.VISIBLE);
            mOverlayDirectiveBinding.switchTextBtn.setVisibility(View.GONE);
        } else if (mInputType == 1) {
            mOverlayDirectiveBinding.switchVoiceBtn.setVisibility(View.GONE);
            mOverlayDirectiveBinding.switchTextBtn.setVisibility(View.VISIBLE);
        }
        hideInputRecommend();
    }

    /**
     * Builds an AiChatActivity intent for the robot, with the input as initial text and voice
     * enabled. text_pos_start is the length of aiSenText, for example 4 for a four-character
     * prefix, or 0 when there is none.
     */
    private void switchToChatRobot(RobotProfile robotProfile, String inputText, String aiSenText) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", robotProfile.getId());
        bundle.putString("init_text", inputText);
        bundle.putBoolean("need_voice", true);
        bundle.putInt("text_pos_start", aiSenText != null ? aiSenText.length() : 0);
        Intent intent = AiChatActivity.createIntent(getContext(), bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AssistantService.getInstance().handleIntent(intent);
    }


    /**
     * Order matters here. The services and the main Handler exist before the layout is inflated,
     * and the entry is created before initTextInput or initVoiceInput run, because both log into
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this overlay to receive analyzer results. Without an analyzer, no results ever
        // arrive and the panel only shows recommendations.
        if (getDirectiveAnalyzer() != null) {
            getDirectiveAnalyzer().setResultCallback(this);
        }
        mUserDataService = new SettingsStore(getContext());
        mRobotMatchHelper = new AssistantRouter(getContext());
        mClipboardController = new ClipboardHelper(getContext());
        mDirectiveService = new ShortcutCatalog(getContext());
        mAppService = new InstalledAppService(getContext());
        mRobotService = new RobotRepository(getContext());
        mDirectiveCacheService = new DirectiveCache(getContext());

        mSlideAnimatorUtils = new TranslationAnimator(getContext());

        mHandler = new Handler(Looper.getMainLooper(), this);
        mOverlayDirectiveBinding = OverlayDirectiveBinding.inflate(getLayoutInflater());

        setContentView(mOverlayDirectiveBinding.getRoot());

        WindowManager.LayoutParams attr = getWindowLayoutParams();
        // The AND clears every flag bit that is zero in the mask, then FLAG_DIM_BEHIND is added
        // with a 0.2 dim. The soft keyboard resizes the window and is shown on entry.
        attr.flags = attr.flags & 0xfbfffcf7 | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attr.dimAmount = 0.2f;
        attr.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

        mOverlayDirectiveBinding.mask.setOnClickListener(v -> finish("click_mask"));

        updateSessionId();

        mDirectiveOverlayEntry = new DirectiveOverlayEntry(getContext(), null);

        boolean voiceAwake = false;
        boolean unlockScreen = false;
        boolean directVoiceAwake = false;
        String inputText = "";
        // Without an intent, mInputType keeps its default of 0, and neither input mode below is
        // set up.
        if (getIntent() != null) {
            mInputType = getIntent().getIntExtra("input_type", 2);

            voiceAwake = getIntent().getBooleanExtra("from_panel_voice_input", false);
            unlockScreen = getIntent().getBooleanExtra("from_unlock_screen_input", false);
            directVoiceAwake = getIntent().getBooleanExtra("open_voice_with_text_input", false);
            inputText = getIntent().getStringExtra("init_text");

            String entryName = getIntent().getStringExtra("entry_name");
            mDirectiveOverlayEntry.setPageName(entryName);
        }

        // Refreshes shortcuts and opens the home tab, unless the service's current page name
        // equals this app's package name. In every case it logs the click and closes the overlay.
        mOverlayDirectiveBinding.homeBtn.setOnClickListener(v -> {
            try {
                if (AssistantService.isServiceEnabled(getContext())
                        && AssistantService.getInstance().getShortcutManager() != null) {
                    // refresh shortcut
                    AssistantService.getInstance().getShortcutManager().refresh();

                    if (!getContext().getPackageName().equals(AssistantService.getInstance().getPageName())) {
                        // open home page
                        Intent intent = new Intent(getContext(), TabHostActivity.class);
                        intent.putExtra("destination", IdRes2.destination_home);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        AssistantService.getInstance().handleIntent(intent);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            mDirectiveOverlayEntry.addControlClick("home", null, 0);
            finish("click_home");
        });
        if (mInputType == 2) {
            mDirectiveOverlayEntry.setAwakeInputType(2);

            // Text mode also starts voice listening only when the intent asked for it, the service
            // is running and the screen monitor allows voice.
            initTextInput(directVoiceAwake && AssistantService.isServiceEnabled(getContext())
                    && AssistantService.getInstance().getScreenMonitor().canStartVoice());
        } else if (mInputType == 1) {
            mDirectiveOverlayEntry.setAwakeInputType(1);

            // When awakened from the panel voice input or the unlock screen, voice mode skips the
            // recommend list and does not trigger a new listen. In either voice case, init_text is
            // processed as the first command.
            initVoiceInput(!(voiceAwake || unlockScreen), inputText);
        }

        // Opens the directive samples page when the service is running, logs the click against the
        // current mode and always closes the overlay.
        mOverlayDirectiveBinding.moreDirectiveBtn.setOnClickListener(v -> {
            Intent intent = WebViewActivity.createDirectiveSampleIntent(getContext());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (AssistantService.isServiceEnabled(getContext())) {
                AssistantService.getInstance().handleIntent(intent);
            }
            if (mInputType == 2) {
                mDirectiveOverlayEntry.addControlClick(
                        "recommend_text", mOverlayDirectiveBinding.moreDirectiveBtn.getText().toString(), 999);
            } else {
                mDirectiveOverlayEntry.addControlClick(
                        "recommend_voice", mOverlayDirectiveBinding.moreDirectiveBtn.getText().toString(), 998);
            }
            finish("click_more");
        });

        // Stops the current listen and restarts voice mode from an empty text with recommendations
        // shown.
        mOverlayDirectiveBinding.resetVoiceBtn.setOnClickListener(v -> {
            stopVoiceListen();
            initVoiceInput(true, "");
            mDirectiveOverlayEntry.addControlClick("reset_voice", null, 0);
        });

        // The special-search card sits in a drag helper that never drags. It is used for its click
        // handling and its release callback, which slides the card away.
        mTouchMoveHelper = new TouchDragHelper();
        mTouchMoveHelper.attachTo(mOverlayDirectiveBinding.specialSearchContainer);

        mTouchMoveHelper.addView(mOverlayDirectiveBinding.specialSearchItem.getRoot());
        mTouchMoveHelper.setCallback(new TouchDragHelper.Callback2() {
            @Override
            public boolean canDrag(float x, float y) {
                // not allow drag
                return false;
            }

            @Override
            public void onRelease() {
                slideSpecialSearchOut();
            }
        });

        mTextInputIndicatorDrawable = (AnimatedVectorDrawable) AppCompatResources
                .getDrawable(getContext(), ResourceIds.ic_anim_directive_text_input_menu);
        mVoiceInputIndicatorDrawable = (AnimatedVectorDrawable) AppCompatResources
                .getDrawable(getContext(), ResourceIds.ic_anim_directive_voice_indicator);

        // Only searchContentText gets the quote glyphs.
        drawQuote(mOverlayDirectiveBinding.searchContentText);

        // Posted to the root view so the clipboard is read once, after the panel is laid out. Any
        // failure, including a non-text item, leaves mClipboardText empty.
        mOverlayDirectiveBinding.getRoot().post(() -> {
            try {
                ClipData clipData = mClipboardController.getClipboardManager().getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    mClipboardText = clipData.getItemAt(0).getText().toString();
                }
            } catch (Exception e) {
                // ignore
            }
        });

        checkAISwitch();
    }

    /**
     * Refreshes the AI-assistant switch at most once every 2 hours (7,200,000 ms). The timestamp
     * is stored only after the fetch completes normally, so a failed fetch is retried by the next
     * overlay.
     */
    private void checkAISwitch() {
        long lastSyncTime = LocalConfigManager.getLong("preference_last_sync_ai_assistant_switch_time", 0);
        if (System.currentTimeMillis() - lastSyncTime > 2 * 60 * 60 * 1000) {
            mRobotService.fetchAiAssistantSwitch()
                    .thenAccept((res) -> LocalConfigManager.putLong("preference_last_sync_ai_assistant_switch_time", System.currentTimeMillis()));
        }
    }

    /**
     * Robot lists sync at most every 6 hours (21,600,000 ms). Otherwise an already completed empty
     * list is returned, so the caller's continuation still runs at once.
     */
    private CompletableFuture<List<RobotProfile>> checkAndSyncData() {
        long lastSyncTime = mUserDataService.getLong("last_sync_robot_list_time", 0);
        if (System.currentTimeMillis() - lastSyncTime > 6 * 60 * 60 * 1000) {
            return syncDataList();
        } else {
            return CompletableFuture.completedFuture(ListUtils.emptyList());
        }
    }

    /**
     * Runs the steps strictly in order: the switch, then the robot list only when the switch is
     * on, then categories, then the user's robots. Finally it records the sync time and returns
     * all local robots. A failure at any step skips the rest, including the timestamp, so the next
     * check syncs again.
     */
    private CompletableFuture<List<RobotProfile>> syncDataList() {
        return mRobotService.fetchAiAssistantSwitch()
                .thenCompose((query) -> {
                    if (query) {
                        return mRobotService.syncRobotsFromServer();
                    } else {
                        return CompletableFuture.completedFuture(null);
                    }
                })
                .thenCompose((categories) -> mRobotService.fetchCategories())
                .thenCompose((robots) -> mRobotService.syncUserRobotsFromServer())
                .thenApply((robots) -> {
                    mUserDataService.putLong("last_sync_robot_list_time", System.currentTimeMillis());
                    return mRobotService.listAllRobotsLocal();
                });
    }

    /**
     * Resets the panel to text mode and wires its listeners. The text watcher and the Enter
     * handler are attached only while the field has focus. Gaining focus also tells the analyzer
     * that input started, passing the current text, stored apps, robots and clipboard.
     * supportVoice additionally starts listening next to the keyboard.
     */
    private void initTextInput(boolean supportVoice) {
        resetView();
        mOverlayDirectiveBinding.textInputContainer.setVisibility(View.VISIBLE);

        mOverlayDirectiveBinding.textInput.setOnFocusChangeListener((v, hasFocus) -> {
            mTextInputFocused = hasFocus;
            if (hasFocus) {
                mStartInput = true;
                // The watcher is removed again when focus is lost, so each focus period has
                // exactly one registration.
                mOverlayDirectiveBinding.textInput.addTextChangedListener(textInputTextChangeWatcher);
                mOverlayDirectiveBinding.textInput.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Acts on key release only, so one Enter runs the top result once.
                        // Returning false leaves the event to the field as well.
                        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

                            tryExecuteFirstResult();
                            hideInputMethod();
                        }
                        return false;
                    }
                });

                if (getDirectiveAnalyzer() != null) {
                    // The robot list loads once and is reused by every later request.
                    if (mUserRobotList == null) {
                        mUserRobotList = mRobotService.listAllRobots();
                    }
                    getDirectiveAnalyzer().onInputStarted(new DirectiveRequest(mInputType, mSessionId, mCurText, mAppService.getStoredApps())
                        .setUserRobotList(mUserRobotList)
                        .setClipboardText(mClipboardText));
                }
            } else {
                mStartInput = false;
                mOverlayDirectiveBinding.textInput.removeTextChangedListener(textInputTextChangeWatcher);
            }
        });

        mOverlayDirectiveBinding.clearTextBtn.setOnClickListener(v -> {
            mOverlayDirectiveBinding.textInput.setText("");
            mOverlayDirectiveBinding.textInputIndicator.setImageDrawable(mTextInputIndicatorDrawable);
            mDirectiveOverlayEntry.addControlClick("clear_text", null, 0);
        });

        // Posted so the field is attached before it takes focus and the keyboard. Restored text
        // reuses the last results when they were for the same text; otherwise it searches at once.
        // With no text, history or recommendations and the assistant button show instead.
        mOverlayDirectiveBinding.textInput.post(() -> {
            showInputMethod();

            if (!TextUtils.isEmpty(mCurText)) {
                mOverlayDirectiveBinding.textInput.setText(mCurText);
                mOverlayDirectiveBinding.textInput.setSelection(mCurText.length());

                if (mLastAnalyzeResult != null && mCurText.equals(mLastAnalyzeResult.getInputLabel())) {
                    showAnalyzeResult(mLastAnalyzeResult);
                } else {
                    mSearchDirectiveRunnable.run();
                }
            } else {
                showInputRecommend();

                showDefaultAIAssistantBtn();
            }
        });

        // Switching to voice requires record permission, the directive manager's consent and a
        // network. Once all pass, a new session starts, the keyboard hides and voice mode opens
        // with recommendations.
        mOverlayDirectiveBinding.switchVoiceBtn.setOnClickListener(v -> {
            mDirectiveOverlayEntry.addControlClick("switch_voice", null, 0);

            if (!PermissionUtils.hasAudioPermission(getContext())) {
                showNoRecordPermissionDialog();
            } else {
                if (!TalkbackplusApplication.getInstance().getDirectiveManager().canStartVoiceDirective(getContext(), true)) {
                    return;
                }
                if (!checkNetworkAndToast()) {
                    return;
                }
                mInputType = 1;
                updateSessionId();

                hideInputMethod();
                initVoiceInput(true, "");
            }
        });

        mOverlayDirectiveBinding.recommendAppContainer.setVisibility(View.VISIBLE);

        // Text mode caps the sheet at 65% of screen height and connects its bottom to the root's
        // top with a 4 dp margin, so its height follows its content up to the cap. Voice mode
        // instead fixes the height at 65%.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mOverlayDirectiveBinding.getRoot());
        constraintSet.constrainMaxHeight(IdRes2.bottom_sheet,
                (int) (getScreenHeight() * 0.65f));
        constraintSet.constrainPercentHeight(IdRes2.bottom_sheet, -1);
        constraintSet.constrainDefaultHeight(IdRes2.bottom_sheet, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainedHeight(IdRes2.bottom_sheet, true);
        constraintSet.connect(IdRes2.bottom_sheet, ConstraintSet.BOTTOM, IdRes2.root, ConstraintSet.TOP);
        constraintSet.setMargin(IdRes2.bottom_sheet, ConstraintSet.BOTTOM,
                DeviceUtils.dpToPx(getContext(), 4));
        constraintSet.applyTo(mOverlayDirectiveBinding.getRoot());

        if (mInputHistoryAdapter == null) {
            mInputHistoryAdapter = new InputHistoryAdapter(getContext());
            mOverlayDirectiveBinding.inputHistoryList.setAdapter(mInputHistoryAdapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mOverlayDirectiveBinding.inputHistoryList.setLayoutManager(linearLayoutManager);

            // Picking a history item only fills the field and moves the cursor to the end. The
            // text watcher then starts the search.
            mInputHistoryAdapter.setOnItemClickListener(((model, i) -> {
                mOverlayDirectiveBinding.textInput.setText(model.getText());
                mOverlayDirectiveBinding.textInput.setSelection(model.getText().length());

                mDirectiveOverlayEntry.addControlClick("history", null, i);
            }));
            // When the last history entry is removed, directive recommendations take its place.
            mInputHistoryAdapter.setHistoryListener(list -> {
                if (mInputHistoryAdapter.getItemCount() == 0) {
                    showInputRecommend();
                }
            });
        }

        if (mRecommendAppAdapter == null) {
            mRecommendAppAdapter = new RecommendAppAdapter();
            // The first item gets a 19 dp leading margin and the others 12 dp.
            int firstMagin = DeviceUtils.dpToPx(getContext(), 19);
            int otherMargin = DeviceUtils.dpToPx(getContext(), 12);
            mRecommendAppAdapter.setMarginProvider(i -> i == 0 ? firstMagin : otherMargin);
            mOverlayDirectiveBinding.recommendAppList.setAdapter(mRecommendAppAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mOverlayDirectiveBinding.recommendAppList.setLayoutManager(layoutManager);

            mOverlayDirectiveBinding.recommendAppList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        recordRecommendDisplayList(true);
                        trackScrollList(recyclerView);
                    }
                }
            });

            // The module names the clicked kind: recommend_app, recommend_search or others.
            // Open-app clicks pass no result set, so no marked ranges or stale request go with
            // them.
            mRecommendAppAdapter.setItemClickListener(((itemModel, i) -> {
                boolean isOpenApp = itemModel instanceof OpenAppSkill;
                if (isOpenApp) {
                    mDirectiveOverlayEntry.setExecuteModule("recommend_app");
                } else if (itemModel instanceof MenuShortcutSkill) {
                    if (((MenuShortcutSkill)itemModel).getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
                        mDirectiveOverlayEntry.setExecuteModule("recommend_search");
                    } else {
                        mDirectiveOverlayEntry.setExecuteModule("others");
                    }
                } else {
                    mDirectiveOverlayEntry.setExecuteModule("others");
                }
                mDirectiveOverlayEntry.setPos(i);

                recordAppUsageRecommendClick(itemModel);
                executeService(isOpenApp ? null : mLastAnalyzeResult,
                        itemModel, false);
            }));

            // Common apps load only when there is no current text or no result yet. Otherwise the
            // row keeps the search entries from the last result.
            if (TextUtils.isEmpty(mCurText) || mLastAnalyzeResult == null) {
                updateAppRecommend(null);
            }
        }

        // Listening next to text mode also needs a network. Without one, the static text indicator
        // shows instead.
        if (supportVoice && checkNetworkAndToast()) {
            setVoiceListener();
            startVoiceListen();
            mVoiceInputTextOpen = true;
        } else {
            mOverlayDirectiveBinding.textInputIndicator.setVisibility(View.VISIBLE);
            mVoiceInputTextOpen = false;
        }
    }

    /**
     * Resets the panel to voice mode. It clears the text, fixes the sheet at 65% of the parent,
     * optionally shows recommendations and registers the voice callback before any listening
     * starts. followText is processed as if it had just been recognised, so speech caught in text
     * mode carries over.
     */
    private void initVoiceInput(boolean showRecommend, String followText) {
        mHasDirectiveExecute = false;

        // Reloads the prefixes that findAssistantFor uses in onCommand, so every voice round
        // matches against the current robot list.
        mRobotMatchHelper.reloadPrefixes();

        resetView();
        mOverlayDirectiveBinding.voiceInputContainer.setVisibility(View.VISIBLE);

        mOverlayDirectiveBinding.resetVoiceBtn.setVisibility(View.GONE);
        showDefaultAIAssistantBtn();

        mOverlayDirectiveBinding.switchTextBtn.setOnClickListener(v -> {
            mDirectiveOverlayEntry.addControlClick("switch_text", null, 0);

            stopVoiceListen();
            mInputType = 2;

            updateSessionId();

            initTextInput(false);
        });

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mOverlayDirectiveBinding.getRoot());
        // A percent height is used instead of the text-mode cap. The bottom connection is cleared
        // so the fixed 65% applies.
        constraintSet.constrainPercentHeight(IdRes2.bottom_sheet, 0.65f);
        constraintSet.constrainDefaultHeight(IdRes2.bottom_sheet, ConstraintSet.MATCH_CONSTRAINT_PERCENT);
        constraintSet.constrainedHeight(IdRes2.bottom_sheet, true);
        constraintSet.constrainMaxHeight(IdRes2.bottom_sheet, Integer.MAX_VALUE);
        constraintSet.clear(IdRes2.bottom_sheet, ConstraintSet.BOTTOM);
        constraintSet.applyTo(mOverlayDirectiveBinding.getRoot());

        mCurText = "";
        mOverlayDirectiveBinding.voiceInputText.setText("");
        if (showRecommend && TextUtils.isEmpty(followText)) {
            showInputRecommend();
        }

        setVoiceListener();

        // Issued after the callback is registered and the text reset above, so onCommand sees an
        // empty mCurText and takes the text as new.
        if (!TextUtils.isEmpty(followText)) {
            onCommand(followText);
        }

        if (mVoiceRecommendAppAdapter == null) {
            mVoiceRecommendAppAdapter = new RecommendAppAdapter();
            int firstMagin = DeviceUtils.dpToPx(getContext(), 7);
            int otherMargin = DeviceUtils.dpToPx(getContext(), 12);
            mVoiceRecommendAppAdapter.setMarginProvider(i -> i == 0 ? firstMagin : otherMargin);
            mOverlayDirectiveBinding.voiceRecommendAppList.setAdapter(mVoiceRecommendAppAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mOverlayDirectiveBinding.voiceRecommendAppList.setLayoutManager(layoutManager);

            mOverlayDirectiveBinding.voiceRecommendAppList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        recordRecommendDisplayList(true);
                        trackScrollList(recyclerView);
                    }
                }
            });

            mVoiceRecommendAppAdapter.setItemClickListener(((itemModel, i) -> {
                mDirectiveOverlayEntry.setPos(i);
                mDirectiveOverlayEntry.setExecuteModule("recommend_search");

                recordAppUsageRecommendClick(itemModel);
                executeService(mLastAnalyzeResult, itemModel, false);
            }));
        }

        // Posted so it runs after the views above settle. Without a network nothing starts. When
        // recommendations are hidden, only the local start handling runs, with no new trigger.
        mHandler.post(() -> {
            if (!checkNetworkAndToast()) {
                return;
            }
            if (showRecommend) {
                startVoiceListen();
            } else {
                mVoiceListener.onStart();
            }
        });
    }

    /**
     * Returns false and closes the overlay when there is no uid. The login screen opens only if
     * the service is running to take the intent.
     */
    private boolean checkLoginAndNav() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            finish("nav_login");
            if (AssistantService.isServiceEnabled(getContext())) {
                Intent intent = new Intent(getContext(), TabHostActivity.class);
                intent.putExtra("open_login", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                AssistantService.getInstance().handleIntent(intent);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * NetworkMonitor status -1 counts as offline and shows a toast. Any other status passes.
     */
    private boolean checkNetworkAndToast() {
        int status = NetworkMonitor.getNetworkStatus(getContext());
        if (status == -1) {
            ToastUtils.showText(getContext(), "您处在未联网状态，部分功能无法正常使用");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds opening and closing quote glyphs as compound drawables in the view's current colour and
     * text size. They are bounded to their intrinsic size, so the search text reads as quoted.
     */
    private void drawQuote(TextView textView) {
        Context context = textView.getContext();
        Drawable leftDrawable =
                BitmapUtils
                        .createTextDrawable(context,
                                "“",
                                0,
                                textView.getCurrentTextColor(),
                                textView.getTextSize(),
                                0,
                                0,
                                0,
                                0);

        Drawable rightDrawable =
                BitmapUtils
                        .createTextDrawable(context,
                                "”",
                                0,
                                textView.getCurrentTextColor(),
                                textView.getTextSize(),
                                0,
                                0,
                                0,
                                0);

        leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
        rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());

        textView.setCompoundDrawables(leftDrawable, null, rightDrawable, null);
    }

    /**
     * Voice mode animates the main voice indicator. Text mode swaps the text indicator for a small
     * voice indicator. The end callback restarts the drawable, so it loops until a stop clears the
     * callbacks. The isRunning check avoids registering a second callback on a drawable that is
     * already looping.
     */
    private void startVoiceInputSearchAni() {
        if (mInputType == 1) {
            mOverlayDirectiveBinding.voiceInputIndicator.setImageDrawable(mVoiceInputIndicatorDrawable);
            mOverlayDirectiveBinding.voiceInputIndicator.post(()-> {
                Drawable dr = mOverlayDirectiveBinding.voiceInputIndicator.getDrawable();
                if(dr instanceof AnimatedVectorDrawable) {

                    AnimatedVectorDrawable avd = (AnimatedVectorDrawable) dr;
                    if (avd.isRunning()) return;

                    Animatable2.AnimationCallback callback = new Animatable2.AnimationCallback() {

                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            avd.start();
                        }
                    };

                    avd.registerAnimationCallback(callback);

                    avd.start();
                }
            });
        } else if (mInputType == 2) {
            mOverlayDirectiveBinding.textInputIndicator.setVisibility(View.GONE);
            mOverlayDirectiveBinding.textVoiceIndicator.setVisibility(View.VISIBLE);
            mOverlayDirectiveBinding.textVoiceIndicator.setImageDrawable(mVoiceInputIndicatorDrawable);
            mOverlayDirectiveBinding.textVoiceIndicator.post(()->{
                Drawable dr = mOverlayDirectiveBinding.textVoiceIndicator.getDrawable();
                if(dr instanceof AnimatedVectorDrawable) {
                    AnimatedVectorDrawable avd = (AnimatedVectorDrawable) dr;
                    if (avd.isRunning()) return;

                    Animatable2.AnimationCallback callback = new Animatable2.AnimationCallback() {

                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            avd.start();
                        }
                    };

                    avd.registerAnimationCallback(callback);

                    avd.start();
                }
            });
        }
    }

    /**
     * res decides whether a final image replaces the animation. In voice mode, success picks the
     * done image or the failed one. In text mode the voice indicator is emptied and hidden, and
     * the text indicator returns.
     */
    private void stopVoiceInputSearchAni(boolean res, boolean success) {
        if (mInputType == 1) {
            mOverlayDirectiveBinding.voiceInputIndicator.post(() -> {
                Drawable dr = mOverlayDirectiveBinding.voiceInputIndicator.getDrawable();
                if (dr instanceof AnimatedVectorDrawable) {

                    AnimatedVectorDrawable avd = (AnimatedVectorDrawable) dr;
                    avd.clearAnimationCallbacks();
                    avd.stop();

                    if (res) {
                        mOverlayDirectiveBinding.voiceInputIndicator.setImageResource(success ? ResourceIds.ic_directive_voice_input_end : ResourceIds.ic_directive_voice_input_end_failed);
                    }
                }
            });
        } else if (mInputType == 2) {
            mOverlayDirectiveBinding.textVoiceIndicator.post(() -> {
                Drawable dr = mOverlayDirectiveBinding.voiceInputIndicator.getDrawable();
                if (dr instanceof AnimatedVectorDrawable) {

                    AnimatedVectorDrawable avd = (AnimatedVectorDrawable) dr;
                    avd.clearAnimationCallbacks();
                    avd.stop();
                }

                mOverlayDirectiveBinding.textVoiceIndicator.setImageDrawable(null);
                mOverlayDirectiveBinding.textVoiceIndicator.setVisibility(View.GONE);
                mOverlayDirectiveBinding.textInputIndicator.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Loops the text indicator's search animation by restarting it on every end, until
     * stopTextInputSearchAni clears the callbacks.
     */
    private void startTextInputSearchAni() {
        mOverlayDirectiveBinding.textInputIndicator.setImageDrawable(mTextInputIndicatorDrawable);
        mOverlayDirectiveBinding.textInputIndicator.post(()-> {
            Drawable dr = mOverlayDirectiveBinding.textInputIndicator.getDrawable();
            if(dr instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable avd = (AnimatedVectorDrawable) dr;
                if(avd.isRunning() ) return;
                Animatable2.AnimationCallback callback = new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        avd.start();
                    }
                };

                avd.registerAnimationCallback(callback);

                avd.start();
            }
        });
    }

    /**
     * Clears the loop and stops the animation. With res, the finished search image is shown;
     * without it, the last frame stays.
     */
    private void stopTextInputSearchAni(boolean res) {
        mOverlayDirectiveBinding.textInputIndicator.post(() -> {
            Drawable dr = mOverlayDirectiveBinding.textInputIndicator.getDrawable();
            if (dr instanceof AnimatedVectorDrawable) {

                AnimatedVectorDrawable avd = (AnimatedVectorDrawable) dr;
                avd.clearAnimationCallbacks();
                avd.stop();

                if (res) {
                    mOverlayDirectiveBinding.textInputIndicator.setImageResource(ResourceIds.ic_directive_text_input_end);
                }
            }
        });
    }

    /**
     * History is shown only in text mode, when its adapter exists and has entries. Otherwise the
     * recommended directives for the current mode are shown.
     */
    private void showInputRecommend() {
        int historyCount = 0;
        if (mInputType == 2 && mInputHistoryAdapter != null) {
            historyCount = mInputHistoryAdapter.loadHistory().size();
        }
        if (historyCount > 0) {
            mOverlayDirectiveBinding.inputHistoryContainer.setVisibility(View.VISIBLE);
            mOverlayDirectiveBinding.recommendDirectiveContainer.setVisibility(View.GONE);

            mDirectiveOverlayEntry.addControlShow("history");
        } else {
            showDirectiveRecommend();
        }
    }

    private void hideInputRecommend() {
        mOverlayDirectiveBinding.inputHistoryContainer.setVisibility(View.GONE);
        mOverlayDirectiveBinding.recommendDirectiveContainer.setVisibility(View.GONE);
    }

    /**
     * Data sources in order: the in-memory map for the mode, then the local cache, then the server
     * when the saved copy is 5 minutes old or more. Server data updates both map and cache. It
     * replaces the visible list only if the mode is unchanged and the input is still empty.
     */
    private void showDirectiveRecommend() {
        mOverlayDirectiveBinding.inputHistoryContainer.setVisibility(View.GONE);
        mOverlayDirectiveBinding.recommendDirectiveContainer.setVisibility(View.VISIBLE);
        mOverlayDirectiveBinding.recommendDirectiveTitle.setText(mInputType == 2 ?
                ResourceIds.text_search_hint : ResourceIds.voice_search_hint);

        if (mRecommendDirectiveAdapter == null) {
            mRecommendDirectiveAdapter = new RecommendDirectiveAdapter();
            mOverlayDirectiveBinding.recommendDirectiveList.setAdapter(mRecommendDirectiveAdapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mOverlayDirectiveBinding.recommendDirectiveList.setLayoutManager(linearLayoutManager);

            mRecommendDirectiveAdapter.setItemClickListener((itemModel, i) -> {
                if (itemModel != null && itemModel.getText() != null && mInputType == 2) {
                    mOverlayDirectiveBinding.textInput.setText(itemModel.getText());
                    mOverlayDirectiveBinding.textInput.setSelection(itemModel.getText().length());

                    mDirectiveOverlayEntry.addControlClick("recommend_text", itemModel.getRealText(), i);
                }
            });
        }
        Consumer<List<ChatMessage>> dataConsumer = data -> {
            if (data == null) {
                data = new ArrayList<>();
            }
            List<QuickAdapter.ListItemModel> items = data.stream()
                    .map(itemModel ->
                            new QuickAdapter.ListItemModel(itemModel.getText(), itemModel.getRealText())
                                    .setData(itemModel)
                                    .setShowRightIcon(mInputType == 2))
                    .collect(Collectors.toList());
            mRecommendDirectiveAdapter.setData(items);
            mRecommendDirectiveAdapter.notifyDataSetChanged();

            if (mInputType == 2) {
                mDirectiveOverlayEntry.addControlShow("recommend_text");
            } else {
                mDirectiveOverlayEntry.addControlShow("recommend_voice");
            }
        };

        // The map holds one list per input mode, so switching modes reuses a list already fetched
        // in this overlay.
        if (mRecommendDirectiveMap.containsKey(mInputType)) {
            dataConsumer.accept(mRecommendDirectiveMap.get(mInputType));
        } else {
            List<ChatMessage> cacheList = null;
            if (mInputType == 2) {
                cacheList = mDirectiveCacheService.loadTextDirectives();
            } else {
                cacheList = mDirectiveCacheService.loadVoiceDirectives();
            }
            if (cacheList != null) {
                dataConsumer.accept(cacheList);
                mRecommendDirectiveMap.put(mInputType, cacheList);
            }

            CompletableFuture serverFetch;
            if (mInputType == 2) {
                long modified = mDirectiveCacheService.getTextModified();
                // 5 minutes is 300,000 ms. For example, a cache saved 2 minutes ago returns here,
                // and no server fetch is made.
                if (System.currentTimeMillis() - modified < 5 * 60 * 1000) {
                    return;
                }
                serverFetch = ApiClient.getInstance().fetchRecommendList();
            } else {
                long modified = mDirectiveCacheService.getVoiceModified();
                if (System.currentTimeMillis() - modified < 5 * 60 * 1000) {
                    return;
                }
                serverFetch = ApiClient.getInstance().fetchRecommendList2();
            }
            // Captures the mode so the late response is filed under the mode that requested it,
            // even if the user switched since.
            final int inputType = mInputType;
            serverFetch.thenAccept((Consumer<ApiResponse>) (g) -> {
                if (g == null) {
                    return;
                }
                // The map update and list refresh go to the main thread. The cache save runs
                // wherever the future completes.
                TalkbackplusApplication.getInstance().postToMain(() -> {
                    mRecommendDirectiveMap.put(inputType, (List<ChatMessage>) g.getData());
                    if (inputType == mInputType && TextUtils.isEmpty(mCurText)) {
                        dataConsumer.accept((List<ChatMessage>) g.getData());
                    }
                });
                if (inputType == 2) {
                    mDirectiveCacheService.saveTextDirectives((List<ChatMessage>) g.getData());
                } else {
                    mDirectiveCacheService.saveVoiceDirectives((List<ChatMessage>) g.getData());
                }
            });
        }
    }

    /**
     * A null list in text mode means the common-app row, taken from the app recommender. Any other
     * call treats the list as in-app search services. Urgent ones go to mSpecialSearchList, and
     * only the first is shown as a card. The rest fill either the text row, showing the first
     * one's search content, or the voice row, which hides when empty.
     */
    private void updateAppRecommend(List<AnalyzedService> recommendServices) {
        if (mInputType == 2 && recommendServices == null) {
            mRecommendSearch = false;

            mOverlayDirectiveBinding.recommendAppTitle.setText("常用APP");
            mOverlayDirectiveBinding.recommendSearchTag.setVisibility(View.GONE);
            mOverlayDirectiveBinding.searchContentText.setVisibility(View.INVISIBLE);
            mOverlayDirectiveBinding.specialSearchContainer.setVisibility(View.GONE);

            // The recommender result arrives asynchronously. Rendering and the display record are
            // posted back to the main thread, and a null result shows an empty row.
            getAppUsageRecommendResult().thenAccept((res) -> mHandler.post(() -> {
                mDirectiveOverlayEntry.markAppRecommendShown();
                if (res != null) {
                    List<QuickAdapter.ListItemModel> recommendItems = res.stream().map(s -> {
                        return new QuickAdapter.ListItemModel(s.getServiceId(), s.getDisplayText())
                                .setData(s);
                    }).collect(Collectors.toList());
                    mRecommendAppAdapter.setData(recommendItems);
                } else {
                    mRecommendAppAdapter.setData(ListUtils.emptyList());
                }
                mRecommendAppAdapter.notifyDataSetChanged();

                mOverlayDirectiveBinding.recommendAppList.post(() -> {
                    recordRecommendDisplayList(false);
                    trackRecommendAppList(res);
                });
            }));
        } else {
            mRecommendSearch = true;

            mSpecialSearchList = ListUtils.emptyList();
            List<QuickAdapter.ListItemModel> recommendItems = recommendServices.stream().map(s -> {
                MenuShortcutSkill ms = (MenuShortcutSkill) s.getService();
                if (s.isUrgent()) {
                    mSpecialSearchList.add(ms);
                    return null;
                }
                // The key prefixes "1," to the service id. For example, id "42" gives "1,42".
                return new QuickAdapter.ListItemModel("1," + ms.getServiceId(), ms.getDisplayText()).setData(ms);
            }).filter(Objects::nonNull).collect(Collectors.toList());

            if (mInputType == 2) {
                mOverlayDirectiveBinding.recommendAppTitle.setText("应用内");
                mOverlayDirectiveBinding.recommendSearchTag.setVisibility(View.VISIBLE);

                if (recommendItems.size() > 0) {
                    MenuShortcutSkill ms = (MenuShortcutSkill) recommendItems.get(0).getData();
                    String searchContent = ms.getSearchContent();
                    mOverlayDirectiveBinding.searchContentText.setText(searchContent);
                } else {
                    mOverlayDirectiveBinding.searchContentText.setText("");
                }
                mOverlayDirectiveBinding.searchContentText.setVisibility(View.VISIBLE);

                mRecommendAppAdapter.setData(recommendItems);
                if (mSpecialSearchList.size() > 0) {
                    showSpecialSearch(mSpecialSearchList.get(0));
                } else {
                    mOverlayDirectiveBinding.specialSearchContainer.setVisibility(View.GONE);
                }
                mRecommendAppAdapter.notifyDataSetChanged();

                mOverlayDirectiveBinding.recommendAppList.post(()-> recordRecommendDisplayList(false));
            } else if (mInputType == 1) {
                if (recommendItems.size() > 0) {
                    mOverlayDirectiveBinding.voiceRecommendAppContainer.setVisibility(View.VISIBLE);

                    mVoiceRecommendAppAdapter.setData(recommendItems);
                    mVoiceRecommendAppAdapter.notifyDataSetChanged();

                    mOverlayDirectiveBinding.voiceRecommendAppList.post(()-> recordRecommendDisplayList(false));
                } else {
                    mOverlayDirectiveBinding.voiceRecommendAppContainer.setVisibility(View.GONE);
                }
            }
            mDirectiveOverlayEntry.markSearchRecommendShown();
        }
    }

    /**
     * Completes with null when no recommender is available. updateAppRecommend shows that as an
     * empty row.
     */
    private CompletableFuture<List<OpenAppSkill>> getAppUsageRecommendResult() {
        if (TalkbackplusApplication.getAccComponentApi() != null
                && TalkbackplusApplication.getAccComponentApi().getAppRecommender() != null) {
            return TalkbackplusApplication.getAccComponentApi().getAppRecommender().getRecommendationsAsync();
        }
        return CompletableFuture.completedFuture(null);
    }

    private void recordAppUsageRecommendClick(AtomicService searchService) {
        if (TalkbackplusApplication.getAccComponentApi() != null
                && TalkbackplusApplication.getAccComponentApi().getAppRecommender() != null) {
            TalkbackplusApplication.getAccComponentApi().getAppRecommender().onSkillExecuted(searchService);
        }
    }

    /**
     * Records the current mode's row, from the first item up to the last visible one, into the
     * entry. App rows give package and name pairs; in-app search rows give id and name. The kind
     * is chosen from the first item. markShown also flags that the user scrolled. A hidden row
     * records nothing.
     */
    private void recordRecommendDisplayList(boolean markShown) {
        try {
            int pos = -1;
            List<QuickAdapter.ListItemModel> itemModels = null;
            if (mInputType == 2
                    && mOverlayDirectiveBinding.recommendAppList.getVisibility() == View.VISIBLE
                    && mOverlayDirectiveBinding.recommendAppList.getLayoutManager() instanceof LinearLayoutManager) {
                pos = ((LinearLayoutManager) mOverlayDirectiveBinding.recommendAppList.getLayoutManager()).findLastVisibleItemPosition();
                itemModels = mRecommendAppAdapter.getData();
            } else if (mInputType == 1
                    && mOverlayDirectiveBinding.voiceRecommendAppList.getVisibility() == View.VISIBLE
                    && mOverlayDirectiveBinding.voiceRecommendAppList.getLayoutManager() instanceof LinearLayoutManager) {
                pos = ((LinearLayoutManager) mOverlayDirectiveBinding.voiceRecommendAppList.getLayoutManager()).findLastVisibleItemPosition();
                itemModels = mVoiceRecommendAppAdapter.getData();
            }
            // Caps the position at 100, so at most 101 items are recorded. For example, last
            // visible position 3 records items 0 to 3.
            pos = Math.min(pos, 100);
            if (pos > -1 && itemModels != null && itemModels.size() > 0) {
                QuickAdapter.ListItemModel itemModel = itemModels.get(0);
                if (itemModel.getData() instanceof OpenAppSkill) {
                    if (markShown) {
                        mDirectiveOverlayEntry.markAppRecommendScrolled();
                    }

                    List<Map<String, String>> appDisplayList = new LinkedList<>();
                    // Every item up to pos is cast to the first item's kind. A mismatching cast
                    // throws, and the whole record is skipped.
                    for (int i = 0; i <= pos; i++) {
                        QuickAdapter.ListItemModel itemData = itemModels.get(i);
                        OpenAppSkill openAppSkill = (OpenAppSkill) itemData.getData();
                        Map<String, String> app = new ArrayMap<>();
                        app.put("pkg", openAppSkill.getServiceId());
                        app.put("name", openAppSkill.getDisplayText());
                        appDisplayList.add(app);
                    }

                    mDirectiveOverlayEntry.setAppDisplayList(appDisplayList);
                } else if (itemModel.getData() instanceof MenuShortcutSkill) {
                    if (((MenuShortcutSkill)itemModel.getData()).getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
                        if (markShown) {
                            mDirectiveOverlayEntry.markSearchRecommendScrolled();
                        }
                        List<Map<String, String>> searchDisplayList = new LinkedList<>();
                        for (int i = 0; i <= pos; i++) {
                            QuickAdapter.ListItemModel itemData = itemModels.get(i);
                            MenuShortcutSkill menuShortcutSkill = (MenuShortcutSkill) itemData.getData();
                            Map<String, String> app = new ArrayMap<>();
                            app.put("id", menuShortcutSkill.getServiceId());
                            app.put("name", menuShortcutSkill.getDisplayText());
                            searchDisplayList.add(app);
                        }
                        mDirectiveOverlayEntry.setSearchDisplayList(searchDisplayList, mSpecialSearchList != null && mSpecialSearchList.size() > 0 ? mSpecialSearchList.get(0) : null);
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Hides both input containers, results, recommendations and the assistant toast, and clears
     * both texts. Both mode setups call it first. It also re-arms the report button.
     */
    private void resetView() {
        mOverlayDirectiveBinding.textInputContainer.setVisibility(View.GONE);
        mOverlayDirectiveBinding.clearTextBtn.setVisibility(View.GONE);
        hideDefaultAIAssistant();

        mOverlayDirectiveBinding.voiceInputContainer.setVisibility(View.GONE);
        mOverlayDirectiveBinding.resultContainer.setVisibility(View.GONE);
        mOverlayDirectiveBinding.recommendAppContainer.setVisibility(View.GONE);

        mOverlayDirectiveBinding.textInput.setText("");
        mOverlayDirectiveBinding.voiceInputText.setText("");

        mOverlayDirectiveBinding.recommendDirectiveContainer.setVisibility(View.GONE);
        mOverlayDirectiveBinding.voiceRecommendAppContainer.setVisibility(View.GONE);

        hideInputRecommend();

        resetReport();

        hideAIAssistantToast();
    }

    /**
     * Does nothing unless the local preference_ai_assistant_switch is on. The default robot is
     * picked once. Then, in the background, robots are synced if due, and the buttons become
     * long-clickable when any robot has status 2, or when another used robot (last_use_time above
     * 0) looks up with status 2.
     */
    private void showDefaultAIAssistantBtn() {
        boolean switchOpen = LocalConfigManager.getBoolean("preference_ai_assistant_switch", false);
        if (!switchOpen) {
            return;
        }

        if (!mLoadedDefaultRobot) {

            List<RobotProfile> robotProfiles = mRobotService.listAllRobotsLocal();
            if (robotProfiles != null) {
                for (RobotProfile robotProfile : robotProfiles) {
                    if (robotProfile.getCategory() == 1 && robotProfile.getStatus() == 2) {
                        // Only a strictly higher priority replaces the current pick, so ties keep
                        // the first one found. For example, priorities 3, 5, 5 pick the first 5.
                        if (mDefaultRobotInfo == null || mDefaultRobotInfo.getPriority() < robotProfile.getPriority()) {
                            mDefaultRobotInfo = robotProfile;
                        }
                    }
                }
            }

            mLoadedDefaultRobot = true;

        }
        if (mDefaultRobotInfo != null) {
            // update periodic
            checkAndSyncData().thenAccept((res) -> {
                if (mRobotService.listAllRobots().stream().anyMatch(r -> r.getStatus() == 2)) {
                    mAssistantBtnLongClickable = true;
                } else if (mRobotService.listRobotUseData().stream().anyMatch(robotUseData -> {
                    if (robotUseData.last_use_time > 0
                            && robotUseData.getId() != mDefaultRobotInfo.getId()) {
                        RobotProfile robotInfo = mRobotService.getRobotInfo(robotUseData.getId(), 1);
                        return robotInfo != null && robotInfo.getStatus() == 2;
                    }
                    return false;
                })) {
                    mAssistantBtnLongClickable = true;
                }

                // The flag is computed on the future's thread, but the views are updated on the
                // main thread.
                mHandler.post(()-> {
                    mOverlayDirectiveBinding.aiAssistantBtn.setLongClickable(mAssistantBtnLongClickable);
                    mOverlayDirectiveBinding.aiAssistantVoiceBtn.setLongClickable(mAssistantBtnLongClickable);
                });
            });

            // Visibility and listeners are set immediately, using the current long-click flag. The
            // background check above may enable long press later.
            if (mInputType == 2) {
                mOverlayDirectiveBinding.aiAssistantBtn.setLongClickable(mAssistantBtnLongClickable);
                mOverlayDirectiveBinding.aiAssistantBtn.setVisibility(View.VISIBLE);
                mOverlayDirectiveBinding.aiAssistantBtn.setOnClickListener(v ->{
                    openChatRobot(createChatRobotSkill(mDefaultRobotInfo));
                });
                mOverlayDirectiveBinding.aiAssistantBtn.setOnLongClickListener(v -> {
                    onAiAssistantBtnLongClick();
                    return true;
                });
            } else if (mInputType == 1) {
                mOverlayDirectiveBinding.aiAssistantVoiceBtn.setLongClickable(mAssistantBtnLongClickable);
                mOverlayDirectiveBinding.aiAssistantVoiceBtn.setVisibility(View.VISIBLE);
                mOverlayDirectiveBinding.aiAssistantVoiceBtn.setOnClickListener(v -> {
                    openChatRobot(createChatRobotSkill(mDefaultRobotInfo));
                });
                mOverlayDirectiveBinding.aiAssistantVoiceBtn.setOnLongClickListener(v -> {
                    onAiAssistantBtnLongClick();
                    return true;
                });
            }
        }
    }

    /**
     * The robot panel opens only while the input is empty. With text present, a long press does
     * nothing.
     */
    private void onAiAssistantBtnLongClick() {
        if (TextUtils.isEmpty(mCurText)) {
            showMyRobotPanel();
            hideInputRecommend();
        }
    }

    private void hideDefaultAIAssistant() {
        mOverlayDirectiveBinding.aiAssistantBtn.setVisibility(View.GONE);
        mOverlayDirectiveBinding.aiAssistantVoiceBtn.setVisibility(View.GONE);

        mOverlayDirectiveBinding.aiAssistantBtn.cancelPress();
        mOverlayDirectiveBinding.aiAssistantVoiceBtn.cancelPress();
    }

    private void updateSessionId() {
        mSessionId = (TextUtils.isEmpty(AccountManager.getUid()) ? "" : AccountManager.getUid()) + System.currentTimeMillis();
    }

    /**
     * Voice service callbacks may arrive on any thread. Start, finish and error hop to the main
     * thread; recognised text goes to onCommand, which posts its own work.
     */
    private VoiceServiceController.VoiceCallback mVoiceListener = new VoiceServiceController.VoiceCallback() {

        @Override
        public void onStart() {
            mHandler.post(() -> handleVoiceStart());
        }

        @Override
        public void onFinish() {
            mHandler.post(() -> handleVoiceFinish());
        }

        @Override
        public void onError(int errType, String message) {
            mHandler.post(() -> handleVoiceError(message));
        }

        @Override
        public void onText(String text) {
            onCommand(text);
        }

        // Keeps the screen on for as long as listening lasts and starts the looping indicator.
        private void handleVoiceStart() {
            mIsVoiceListen = true;
            mOverlayDirectiveBinding.getRoot().setKeepScreenOn(true);

            startVoiceInputSearchAni();
        }

        // If the text changed since the last search, it searches right away and cancels any
        // pending debounce. Otherwise the animation stops without a result image. Empty voice
        // input closes the overlay as voice_no_data.
        private void handleVoiceFinish() {
            mIsVoiceListen = false;
            if (TextUtils.isEmpty(mCurText) || mCurText.equals(mCurSearchText)) {
                stopVoiceInputSearchAni(false, false);
            } else {
                mHandler.removeCallbacks(mSearchDirectiveRunnable);
                mSearchDirectiveRunnable.run();
            }

            mOverlayDirectiveBinding.resetVoiceBtn.setVisibility(View.VISIBLE);

            hideDefaultAIAssistant();
            if (TextUtils.isEmpty(mCurText) && mInputType == 1) {
                finish("voice_no_data");
            }

            mOverlayDirectiveBinding.getRoot().setKeepScreenOn(false);
        }

        // Ignored once listening has already stopped. It settles a pending search the same way a
        // normal finish does. A message containing "网络" (network) gets the network toast; any
        // other message gets the generic voice-service toast.
        private void handleVoiceError(String message) {
            if (mIsVoiceListen) {
                if (TextUtils.isEmpty(mCurText) || mCurText.equals(mCurSearchText)) {
                    stopVoiceInputSearchAni(false, false);
                } else {
                    mHandler.removeCallbacks(mSearchDirectiveRunnable);
                    mSearchDirectiveRunnable.run();
                }
                mOverlayDirectiveBinding.resetVoiceBtn.setVisibility(View.VISIBLE);

                hideDefaultAIAssistant();
                stopVoiceListen();
                if (message != null && message.contains("网络")) {
                    ToastUtils.showText(getContext(), "网络连接异常，部分功能无法正常使用");
                } else {
                    ToastUtils.showText(getContext(), "语音服务异常，请稍后再试");
                }
            }
        }
    };

    /**
     * Wraps a robot profile as a skill so the default button, the toast icon and the robot panel
     * all open robots through the same perform path.
     */
    private ChatRobotSkill createChatRobotSkill(RobotProfile robotProfile) {
        ChatRobotSkill skill = new ChatRobotSkill();
        skill.setRobotId(robotProfile.getId());
        skill.setServiceName(robotProfile.getName());
        skill.setRobotRepository(mRobotService);
        skill.setRobot(robotProfile);
        skill.setRobotType(robotProfile.getType());
        return skill;
    }

    private long mLastShowToastRobotId;
    /**
     * The name and icon are rebound only when the robot differs from the last one shown.
     * Visibility is set on every call, so repeated matches keep the toast up.
     */
    private void showAIAssistantToast(RobotProfile robotProfile) {
        if (robotProfile == null) {
            return;
        }
        mOverlayDirectiveBinding.aiAssistantToast.setVisibility(View.VISIBLE);

        if (mLastShowToastRobotId != robotProfile.getId()) {
            mLastShowToastRobotId = robotProfile.getId();
            mOverlayDirectiveBinding.aiAssistantToastName.setText(robotProfile.getName());
            ChatRobotSkill service = createChatRobotSkill(robotProfile);
            IconBinder.bindIcon(mOverlayDirectiveBinding.aiAssistantToastIcon, service);
        }
    }

    private void hideAIAssistantToast() {
        mOverlayDirectiveBinding.aiAssistantToast.setVisibility(View.GONE);
    }


    /**
     * All three voice helpers are no-ops when the service or its screen monitor is missing.
     */
    private void setVoiceListener() {
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
            AssistantService.getInstance().getScreenMonitor().setCallback(mVoiceListener);
        }
    }

    private void startVoiceListen() {
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
            // The trigger is tagged with the entry's awake name.
            AssistantService.getInstance().getScreenMonitor().startTrigger(mDirectiveOverlayEntry.getAwakeByName());
        }
    }

    /**
     * Local listening state and keep-screen-on are reset only when the monitor exists to stop.
     */
    private void stopVoiceListen() {
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
            AssistantService.getInstance().getScreenMonitor().stopVoice();
            mIsVoiceListen = false;
            mOverlayDirectiveBinding.getRoot().setKeepScreenOn(false);
        }
    }

    /**
     * Empty input is never saved. Each entry links the spoken or typed text to the type and id of
     * the service it ran.
     */
    private void addHistoryDirective(String inputText, int serviceType, String serviceId) {
        if (TextUtils.isEmpty(inputText)) {
            return;
        }

        DirectiveHistory history = new DirectiveHistory();
        history.directive = inputText;
        history.service_type = serviceType;
        history.service_id = serviceId;

        mDirectiveService.saveHistory(history);
    }

    /**
     * Returns null when the component API or its dispatcher is absent. Every caller checks before
     * use.
     */
    private InputDispatcher getDirectiveAnalyzer() {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            if (TalkbackplusApplication.getAccComponentApi().getInputDispatcher() != null) {
                return TalkbackplusApplication.getAccComponentApi().getInputDispatcher();
            }
        }
        return null;
    }

    /**
     * Opens a robot through its skill. A successful open closes the overlay as open_ai_assistant,
     * and a missing login sends the user to log in.
     */
    private void openChatRobot(ChatRobotSkill defaultRobotInfo) {
        defaultRobotInfo.perform(getContext(), new SkillCallback() {

            @Override
            public void onText(String message) {
                mHandler.post(() -> {
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtils.showText(getContext(), message);
                    }
                });
            }

            @Override
            public void onSpeechResult(String inTime) {
                // The toast goes out 200 ms after the hop to the main thread.
                mHandler.post(() -> {
                    mHandler.postDelayed(() -> ToastUtils.showText(getContext(), "该助手已失效"), 200);
                });
            }

            @Override
            public void onStart() {
                checkLoginAndNav();
            }

            @Override
            public void onComplete() {
                DirectiveOverlay.this.finish("open_ai_assistant");
            }
        });
    }

    /**
     * Uses the root view's window token, so it hides whatever keyboard is attached to this
     * overlay. Errors are swallowed.
     */
    private void hideInputMethod() {
        try {
            if (mInputMethodManager == null) {
                mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            mInputMethodManager.hideSoftInputFromWindow(mOverlayDirectiveBinding.getRoot().getWindowToken(), 0);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Focus is requested only while the field is attached. The keyboard is then requested
     * implicitly 200 ms later through the application's main-thread poster.
     */
    private void showInputMethod() {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (mOverlayDirectiveBinding.textInput.isAttachedToWindow()) {
            mOverlayDirectiveBinding.textInput.requestFocus();
            TalkbackplusApplication.getInstance().postToMainDelayed(() ->
                    mInputMethodManager.showSoftInput(mOverlayDirectiveBinding.textInput, InputMethodManager.SHOW_IMPLICIT), 200);
        }
    }

    /**
     * Offers the permission screen for audio recording. Cancelling just closes the dialog.
     */
    private void showNoRecordPermissionDialog() {
        DialogOverlay dialogOverlay = new DialogOverlay(getContext());
        dialogOverlay.setMessageText("提示")
                .setContentText("语音输入需要麦克风/录音权限，是否去开启？")
                .setTitleText("取消")
                .setSubtitleText("确定")
                .setSecondaryListener((view) -> {
                        Intent intent = new Intent(getContext(), PermissionActivity.class);
                        intent.putExtra("handle_permission_key", "PERMISSION_KEY_AUDIO_RECORD");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((DialogOverlay) view).dismissWithAnimation();

                        // The overlay closes only when the service can take the intent. Otherwise
                        // only the dialog dismisses.
                        if (AssistantService.isServiceEnabled(getContext())) {
                            AssistantService.getInstance().handleIntent(intent);

                            finish("nav_permission");
                        }

                })
                .show();
    }

    /**
     * Last package seen in a content-change event. It limits IME lookups to one per package
     * change.
     */
    private String mLastWindowContentChangePackage;

    /**
     * While the text field has focus and voice is listening, a content change from a new package
     * is checked off the main thread. If that package is an installed input method, listening and
     * its animation stop on the main thread. Events after destruction are ignored.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        super.onAccessibilityEvent(event);

        if (isDestroyed()) {
            return;
        }

        // 切换输入法的识别停止
        if (mTextInputFocused && mIsVoiceListen && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            if (event.getPackageName() != null) {
                String packageName = event.getPackageName().toString();
                if (!packageName.equals(mLastWindowContentChangePackage)) {
                    mLastWindowContentChangePackage = packageName;

                    CompletableFuture.runAsync(() -> {
                        InstalledApp app = mAppService.getInstalledApp(packageName);
                        if (app != null && app.is_ime) {
                            // 切换为输入法
                            mHandler.post(() -> {
                                stopVoiceListen();
                                stopVoiceInputSearchAni(false, false);
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Debounced search, posted 500 ms after typing, 1000 ms after a voice fragment and 2000 ms
     * when an assistant match is shown. Voice mode stops listening and stores the voice text in
     * the entry before the request goes out. Empty text sends nothing.
     */
    private Runnable mSearchDirectiveRunnable = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(mCurText)) {
                // Remembered so the voice finish and error handlers can tell that this text has
                // already been searched.
                mCurSearchText = mCurText;
                if (mInputType == 1) {
                    stopVoiceListen();

                    mDirectiveOverlayEntry.setVoiceText(mCurText);
                }

                if (mUserRobotList == null) {
                    mUserRobotList = mRobotService.listAllRobots();
                }

                if (getDirectiveAnalyzer() != null) {
                    getDirectiveAnalyzer().onInputChanged(
                            new DirectiveRequest(mInputType, mSessionId, mCurText, mAppService.getStoredApps())
                                    .setUserRobotList(mUserRobotList)
                                    .setClipboardText(mClipboardText));
                }

            }
        }
    };

    /**
     * Recommended directives per input mode, filled from the cache or the server by
     * showDirectiveRecommend.
     */
    private Map<Integer, List<ChatMessage>> mRecommendDirectiveMap = new ArrayMap<>();

    /**
     * Starts true, so the first resetView builds the button. After that the button is rebuilt only
     * once a report has succeeded; an unsent button is left as it is across resets.
     */
    private boolean mHasReportDirective = true;
    private void resetReport() {
        if (!mHasReportDirective) return;

        mHasReportDirective = false;

        final SpannableString spannableString = new SpannableString("结果不满意？一键上报");
        // Characters 6 to 10 are the trailing action words of the label, and they get the accent
        // colour.
        spannableString.setSpan(
                new ForegroundColorSpan(
                        getContext().getColor(
                                ColorRes.color6)),
                6, 10,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mOverlayDirectiveBinding.reportBtn.setText(spannableString);
        mOverlayDirectiveBinding.reportBtn.setOnClickListener((view) -> {

            if (!checkLoginAndNav()) {
                return;
            }

            UserInfo userInfo = AccountManager.getCurrentAccount();
            // Reporting needs a logged-in account. It sends the current text, the account's name
            // and phone, and the mode.
            ApiClient.getInstance().reportInstruction(mCurText, userInfo.getName(),
                    userInfo.getPhone(), mInputType)
                    .thenAccept((g) -> {

                    TalkbackplusApplication.getInstance().postToMain(() -> {
                        final SpannableString reportedText = new SpannableString(
                                "指令已上报 :)");
                        reportedText.setSpan(
                                new ForegroundColorSpan(
                                        getContext().getColor(
                                                ColorRes.color9)),
                                0, reportedText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mOverlayDirectiveBinding.reportBtn.setText(reportedText);
                        mHasReportDirective = true;

                        // Clears the click listener after success, so the same text cannot be
                        // reported twice until resetReport re-arms it.
                        view.setOnClickListener(null);
                    });

            }).exceptionally((error) -> {
                    TalkbackplusApplication.getInstance().postToMain(() -> {
                        ToastUtils.showText(getContext(), "上报失败，请稍候尝试");
                    });
                    return null;
            });

        });

    }

    /**
     * Entry point for recognised speech and for carried-over text. Voice mode updates the label
     * and schedules a search 1 s later. Text mode with voice open switches to voice mode, carrying
     * the text. In both modes, a matching AI assistant shows a toast and pushes the search out to
     * 2 s.
     */
    public void onCommand(String text) {
        // Empty text returns before anything is logged or posted.
        if (TextUtils.isEmpty(text)) return;
        mDirectiveOverlayEntry.addHasInput(1);
        mHandler.post(() -> {
            if (mInputType == 1) {
                if (!TextUtils.isEmpty(text)) {
                    mOverlayDirectiveBinding.resetVoiceBtn.setVisibility(View.VISIBLE);
                    hideDefaultAIAssistant();

                    hideInputRecommend();
                    hideMyRobotPanel();
                }

                // Repeated identical partial results do not restart the debounce.
                if (!mCurText.equals(text)) {
                    mCurText = text;

                    mOverlayDirectiveBinding.voiceInputText.setText(text);

                    mHandler.removeCallbacks(mSearchDirectiveRunnable);
                    if (!TextUtils.isEmpty(mCurText)) {
                        mHandler.postDelayed(mSearchDirectiveRunnable, 1000);
                    } else {
                        mOverlayDirectiveBinding.resultContainer.setVisibility(View.GONE);
                    }
                }
            } else if (mInputType == 2) {
                if (mVoiceInputTextOpen) {
                    mInputType = 1;

                    hideInputMethod();
                    mDirectiveOverlayEntry.setAwakeInputType(1);
                    // initVoiceInput calls onCommand again with the text, now in voice mode, which
                    // sets the label and schedules the search.
                    initVoiceInput(false, text);
                }
            }

            // findAssistantFor matches the text against the prefixes loaded in initVoiceInput. The
            // longer delay gives the user time to see the suggested assistant.
            RobotProfile robotProfile = mRobotMatchHelper.findAssistantFor(text);
            if (robotProfile != null) {
                showAIAssistantToast(robotProfile);
                mHandler.removeCallbacks(mSearchDirectiveRunnable);
                mHandler.postDelayed(mSearchDirectiveRunnable, 2000); // 展示AI助手输入时，延长2秒搜索结果
            }
        });
    }

    /**
     * Voice listening keeps running only when leaving toward the AI assistant; the callback is
     * always detached. Unless the exit came from performing a skill, the direct-execute flag and
     * module are cleared, so the leave record does not credit an execution.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!"ai_assistant".equals(getLeaveBy())) {
            stopVoiceListen();
        }
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
            AssistantService.getInstance().getScreenMonitor().setCallback(null);
        }
        if (mDirectiveOverlayEntry != null) {
            if (!"perform_skill".equals(getLeaveBy())) {
                mDirectiveOverlayEntry.setDirectExecute(false);
                mDirectiveOverlayEntry.setExecuteModule(null);
            }
            mDirectiveOverlayEntry.setInputType(mInputType);
            mDirectiveOverlayEntry.setLeaveBy(getLeaveBy());
            mDirectiveOverlayEntry.onLeave(null);
        }

        trackLeave(getLeaveBy());
    }

    /**
     * Called by the analyzer, possibly off the main thread. Each result's score is copied into its
     * service's extras as confidence before the hop. On the main thread, a result is dropped when
     * its input text equals the session id and it is older than the last accepted one. Results are
     * shown only when they belong to the current text.
     */
    @Override
    public void onResult(ResultCollector resultCollector) {
        if (resultCollector != null && resultCollector.getResults() != null) {
            for (AnalyzedService as : resultCollector.getResults()) {
                if (as != null && as.getService() != null) {
                    as.getService().getExtras().putDouble("confidence", as.getScore());
                }
            }
        }

        mHandler.post(() -> {
            if (resultCollector.getInputText() != null
                    && resultCollector.getInputText().equals(mSessionId)
                    && resultCollector.getInput().getTimestamp() < mLastResultTime) {
                return;
            }
            // The timestamp advances even when the label no longer matches the current text.
            mLastResultTime = resultCollector.getInput().getTimestamp();

            if (mCurText != null && mCurText.equals(resultCollector.getInputLabel())) {
                showAnalyzeResult(resultCollector);
                mLastAnalyzeResult = resultCollector;
            }
        });
    }

    /**
     * Attached only while the text field has focus, so programmatic changes made without focus
     * bypass it.
     */
    private TextWatcherAdapter textInputTextChangeWatcher = new TextWatcherAdapter() {

        String previousText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s != null ? s.toString() : "";
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (!s.toString().equals(previousText)) {
                    int len = s.length();
                    ForegroundColorSpan[] spanArray = s.getSpans(0, len, ForegroundColorSpan.class);
                    if (spanArray != null && spanArray.length > 0) {
                        int textColor = getContext().getColor(ColorRes.color6);
                        for (ForegroundColorSpan span : spanArray) {
                            if (span.getForegroundColor() == textColor) {
                                s.removeSpan(span);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputText = "";
            if (s != null && s.length() > 0) {
                mOverlayDirectiveBinding.clearTextBtn.setVisibility(View.VISIBLE);

                hideDefaultAIAssistant();
                inputText = s.toString();

                // has input text
                hideInputRecommend();
                hideMyRobotPanel();

            } else {
                mOverlayDirectiveBinding.clearTextBtn.setVisibility(View.GONE);
                showDefaultAIAssistantBtn();

                // no input text
                showInputRecommend();
            }
            if (mCurText == null) mCurText = "";

            resetReport();
            if (!mCurText.equals(inputText)) {
                mDirectiveOverlayEntry.addHasInput(2);

                mVoiceInputTextOpen = false;
                stopVoiceListen();

                stopVoiceInputSearchAni(false, false);

                mCurText = inputText;

                mHandler.removeCallbacks(mSearchDirectiveRunnable);
                if (!TextUtils.isEmpty(mCurText)) {
                    // 搜索按钮开始动画
                    startTextInputSearchAni();

                    mHandler.postDelayed(mSearchDirectiveRunnable, 500);

                    if (mRecommendSearch) {
                        // A leading 搜 followed by any number of 索 is stripped before showing the
                        // search content. For example, "搜索天气" and "搜天气" both become "天气".
                        mOverlayDirectiveBinding.searchContentText.setText(inputText.startsWith("搜") ? inputText.replaceFirst("搜索*", "") : inputText);
                    }
                } else {
                    stopTextInputSearchAni(false);

                    mOverlayDirectiveBinding.textInputIndicator.setImageDrawable(mTextInputIndicatorDrawable);

                    mOverlayDirectiveBinding.resultContainer.setVisibility(View.GONE);
                    updateAppRecommend(null);
                }
            }
        }
    };
}
