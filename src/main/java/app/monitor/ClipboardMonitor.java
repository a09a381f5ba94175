/*
 * Watches accessibility events from a small set of apps and, once a copy is confirmed, reads the
 * clipboard and shows floating ball overlays that offer actions on the copied text. A long click
 * records the touched node's bounds. A later notification event carrying the package's marker text
 * schedules processClipboard, which uses those bounds to place the balls. processClipboard drops
 * stale or already-seen clips and shows one ball per distinct matched rule action, stacked 40 dp
 * apart. It then asks the server for schedule data, whose reply is posted to the main thread
 * before a calendar ball is built; flow share codes get their own ball that opens a market entry
 * or imports a shared flow after login. Every ball is registered with monitorState, which hides
 * them together on dismissal, on a new clip, or on clicks, scrolls, selections and some window
 * changes.
 */
package app.monitor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import app.resources.DrawableRes2;
import app.resources.ResourceIds;
import res.R;
import app.resources.StringRes;

import app.analytics.TrackerManager;

import app.api.ApiClient;

import app.automation.PlaybackController;

import app.entry.ContentEntry;

import app.service.AccountManager;
import app.service.CopyMonitorStore;
import app.service.ShortcutManager3;

import app.skill.AtomicService;
import app.skill.CalendarAddService;

import app.util.ActionChecker;
import app.util.DeviceUtils;
import app.util.ImageLoader;
import app.util.ImageLoader2;
import app.util.LocalConfigManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.MatchAction;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.model.CalendarInfo;
import com.velsatro.model.FileUploadResult;
import com.velsatro.model.RpaTemplate;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.clipboard.ClipMatcher;

import router.Router;

import json.Json;
import json.JsonObject;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.overlay.FloatBallOverlay;
import pcg.talkbackplus.overlay.FloatBallOverlayManager;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.shortcut.ShortcutUtils;
import pcg.talkbackplus.shortcut.market.MarketShortcutDetailActivity;
import pcg.talkbackplus.skill.CopyJumpSkill;

import util.ListUtils;
import util.MapUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClipboardMonitor {

    public String TAG = "CopyMonitor";
    public Context context;
    /**
     * Maps each monitored package to the text its copy notification must contain; only these
     * packages record long-click sources or trigger a clipboard check.
     */
    public Map<String, String> copiedPackages;

    public ClipMatcher clipboardHelper;
    public CopyMonitorStore ruleRepository;
    public Handler mainHandler;

    public List<FloatBallOverlay> overlays = new ArrayList<>();

    /**
     * Holds every ball added by the show methods, so hideAll can remove them together.
     */
    public FloatBallOverlayManager monitorState = new FloatBallOverlayManager();

    public String currentPackage;

    /**
     * Package and on-screen bounds of the last long-clicked node in a monitored package; used to
     * place balls only when the copy notification comes from that same package.
     */
    public Pair<String,Rect> lastNodeSource;
    public String lastNodeText;

    /**
     * Shared calendar add session, created on the first calendar ball click and reused afterwards;
     * queryCalendarInfo also reads its selected text.
     */
    public CalendarAddService scanSession;

    public ClipboardMonitor(Context context) {
        this.context = context;
        copiedPackages = MapUtils.newMap();
        copiedPackages.put("com.ss.android.lark", "已复制");
        copiedPackages.put("com.tencent.mm", "已复制");
        copiedPackages.put("com.tencent.wework", "已复制");

        this.clipboardHelper = new ClipMatcher(context);
        this.ruleRepository = new CopyMonitorStore(context);
        // Handler on the main looper, used to bring server callbacks back to the UI thread before
        // overlays are built.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setCurrentPackage(String currentPackage) {
        this.currentPackage = currentPackage;
    }

    /**
     * Builds a ball for a recognised schedule; clicking it fills in the dialog partner from the
     * active window and starts the shared CalendarAddService session.
     */
    public final void showCalendarOverlay(final CalendarInfo calendarInfo, ContentEntry entry, int overlayPositionY) {
        FloatBallOverlay overlay = new FloatBallOverlay(context);
        overlay.setFloatBallListener(new FloatBallOverlay.FloatBallListener() {

            // Set by onClick so that onExit reports the schedule to the server only when the ball
            // was left without being used.
            public boolean scanStarted;

            @Override
            public void onDismissAll() {
                monitorState.hideAll();
            }

            @Override
            public void onLeaveBy(FloatBallOverlay ball, String content) {
                entry.setLeaveBy(content);
            }

            @Override
            public void onEnter(FloatBallOverlay ball, View view) {
                entry.onEnter(null);
            }

            @Override
            public void onClick(FloatBallOverlay ball) {
                // Proceeds if the assistant service is enabled or the context is an Activity;
                // otherwise the click is ignored.
                if (!AssistantService.isServiceEnabled(context) && !(context instanceof Activity)) {
                    return;
                }

                // findTextForCalendar ends its search by throwing ScanAbortException, so this
                // catch is the normal exit once a text is found; other failures are dropped as
                // well and the session still starts.
                try {
                    AccessibilityNodeInfo rootNodeInfo = AssistantService.getInstance().getRootInActiveWindow();
                    findTextForCalendar(rootNodeInfo, calendarInfo);
                } catch (Exception e) {

                }

                if (scanSession == null) {
                    scanSession = new CalendarAddService(context);
                }

                scanSession.setEntry(entry);
                scanSession.setCalendarInfo(calendarInfo);
                scanSession.onStart();
                scanStarted = true;
            }

            @Override
            public void onExit(FloatBallOverlay ball, View view) {
                if (!scanStarted) {
                    ApiClient.getInstance().uploadSchedule(2, 0, calendarInfo.getRawText(), calendarInfo, null);
                }
                entry.onLeave(null);
            }

            @Override
            public void onTimeout(FloatBallOverlay ball) {

            }
        });
        overlay.setText(context.getString(StringRes.calendar_ball_text));


        View view = overlay.createFloatView(overlayPositionY);
        ImageView imageView = view.findViewById(ResourceIds.float_ball_icon);
        ImageLoader2.getInstance().loadResourceIfValid(DrawableRes2.ic_calendar_ball, imageView);

        // Registering the ball lets dismissOverlay and the other balls' onDismissAll hide it.
        monitorState.addOverlay(overlay);
        ApiClient.getInstance().syncSkillCount(6, "");
    }

    /**
     * Builds a ball for copied text containing a flow share marker; the marker chooses between
     * opening a market entry and offering to import a snapshot.
     */
    public final void showFlowOverlay(final String flowStr, ContentEntry entry, int overlayPositionY) {
        FloatBallOverlay ball = new FloatBallOverlay(context);
        ball.setFloatBallListener(new FloatBallOverlay.FloatBallListener() {
            @Override
            public void onDismissAll() {
                monitorState.hideAll();
            }

            @Override
            public void onLeaveBy(FloatBallOverlay ball, String content) {
                entry.setLeaveBy(content);
            }

            @Override
            public void onEnter(FloatBallOverlay ball, View view) {
                entry.onEnter(null);
            }

            @Override
            public void onClick(FloatBallOverlay ball) {
                if (!AssistantService.isServiceEnabled(context) && !(context instanceof Activity)) {
                    return;
                }
                // The flow share tab is opened first, for both markers, before the share code is
                // resolved.
                Intent intent = new Intent(context, TabHostActivity.class);
                intent.putExtra("destination", ResourceIds.nav_flow_share);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AssistantService.getInstance().handleIntent(intent);

                if (flowStr.contains("市场流程")) {
                    // The callback runs when the request completes, so the failure toast is posted
                    // to the main thread; only a market result with at least one template opens
                    // the detail screen, using the first template's id.
                    ApiClient.getInstance().fetchShareCode(flowStr).thenAccept(fileUploadResult -> {
                        try {
                            List<RpaTemplate> result = fileUploadResult.result;
                            if (fileUploadResult.isMarket && result != null && result.size() != 0) {
                                long processId = fileUploadResult.result.get(0).getId();
                                Intent marketIntent = new Intent(context, MarketShortcutDetailActivity.class);
                                marketIntent.putExtra("process_id", processId);
                                // Inside the service the intent goes through handleIntent; any
                                // other context starts the activity directly.
                                if (context instanceof AssistantService) {
                                    ((AssistantService) context).handleIntent(marketIntent);
                                } else {
                                    context.startActivity(marketIntent);
                                }
                            } else {
                                TalkbackplusApplication.getInstance().postToMain(() -> {
                                    showInvalidPassword();
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else if (flowStr.contains("流程快照")) {
                    // The share code lies between the two markers; 4 is the length of the first
                    // marker. If either marker is missing or out of order, no dialog is shown.
                    int startIndex = flowStr.indexOf("即可获取");
                    int endIndex = flowStr.indexOf("该分享将在24小时后失效");
                    if (startIndex < 0 || endIndex < startIndex + 4) {
                        return;
                    }
                    String content = flowStr.substring(startIndex + 4, endIndex);
                    // The primary listener only dismisses the dialog; the secondary listener
                    // imports the flow through openShareContent and then dismisses.
                    DialogOverlay dialogOverlay = new DialogOverlay(context);
                    dialogOverlay.setMessageText("发现流程快照")
                            .setSubtitleText("添加")
                            .setMode(1)
                            .setMessageAlignment(2)
                            .setContentAlignment(2)
                            .setContentText("发现" + content + "是否添加进“我的流程”？")
                            .setTitleText("取消").setPrimaryListener(this::dismissDialog)
                            .setSecondaryListener(v -> {
                                addFlowAndDismiss(flowStr, v);
                            })
                            .show();
                }
            }

            private void addFlowAndDismiss(String flowStr, View v) {
                openShareContent(flowStr);
                // The listener receives the dialog itself as its view, hence the cast.
                DialogOverlay dialogOverlay = (DialogOverlay) v;
                dialogOverlay.dismissWithAnimation();
            }

            private void dismissDialog(View v) {
                DialogOverlay dialogOverlay = (DialogOverlay) v;
                dialogOverlay.dismissWithAnimation();
            }

            private void showInvalidPassword() {
                ToastUtils.showText(context, "口令无效");
            }

            @Override
            public void onExit(FloatBallOverlay ball, View view) {
                entry.onLeave(null);
            }

            @Override
            public void onTimeout(FloatBallOverlay ball) {

            }
        });
        ball.setText("流程口令");

        View view = ball.createFloatView(overlayPositionY);
        ImageView imageView = view.findViewById(ResourceIds.float_ball_icon);
        ImageLoader2.getInstance().loadResourceIfValid(DrawableRes2.ic_flow_ball, imageView);

        monitorState.addOverlay(ball);
        ApiClient.getInstance().syncSkillCount(6, "");
    }

    // Takes the first leaf text as the dialog partner; the exception stops the traversal.
    public final void findTextForCalendar(AccessibilityNodeInfo nodeInfo, CalendarInfo calendarInfo) {
        // Depth-first: the first leaf with non-empty text ends the whole search by throwing;
        // leaves without text are passed over and the next sibling is tried.
        if (nodeInfo.getChildCount() == 0) {
            String showText = "找到了view的文本是:" + nodeInfo.getText();
            String pkgName = "当前应用的包名是:" + nodeInfo.getPackageName() + nodeInfo.getClassName();
            if (!TextUtils.isEmpty(nodeInfo.getText())) {
                calendarInfo.dialog_people = nodeInfo.getText().toString();
                throw new ScanAbortException();
            }
        } else {
            for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                findTextForCalendar(nodeInfo.getChild(i), calendarInfo);
            }
        }
    }

    /**
     * Builds one ball for a matched rule action; the click runs the action according to
     * matchAction.type and records the outcome on the CopyJumpSkill.
     */
    public final void showMatchOverlay(ContentEntry entry, int ruleId, final MatchAction matchAction, String content, int overlayPositionY) {
        String currentPackage = getCurrentPackage();

        ClipboardRule clipboardRule = clipboardHelper.getRuleById(ruleId);

        final CopyJumpSkill skill = new CopyJumpSkill(entry)
                .setClipboardRule(clipboardRule)
                .setMatchAction(matchAction);
        skill.setSource(content);

        entry.setContentItems(ListUtils.newArrayList(new AtomicService[]{skill}));

        // Tracking parameters are captured once here and reused by both the click and the timeout
        // events.
        final Map<String, Object> params = new ArrayMap<>();
        params.put("app", currentPackage);
        params.put("package_name", matchAction.package_name);
        params.put("rule_name", matchAction.name);
        params.put("rule_id", Integer.toString(skill.getClipboardRule().id));
        params.put("src", matchAction.data);
        FloatBallOverlay overlay = new FloatBallOverlay(context);
        overlay.setFloatBallListener(new FloatBallOverlay.FloatBallListener() {
            @Override
            public void onDismissAll() {
                monitorState.hideAll();
            }

            @Override
            public void onLeaveBy(FloatBallOverlay ball, String content) {
                entry.setLeaveBy(content);
            }

            @Override
            public void onEnter(FloatBallOverlay ball, View view) {
                entry.onEnter(null);
            }

            @Override
            public void onClick(FloatBallOverlay ball) {
                TrackerManager.trackUiEvent("ScanTracker", "1035",
                        "OUTSIDE", "show", "open", params);
                // The ball's context is used for launching, while the outer context is used to
                // locate the shortcut's working directory.
                Context context = ball.getContext();

                skill.trackPrimary();

                // Type 1 runs a stored shortcut described by the JSON in matchAction.shortcut; if
                // parsing gives null, the MenuShortcut keeps its default fields, and a null result
                // from createShortcut is reported as shortcut_data_error.
                if (matchAction.type == 1) {
                    MenuShortcut menuShortcut = new MenuShortcut();
                    JsonObject object = Json.parseObject(matchAction.shortcut);
                    if (object != null) {
                        menuShortcut.app_name = object.getString("app_name");
                        menuShortcut.shortcut_id = object.getInt("shortcut_id");
                        menuShortcut.package_name = object.getString("package_name");
                        menuShortcut.shortcut_data = object.getString("shortcut_data");
                        menuShortcut.shortcut_name = object.getString("shortcut_name");
                        menuShortcut.shortcut_ver = object.getString("shortcut_ver");
                        menuShortcut.shortcut_type = object.getInt("shortcut_type");
                    }
                    Shortcut shortcut = Shortcut.createShortcut(menuShortcut);
                    if (shortcut == null) {
                        skill.setResult("shortcut_data_error").trackResult();
                        return;
                    }

                    File ownerDir = ShortcutManager3.getOwnerDir(ClipboardMonitor.this.context,
                            1, menuShortcut.getServiceId());
                    if (ownerDir != null) {
                        shortcut.setWorkDirPath(ownerDir.getAbsolutePath());
                    }

                    // With the assistant running, a result is recorded only through onError of the
                    // playback listener; without it, the shortcut runs directly if it supports
                    // that, else no_accessibility is recorded.
                    if (AssistantService.isRunning()) {
                        AssistantService.getInstance().getShortcutManager().perform(
                                shortcut, skill.getExtras(), new PlaybackController.PlaybackListener() {

                                    @Override
                                    public void onError(int code, String description, List<ShortcutLog.AutomationInfo> automationInfo) {
                                        skill.setResult(PlaybackController.describeResult(code))
                                                .setDescribe(description).trackResult();
                                    }
                                });
                    } else {
                        if (shortcut.canPerformWithoutAccessibility()) {
                            boolean succeed = shortcut.performWithoutAccessibility(context);
                            skill.setResult(succeed ? "success" : "fail").trackResult();
                        } else {
                            skill.setResult("no_accessibility").trackResult();
                        }
                    }
                } else if (matchAction.type == 4) {
                    try {
                        ActionChecker.execute(context, matchAction.data, null);
                        skill.setResult("success").trackResult();
                    } catch (Exception e) {
                        skill.setResult("fail").setDescribe(e.getMessage()).trackResult();
                    }
                } else if (matchAction.type == 8) {
                    try {
                        // If starting the activity or executing the action throws, a fail result
                        // with the message is recorded and a toast is shown.
                        ComponentName component = new ComponentName(context.getPackageName(), "pcg.talkbackplus.view.TransparentAct");
                        Intent i = new Intent();
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setComponent(component);
                        context.startActivity(i);
                        ActionChecker.execute(context, matchAction.data, matchAction.package_name);
                        skill.setResult("success").trackResult();
                    } catch (Exception e) {
                        skill.setResult("fail").setDescribe(e.getMessage()).trackResult();
                        ToastUtils.showText(AssistantService.getInstance(), "emmm…… 跳转中断了");
                        e.printStackTrace();
                    }
                } else {
                    skill.setResult("unknown_type").trackResult();
                }
            }

            @Override
            public void onExit(FloatBallOverlay ball, View view) {
                entry.onLeave(null);
            }

            @Override
            public void onTimeout(FloatBallOverlay ball) {
                TrackerManager.trackUiEvent("ScanTracker", "1035",
                        "OUTSIDE", "show", "timeout", params);
            }
        });
        overlay.setText("打开");

        View view = overlay.createFloatView(overlayPositionY);
        ImageView imageView = view.findViewById(ResourceIds.float_ball_icon);
        // Types 1 and 8 show the target app's icon and type 4 the flow icon; other types keep the
        // layout's default image.
        if (matchAction.type == 8 || matchAction.type == 1) {
            ImageLoader.loadAppIcon(imageView.getContext(),
                    matchAction.package_name, imageView);
        } else if (matchAction.type == 4) {
            imageView.setImageResource(DrawableRes2.ic_flow_ball);
        }

        monitorState.addOverlay(overlay);
        ApiClient.getInstance().syncSkillCount(3, "");
    }

    /**
     * Called from processClipboardAt; windowTop and windowBottom are the long-clicked node's
     * bounds, or -1 each when none was recorded.
     */
    public void processClipboard(int windowTop, int windowBottom, String packageName) {
        if (!AssistantService.isServiceEnabled(context) && !(context instanceof Activity)) {
            return;
        }

        // With -1 and -1 the midpoint is (-2)/2 = -1, which calcOverlayY turns into two thirds of
        // the screen height.
        int overlayPositionY = (windowTop + windowBottom) / 2;

        ClipData clipData = clipboardHelper.readPrimaryClip();

        // Skips a missing clip, one whose description timestamp is more than 10 s old, or the same
        // clip as last processed, so one copy shows balls at most once.
        if (clipData == null || clipData.getDescription() == null
                || System.currentTimeMillis() - clipData.getDescription().getTimestamp() > 10 * 1000
                || clipData.getDescription().getTimestamp() == getLastMonitorTime()) {
            return;
        }

        // Stored before matching, so a repeated notification for the same copy is ignored whatever
        // the matching gives.
        setLastMonitorTime(clipData.getDescription().getTimestamp());

        final String content = ClipMatcher.extractText(clipData);
        ContentEntry entry = new ContentEntry(context.getApplicationContext(), null);
        entry.setType("copy");
        entry.setSource(content);

        List<MatchAction> matchActions = clipboardHelper.matchActions(clipData);

        // Balls from an earlier copy are hidden before new ones are shown.
        dismissOverlay();

        // With no matched actions only the calendar query and the flow share ball are tried, both
        // at overlayPositionY as computed above.
        if (matchActions == null) {
            queryCalendarInfo(entry, content, overlayPositionY, packageName);
            showFlowOverlayIfNeeded(entry, content, overlayPositionY, packageName);
            return;
        }

        List<Map<String, Object>> ruleAndActions = clipboardHelper.findAllMatches(matchActions, null, true);

        // Balls are stacked downward from the clamped position, 40 dp per ball already shown.
        int offsetY = calcOverlayY(overlayPositionY);
        List<Integer> actionIds = new ArrayList<>();
        List<String> patterns = new ArrayList<>();
        int cnt = 0;
        if (ruleAndActions != null) {
            cnt = 0;
            // Example: three distinct actions all shown get offsets 0, 40 dp and 80 dp, and cnt
            // ends at 3.
            for (int i = 0; i < ruleAndActions.size(); i++) {
                Map<String, Object> map = ruleAndActions.get(i);
                int ruleId = (int) map.get("rid");
                MatchAction matchAction = (MatchAction) map.get("ma");
                patterns.add(matchAction.match_pattern);
                // The generic link rule is skipped once a site-specific rule has matched.
                boolean hasOther = false;
                // patterns already holds this entry's own pattern and those of every earlier
                // entry, so only rules listed before the generic one can suppress it.
                if ("https?://[^,|\\s]*".equals(matchAction.match_pattern)) {
                    for (String pattern : patterns) {
                        if (pattern.contains("v.douyin.com") || pattern.contains("meeting.tencent.com")
                                || pattern.contains("m.jd.com") || pattern.contains("mobile.yangkeduo.com")
                                || pattern.contains("m.tb.cn") || pattern.contains("pan.baidu.com")) {
                            hasOther = true;
                            break;
                        }
                    }
                }

                // An action id already seen for this copy is not shown again, even when reached
                // through a different rule.
                boolean actionIdExists = false;
                for (Integer value : actionIds) {
                    if (value == matchAction.id) {
                        actionIdExists = true;
                        break;
                    }
                }

                if (!actionIdExists && !hasOther) {
                    int offset = cnt * DeviceUtils.dpToPx(context, 40);
                    showMatchOverlay(entry, ruleId, matchAction, content, offsetY + offset);
                    cnt++;
                }

                // The id is recorded whether or not a ball was shown.
                actionIds.add(matchAction.id);
            }
        }

        // The calendar ball goes below the last match ball; with three shown it lands at offsetY
        // plus 120 dp.
        if (ruleAndActions != null) {
            offsetY = offsetY + cnt * DeviceUtils.dpToPx(context, 40);;
        }

        // In this path no flow share ball is offered.
        queryCalendarInfo(entry, content, offsetY, packageName);

    }

    /**
     * Shows the flow ball only for non-empty text containing one of the two flow markers;
     * packageName is not used here.
     */
    public final void showFlowOverlayIfNeeded(ContentEntry entry, String content, int offsetY, String packageName) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (content.contains("市场流程") || content.contains("流程快照")) {
            showFlowOverlay(content, entry, offsetY);
        }
    }

    /**
     * Runs only when the add-calendar-on-copy preference is on (off by default); the server reply
     * arrives asynchronously and is handed to postCalendarInfo.
     */
    public final void queryCalendarInfo(ContentEntry entry, String content, int offsetY, String packageName) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        boolean addCalendarOnCopy = LocalConfigManager.getBoolean("preference_tip_add_calendar_on_copy", false);
        if (!addCalendarOnCopy) {
            return;
        }

        // Strips bracketed emoji codes from text copied in WeChat.
        if ("com.tencent.mm".equals(packageName)) {
            // Each entry of the raw JSON array loses its first and last characters, and the rest
            // is used as a regex between literal brackets; a read or parse error leaves content
            // unchanged.
            try (InputStream inputStream = context.getResources().openRawResource(R.raw.wechat_emoji); InputStreamReader reader = new InputStreamReader(inputStream)) {
                JsonArray arrays = new Gson().fromJson(reader, JsonArray.class);
                for (JsonElement array : arrays) {
                    String expression = array.getAsString();
                    String regex = expression.substring(1, expression.length() - 1);
                    content = content.replaceAll("\\[" + regex + "\\]", "");
                }
            } catch (Exception e) {

            }
        }

        // Text selected in the calendar session, if any, is prepended so the server sees both
        // pieces.
        if (scanSession != null && !TextUtils.isEmpty(scanSession.getSelectedText())) {
            content = scanSession.getSelectedText() + content;
        }

        // The UUID ties this request to the later upload, whether or not a schedule is found.
        String uuid = UUID.randomUUID().toString();
        // content is reassigned above, so the lambda needs an effectively final copy.
        final String finalContent = content;
        ApiClient.getInstance().extractSchedule(content, uuid).thenAccept(calendarInfo -> {
            postCalendarInfo(uuid, finalContent, entry, offsetY, calendarInfo);
        });
    }

    /**
     * The completion callback can run off the main thread, so the overlay work is posted to
     * mainHandler.
     */
    private void postCalendarInfo(String uuid, String content, ContentEntry entry, int offsetY, CalendarInfo calendarInfo) {
        mainHandler.post(() -> handleCalendarInfo(calendarInfo, uuid, content, entry, offsetY));
    }

    private void handleCalendarInfo(CalendarInfo calendarInfo, String uuid, String content, ContentEntry entry, int offsetY) {
        // A null or invalid result is still reported to the server with the text, UUID and current
        // time, and no ball is shown.
        if (calendarInfo == null || !calendarInfo.isValid()) {
            ApiClient.getInstance().uploadScheduleSimple(content, uuid, System.currentTimeMillis());
            return;
        }

        calendarInfo.setUuid(uuid);
        calendarInfo.setRawText(content);
        showCalendarOverlay(calendarInfo, entry, offsetY);
    }

    /**
     * Maps -1 to two thirds of the screen height and clamps other values to 25%–70% of it. Example
     * with 2400 px: -1 gives 1600, 300 gives 600, 2000 gives 1680, 1000 stays 1000.
     */
    public final int calcOverlayY(int overlayY) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int yPixels = displayMetrics.heightPixels;
        if (overlayY == -1) {
            overlayY = yPixels * 2 / 3;
        } else {
            if (overlayY < yPixels * 0.25) {
                overlayY = (int) (yPixels * 0.25);
            } else if (overlayY > yPixels * 0.70) {
                overlayY = (int) (yPixels * 0.70);
            }
        }
        return overlayY;
    }

    /**
     * Description timestamp of the last processed clip, kept in local config; when unset the
     * current time is returned.
     */
    public static long getLastMonitorTime() {
        return LocalConfigManager.getLong("last_monitor_clipboard_time", System.currentTimeMillis());
    }

    public static void setLastMonitorTime(long time) {
        LocalConfigManager.putLong("last_monitor_clipboard_time", time);
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    /**
     * Unchecked, so it can leave the recursive search in findTextForCalendar without throws
     * declarations; it is caught in the calendar ball's onClick.
     */
    public static class ScanAbortException extends RuntimeException {}

    /**
     * 打开分享内容
     */
    public final void openShareContent(String content) {
        // Without a uid the login page is opened and nothing is fetched.
        if (!ensureLoggedIn()) {
            return;
        }

        // A successful reply goes to handleShareResult; a failed request shows an invalid code
        // toast on the main thread.
        ApiClient.getInstance().fetchShareCode(content)
                .thenAccept(this::handleShareResult)
                .exceptionally(this::handleShareError);
    }

    private Void handleShareError(Throwable throwable) {
        TalkbackplusApplication.getInstance().postToMain(this::showShareErrorToast);
        return null;
    }

    private void showShareErrorToast() {
        ToastUtils.showText(context, "口令无效");
    }

    /**
     * Imports the downloaded flow file if it exists, then shows the outcome when the main queue is
     * next idle; without a file the invalid code toast is shown.
     */
    private void handleShareResult(FileUploadResult fileUploadResult) {
        File file = fileUploadResult.file;
        if (file != null && file.exists()) {
            boolean taskFlag = ShortcutUtils.getInstance().importProcessFile(context,
                    file, null, true);
            Looper.getMainLooper().getQueue().addIdleHandler(() -> showDownloadResult(taskFlag));
        } else {
            TalkbackplusApplication.getInstance().postToMain(this::showInvalidPasswordToast);
        }
    }

    private void showInvalidPasswordToast() {
        ToastUtils.showText(context, "口令无效");
    }

    /**
     * Returning false removes this idle handler after one run, so the result is shown once; on
     * success it also opens the imported shortcuts tab.
     */
    private boolean showDownloadResult(boolean taskFlag) {
        if (taskFlag) {
            ToastUtils.showText(context, "下载成功");
            final Intent intent = new Intent(context, TabHostActivity.class);
            intent.putExtra("destination", ResourceIds.nav_imported_shortcuts);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AssistantService.getInstance().handleIntent(intent);
        } else {
            ToastUtils.showText(context, "下载失败");
        }
        return false;
    }

    /**
     * Returns true only when an account uid is present.
     */
    public boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Router.getInstance().build("/user/login")
                    .withString("from_page", "custom_shortcut")
                    .navigation();
            return false;
        }
        return true;
    }

    public void dismissOverlay() {
        monitorState.hideAll();
    }

    /**
     * Returns false for every event. Long clicks in monitored packages record the node's bounds,
     * and a matching copy notification schedules a clipboard check. While any ball is showing,
     * clicks, scrolls, selections and some window changes hide all balls.
     */
    public boolean onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
            // Nothing is tracked until the policy is agreed.
            if (!LocalConfigManager.isPolicyAgreed()) {
                return false;
            }
            String src = event.getPackageName() != null ? event.getPackageName().toString() : "";
            setCurrentPackage(src);
            if (copiedPackages.containsKey(src)) {
                AccessibilityNodeInfo nodeInfo = null;
                try {
                    nodeInfo = event.getSource();
                } catch (Exception e) {

                }
                // A missing source clears the stored node, so a later check falls back to the
                // default position.
                if (nodeInfo != null) {
                    Rect rect = new Rect();
                    nodeInfo.getBoundsInScreen(rect);
                    lastNodeSource = new Pair<>(src, rect);
                    lastNodeText = nodeInfo.getText() != null ? nodeInfo.getText().toString() : null;
                } else {
                    lastNodeSource = null;
                    lastNodeText = null;
                }
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            if (!LocalConfigManager.isPolicyAgreed()) {
                return false;
            }

            String src = event.getPackageName() != null ? event.getPackageName().toString() : "";
            setCurrentPackage(src);
            if (copiedPackages.containsKey(src)) {
                String value = copiedPackages.getOrDefault(src, "");
                List<CharSequence> sequenceList = event.getText();
                // The first text of the notification must contain the package's marker or the
                // other literal before the clipboard is checked.
                if (value != null && sequenceList != null && sequenceList.size() > 0
                        && sequenceList.get(0) != null && (sequenceList.get(0).toString().contains(value)
                        || sequenceList.get(0).toString().contains("剪切"))) {
                    try {
                        // Recorded bounds are used only if they came from the same package as the
                        // notification.
                        if (lastNodeSource != null && lastNodeSource.first.equals(src)) {
                            scheduleClipboardCheck(lastNodeSource.second, src);
                        } else {
                            scheduleClipboardCheck(null, src);
                        }
                    } catch (Exception e) {

                    }
                }
            }

        } else if (monitorState.isAnyShowing() && (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    && !"com.ss.android.lark".contains(event.getPackageName())
                    && !"com.tencent.mm".contains(event.getPackageName())
                    && !"com.velsatro.scanner".contains(event.getPackageName())
                    && !"com.tencent.wework".contains(event.getPackageName())
                || event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
                || event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED)) {
                // Window state changes from the listed packages are exempt from this hiding;
                // clicks, scrolls and selections from any package are not.
                monitorState.hideAll();
        }
        return false;
    }

    /**
     * Queues processClipboardAt on the assistant's task manager with no delay; nothing happens
     * when the service is disabled.
     */
    public final void scheduleClipboardCheck(Rect vBounds, String src) {
        if (!AssistantService.isServiceEnabled(context)) {
            return;
        }
        AssistantService.getInstance().getTaskManager().schedule(() -> processClipboardAt(vBounds, src), 0L);
    }

    /**
     * Null bounds mean no recorded position and become -1 for both edges; any exception from
     * processing is dropped.
     */
    private void processClipboardAt(Rect vBounds, String src) {
        try {
            if (vBounds == null) {
                processClipboard(-1, -1, src);
            } else {
                processClipboard(vBounds.top, vBounds.bottom, src);
            }
        } catch (Exception e) {

        }
    }
}
