/*
 * Builds and shows a horizontal row of suggested actions in a quick panel overlay, drawn from two
 * sources: a freshly copied clipboard text matched against clipboard rules, and distribute records
 * looked up for the package and optional component that woke the panel. loadItems fills the shared
 * items list, and refreshRecommend binds that list to the RecyclerView through RecommendAdapter
 * and hands the AtomicService items to the panel entry; the needRefresh flag gates each rebind.
 * The clipboard text is also sent off for schedule extraction, and a valid result comes back on
 * the main thread as an extra calendar item, which is uploaded on destroy if it was never clicked.
 * A click dispatches on the item's data type to a skill, a URI, a recorded shortcut or calendar
 * insertion, then finishes the overlay.
 */
package scanner.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.db.model.MatchAction;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.model.CalendarInfo;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.widget.ToastUtils;

import accessibility.IAutomationCallback;

import app.clipboard.ClipMatcher;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import app.util.ActionChecker;
import app.util.ImageLoader;
import app.util.ImageLoader2;

import app.api.ApiClient;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.skill.AppSkill;
import pcg.talkbackplus.skill.CopyJumpSkill;
import pcg.talkbackplus.skill.EntryService;

import app.skill.AtomicService;
import app.skill.CalendarAddService;
import app.skill.DisplayInfo;
import app.skill.SkillCallback;

import app.entry.Entry;
import app.entry.FloatEntry;

import app.automation.PlaybackController;

import util.ListUtils;

import app.service.DistributeService;
import app.service.ShortcutManager3;
import app.service.ShortcutTipPreference;

/**
 * Registers as a lifecycle observer of the overlay so that a pending calendar result can be
 * reported when the overlay is destroyed.
 */
public class QuickPanelRecommend implements LifecycleEventObserver {
    public final String tag = "QuickPanelRecommend";
    public ClipMatcher clipMatcher;
    /**
     * loadItems creates this list, and the adapter receives it when the adapter is first built;
     * addCalendarItem later appends to it, so it must exist before any extraction result arrives.
     */
    public List<QuickAdapter.ListItemModel> items;
    public FloatEntry floatEntry;
    public RecyclerView recyclerView;
    public View layout;
    public RecommendAdapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Set to true the first time refreshRecommend finds items; hidePanel does not clear it.
     */
    public boolean shown;
    public Context context;
    public ShortcutTipPreference localStore;
    /**
     * Holds the last valid extraction result; calendarSave turns true once its item is clicked,
     * which suppresses the upload in onStateChanged.
     */
    public CalendarInfo calendarInfo;
    public boolean calendarSave;
    /**
     * Bound to the main looper, so callbacks from the extraction request and skill speech results
     * touch the item list and toasts on the UI thread.
     */
    public Handler handler;
    public QuickPanelOverlay quickPanelOverlay;
    public DistributeService distributeRepo;
    /**
     * Stays false until markReady; before that, addCalendarItem refreshes the list but does not
     * ask the overlay to update its recommend view.
     */
    public boolean ready;
    public boolean needRefresh;


    /**
     * Looks up the layout and list views at once, so the overlay's content must already be
     * inflated when this runs.
     */
    public QuickPanelRecommend(QuickPanelOverlay quickPanelOverlay) {
        context = quickPanelOverlay.getContext();
        this.quickPanelOverlay = quickPanelOverlay;
        quickPanelOverlay.getLifecycle().addObserver(this);
        layout = quickPanelOverlay.findViewById(ResourceIds.recommendLayout);
        recyclerView = (RecyclerView) quickPanelOverlay.findViewById(ResourceIds.recommendList);
        clipMatcher = new ClipMatcher(context);
        localStore = new ShortcutTipPreference(context);
        distributeRepo = new DistributeService(context);
        handler = new Handler(Looper.getMainLooper());
    }
    /**
     * Runs on the main thread through the handler post in handleCalendarResult. It appends the
     * calendar item after any clipboard and distribute items and forces a refresh even if nothing
     * else changed.
     */
    private void addCalendarItem(CalendarInfo calendarInfo) {
        this.calendarInfo = calendarInfo;
        CalendarAddService calendarAddService = new CalendarAddService(quickPanelOverlay.getContext());
        calendarAddService.setCalendarInfo(calendarInfo);
        items.add(new QuickAdapter.ListItemModel("add_calendar", quickPanelOverlay.getContext().getString(StringRes.addCalendar)).setIcon(IdRes2.calendarIcon).setData(calendarAddService));
        needRefresh = true;
        refreshRecommend();
        if (ready) {
            quickPanelOverlay.updateRecommendView();
        }
    }

    /**
     * A null or invalid result produces no item; the raw text is uploaded with the request uuid
     * and the current time instead. A valid result is tagged with the same uuid and text, and then
     * posted, so the list change happens on the main thread wherever the request completes.
     */
    private void handleCalendarResult(String uuid, String rawText, CalendarInfo calendarInfo) {
        if (calendarInfo == null || !calendarInfo.isValid()) {
            ApiClient.getInstance().uploadScheduleSimple(rawText, uuid, System.currentTimeMillis());
            return;
        }
        calendarInfo.setUuid(uuid);
        calendarInfo.setRawText(rawText);
        handler.post(() -> addCalendarItem(calendarInfo));
    }

    /**
     * getApplicationInfo throws when the package is absent; any exception, whatever its cause,
     * counts as not installed.
     */
    public static boolean isPackageInstalled(PackageManager pm, DistributeShortcut distribute) {
        try {
            pm.getApplicationInfo(distribute.package_name, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when at least one shortcut's package is installed; a null distribute or a null or empty
     * shortcut list gives false.
     */
    public static boolean hasInstalledShortcut(PackageManager pm, Distribute d) {
        boolean exist = false;
        if (d != null && d.shortcut_list != null && d.shortcut_list.size() != 0) {
            exist = d.shortcut_list.stream().anyMatch(
                    s -> isPackageInstalled(pm, s)
            );
        }
        return exist;
    }

    /**
     * Orders by priority, highest first: for o1 with priority 3 and o2 with priority 7 it returns
     * 4, so o1 sorts after o2.
     */
    public static int comparePriority(Distribute o1, Distribute o2) {
        return o2.priority - o1.priority;
    }


    /**
     * The item id is the numeric distribute id as text, and the label falls back to name when txt
     * is empty. The AppSkill is created with no entry and carries the distribute; the icon is
     * filled in lazily by convert.
     */
    public static QuickAdapter.ListItemModel buildDistributeItem(Distribute d) {
        String txt = TextUtils.isEmpty(d.txt) ? d.name : d.txt;
        QuickAdapter.ListItemModel itemModel = new QuickAdapter.ListItemModel(d.id + "", txt);
        AppSkill skill = new AppSkill((Entry) null);
        skill.setSkillId(d.id);
        skill.setDisplayText(txt);
        skill.setDistribute(d);
        itemModel.setData(skill);
        return itemModel;
    }

    /**
     * Returns null for any other data type; refreshRecommend filters those nulls out.
     */
    public static AtomicService asSkill(QuickAdapter.ListItemModel m) {
        if (m.getData() instanceof AtomicService) {
            return (AtomicService) m.getData();
        }
        return null;
    }

    /**
     * Returns null when the panel entry has no package, when both queries give nothing, or when
     * any step throws. An awakeBy value without a slash is qualified with the package, so package
     * "pkg" and awakeBy "Act" become "pkg/Act".
     */
    public final List<QuickAdapter.ListItemModel> loadRecommendItems() {
        try {
            String packageName = null;
            String awakeBy = null;
            if (quickPanelOverlay.getAssistantPanelEntry() != null) {
                packageName = quickPanelOverlay.getAssistantPanelEntry().getPackageName();
                awakeBy = quickPanelOverlay.getAssistantPanelEntry().getAwakeBy();
            }
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            List<Distribute> resList1 = distributeRepo.searchDistributes(packageName);
            List<Distribute> distributes = resList1;
            if (!TextUtils.isEmpty(awakeBy)) {
                if (!awakeBy.contains("/")) {
                    awakeBy = packageName + "/" + awakeBy;
                }
                List<Distribute> resList2 = distributeRepo.queryDistributes(awakeBy);
                // When the package query returned a list, the component results are appended to it
                // in place; otherwise the component list is used alone and may itself be null.
                if (resList1 != null) {
                    if (resList2 != null) {
                        resList1.addAll(resList2);
                    }
                } else {
                    distributes = resList2;
                }
            }
            if (distributes == null) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            // Keeps only distributes with at least one installed shortcut, sorts them by
            // descending priority and turns each into an item. A record returned by both queries
            // appears twice.
            List<QuickAdapter.ListItemModel> list = distributes.stream().filter(
                            d -> hasInstalledShortcut(pm, d)
                    ).sorted(QuickPanelRecommend::comparePriority)
                    .map(QuickPanelRecommend::buildDistributeItem).collect(Collectors.toList());
            return list;
        } catch (Exception e) {
        }
        return null;
    }

    public final void showPanel() {
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless a refresh is pending. A non-empty list shows the layout and, on first
     * use, builds the adapter with a horizontal layout manager; later calls only notify the
     * existing adapter. floatEntry is created only on that first build and only when a panel entry
     * exists. An empty list hides the layout.
     */
    public void refreshRecommend() {
        if (!needRefresh) {
            return;
        }
        boolean show = items.size() > 0;
        if (show) {
            shown = true;
            showPanel();
            if (adapter == null) {
                adapter = new RecommendAdapter(items);
                layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                if (quickPanelOverlay.getAssistantPanelEntry() != null) {
                    floatEntry = new FloatEntry(quickPanelOverlay.getContext(), quickPanelOverlay.getAssistantPanelEntry());
                }
            } else {
                adapter.notifyDataSetChanged();
            }
            // Only items whose data is an AtomicService are passed on, so clipboard and calendar
            // items reach the entry only if their data types are AtomicService.
            if (quickPanelOverlay.getAssistantPanelEntry() != null) {
                quickPanelOverlay.getAssistantPanelEntry().setRecommendSkills(
                        items.stream().map(QuickPanelRecommend::asSkill)
                                .filter(Objects::nonNull).collect(Collectors.toList())
                );
            }
        } else {
            hidePanel();
        }
        needRefresh = false;
    }

    public final void hidePanel() {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Clipboard matches are added first, so they lead the row ahead of the distribute items.
     * Schedule extraction starts at the same point but finishes later, and may append a calendar
     * item through addCalendarItem. A stale or missing clip skips both clipboard steps.
     */
    public void loadItems() {
        Intent intent = quickPanelOverlay.getIntent();
        ClipData clipData = null;
        if (intent != null) {
            clipData = intent.getParcelableExtra("clip_data");
        }
        items = ListUtils.newArrayList();
        if (isClipFresh(clipData)) {
            List<QuickAdapter.ListItemModel> list = matchClipboard(clipData);
            requestCalendarFromClip(clipData);
            if (list != null && list.size() > 0) {
                items.addAll(list);
            }
        }
        List<QuickAdapter.ListItemModel> list = loadRecommendItems();
        if (list != null && list.size() > 0) {
            items.addAll(list);
        }
        needRefresh = true;
        refreshRecommend();
    }

    /**
     * Needs a description and non-empty text before the age check; for example, a clip copied 8000
     * ms ago passes, while one copied 12000 ms ago does not.
     */
    public final boolean isClipFresh(ClipData clipData) {
        if (clipData == null || clipData.getDescription() == null) {
            return false;
        }
        String content = ClipMatcher.extractText(clipData);
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        // only clips copied within the last 10 seconds count
        return System.currentTimeMillis() - clipData.getDescription().getTimestamp() <= 10000;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Fires only on destroy, and only when a valid extraction result exists whose calendar
        // item was never clicked; the upload passes the fixed arguments 2 and 0 with the raw text.
        if (event.equals(Lifecycle.Event.ON_DESTROY) && calendarInfo != null && !calendarSave) {
            ApiClient.getInstance().uploadSchedule(2, 0, calendarInfo.getRawText(), calendarInfo, null);
        }
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Even when no refresh is pending, refreshRecommend returns early but the overlay is still
     * told to update its recommend view.
     */
    public void markReady() {
        ready = true;
        refreshRecommend();
        quickPanelOverlay.updateRecommendView();
    }

    /**
     * Tags floatEntry with the entry's package before dispatch. The type checks run in order, so
     * data that is a DisplayInfo never reaches the later branches. Any exception is swallowed, and
     * the overlay finishes with "jump" whatever the outcome.
     */
    public void onItemClick(QuickAdapter.ListItemModel item, int position) {
        try {
            if (quickPanelOverlay.getAssistantPanelEntry() != null) {
                floatEntry.setSourceTag(quickPanelOverlay.getAssistantPanelEntry().getPackageName());
                floatEntry.setExtra(null);
            }
            if (item.getData() instanceof EntryService) {
                ((EntryService) item.getData()).setEntry(floatEntry);
            } else if (item.getData() instanceof AtomicService) {
            }

            // Skill messages arrive through the callback and are posted to the main thread for a
            // toast; an empty message is replaced by a fixed default text.
            if (item.getData() instanceof DisplayInfo) {
                ((DisplayInfo) item.getData()).setPosition(position);
                ((DisplayInfo) item.getData()).perform(context, new SkillCallback() {
                    private void showMessage(String msg) {
                        ToastUtils.showText(context, TextUtils.isEmpty(msg) ? "该技能已失效" : msg);
                    }

                    @Override
                    public void onSpeechResult(String msg) {
                        handler.post(() -> showMessage(msg));
                    }
                });
            } else if (item.getData() instanceof CopyJumpSkill) {
                CopyJumpSkill skill = (CopyJumpSkill) item.getData();
                MatchAction matchAction = skill.getMatchAction();
                skill.withPosition(position);
                // The default type stores a MenuShortcut as JSON, which is rebuilt into a Shortcut
                // and given the owner's work directory when one exists. The URI type opens without
                // a target package, and the params schema type opens with the action's package.
                if (matchAction.type == MatchAction.TYPE_DEFAULT) {
                    MenuShortcut menuShortcut = new Gson().fromJson(matchAction.shortcut, MenuShortcut.class);
                    Shortcut s = Shortcut.createShortcut(menuShortcut);
                    File ownerDir = ShortcutManager3.getOwnerDir(context, skill.getType(), skill.getServiceId());
                    if (ownerDir != null) {
                        s.setWorkDirPath(ownerDir.getAbsolutePath());
                    }
                    performShortcut(s, skill);
                } else if (matchAction.type == MatchAction.TYPE_URI) {
                    performUri(matchAction.data, null, skill);
                } else if (matchAction.type == MatchAction.TYPE_PARAMS_SCHEMA) {
                    performUri(matchAction.data, matchAction.package_name, skill);
                }
            } else if (item.getData() instanceof CalendarAddService) {
                // Marking calendarSave here stops onStateChanged from uploading the same result
                // again on destroy.
                CalendarAddService calendarAddService = (CalendarAddService) item.getData();
                calendarAddService.setPosition(position);
                calendarAddService.setEntry(floatEntry);
                calendarAddService.onStart();
                calendarSave = true;
            }
        } catch (Exception e) {
        }
        quickPanelOverlay.finish("jump");
    }

    /**
     * Tracks a primary event before opening, then records "success" after opening or "fail" with
     * the exception message; a null model skips all tracking.
     */
    public void performUri(String uri, String packageName, AtomicService model) {
        try {
            if (model != null) {
                model.trackPrimary();
            }
            ActionChecker.openUri(context, uri, packageName);
            if (model != null) {
                model.setResult("success").trackResult();
            }
        } catch (Exception ex) {
            if (model != null) {
                model.setResult("fail").setDescribe(ex.getMessage()).trackResult();
            }
        }
    }

    /**
     * Tries three routes in order: the main component API when it reports running, which takes the
     * shortcut as JSON; the accessibility service's own shortcut manager when it is enabled; and a
     * direct run without accessibility. In the first two, the result is reported later through the
     * callback. A null shortcut is reported as "fail" before any route is tried.
     */
    public void performShortcut(Shortcut shortcut, AtomicService model) {
        if (model != null) {
            model.trackPrimary();
        }
        if (shortcut == null) {
            if (model != null) {
                model.setResult("fail").setDescribe("shortcut is null").trackResult();
            }
            return;
        }
        Gson gson = new Gson();
        if (TalkbackplusApplication.getMainComponentApi() != null && TalkbackplusApplication.getMainComponentApi().getState() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getMainComponentApi().runShortcut(gson.toJson(shortcut), null, new IAutomationCallback.Stub() {
                @Override
                public void onEvent(int status, String msg) throws RemoteException {
                    if (model != null) {
                        model.setResult(PlaybackController.describeResult(status)).setDescribe(msg).trackResult();
                    }
                }
            });
        } else if (AssistantService.isServiceEnabled(context)) {
            AssistantService.getInstance().getShortcutManager().playShortcut(shortcut, null, new PlaybackController.PlaybackListener() {
                @Override
                public void onError(int status, String msg, List<ShortcutLog.AutomationInfo> automationLogs) {
                    if (model != null) {
                        model.setResult(PlaybackController.describeResult(status)).setDescribe(msg).trackResult();
                    }
                }
            });
        } else {
            // 尝试不依赖辅助功能
            if (shortcut.canPerformWithoutAccessibility()) {
                // A direct run is reported as describeResult(0) on success and describeResult(1)
                // on failure; a shortcut that cannot run this way is reported as
                // "no_accessibility".
                boolean success = shortcut.performWithoutAccessibility(context);
                if (model != null) {
                    if (success) {
                        model.setResult(PlaybackController.describeResult(0)).trackResult();
                    } else {
                        model.setResult(PlaybackController.describeResult(1)).trackResult();
                    }
                }
            } else {
                if (model != null) {
                    model.setResult("no_accessibility").trackResult();
                }
            }
        }
    }

    /**
     * The random uuid links this extraction request to the later upload in handleCalendarResult. A
     * null text returns without a request, and a failure while starting the request is swallowed.
     */
    public final void requestCalendarFromClip(ClipData clipData) {
        try {
            String content = ClipMatcher.extractText(clipData);
            if (content == null) {
                return;
            }
            String uuid = UUID.randomUUID().toString();
            ApiClient.getInstance().extractSchedule(content, uuid).thenAccept(calendarInfo -> {
                handleCalendarResult(uuid, content, calendarInfo);
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns at most one item, for the first matching rule, or null when nothing matches or a
     * step throws. setClipText must run before findFirstMatch. The item's id is the rule id and
     * its label the rule's info; its value holds the action's package, which convert uses to pick
     * an icon.
     */
    public final List<QuickAdapter.ListItemModel> matchClipboard(ClipData clipData) {
        try {
            String content = ClipMatcher.extractText(clipData);
            List<MatchAction> matchActions = clipMatcher.findActions(content);
            if (matchActions == null) {
                return null;
            }
            clipMatcher.setClipText(content);
            Map<String, Object> ret = clipMatcher.findFirstMatch(matchActions, null, false);
            if (ret == null) {
                return null;
            }
            int ruleId = (int) ret.get("rid");
            MatchAction matchAction = (MatchAction) ret.get("ma");
            String patternStr = (String) ret.get("patternStr");
            ClipboardRule clipboardRule = clipMatcher.getRuleById(ruleId);
            if (matchAction != null) {
                QuickAdapter.ListItemModel i = new QuickAdapter.ListItemModel(ruleId + "", clipboardRule.info);
                i.setValue(matchAction.package_name);
                CopyJumpSkill skill = new CopyJumpSkill((Entry) null).setClipboardRule(clipboardRule).setMatchAction(matchAction);
                skill.setSource(content);
                i.setData(skill);
                return ListUtils.listOf(i);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * As an inner class it uses the outer context and distributeRepo, and routes every click to
     * the outer onItemClick.
     */
    public class RecommendAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

        public RecommendAdapter(List<ListItemModel> items) {
            super(items);
        }

        @Override
        public int getLayoutId(int viewType) {
            return ResourceIds.recommendItem;
        }

        private void onItemClicked(QuickAdapter.ListItemModel model, int position, View view) {
            onItemClick(model, position);
        }

        /**
         * Chooses the icon by data type. For a CopyJumpSkill, an empty value gives the default
         * icon; types 1 and 8 load the action package's app icon; type 4 gives the default; any
         * other type leaves the view untouched. An AppSkill's icon is fetched from distributeRepo
         * once and cached on the model. Other items use a positive resource id, otherwise a
         * non-null icon string.
         */
        @Override
        public void convert(VH holder, QuickAdapter.ListItemModel model, int position) {
            try {
                TextView textView = (TextView) holder.findView(ResourceIds.itemText);
                ImageView imageView = (ImageView) holder.findView(ResourceIds.itemIcon);
                textView.setText(model.getText());
                if (model.getData() instanceof CopyJumpSkill) {
                    MatchAction action = ((CopyJumpSkill) model.getData()).getMatchAction();
                    if (TextUtils.isEmpty(model.getValue())) {
                        Glide.with(imageView).load(IdRes2.defaultAppIcon).into(imageView);
                    } else if (action.type == 1
                            || action.type == 8) {
                        ImageLoader.loadAppIcon(context, action.package_name, imageView);
                    } else if (action.type == 4) {
                        Glide.with(imageView).load(IdRes2.defaultAppIcon).into(imageView);
                    }
                } else if (model.getData() instanceof AppSkill) {
                    AppSkill skill = (AppSkill) model.getData();
                    if (TextUtils.isEmpty(model.getBase64Icon())) {
                        model.setBase64Icon(distributeRepo.getDistributeTitle(skill.getSkillId()));
                    }
                    ImageLoader2.getInstance().loadUrlOrBase64(model.getBase64Icon(), imageView);
                } else {
                    if (model.getIcon() > 0) {
                        ImageLoader2.getInstance().loadResourceIfValid(model.getIcon(), imageView);
                    } else if (model.getBase64Icon() != null) {
                        ImageLoader2.getInstance().loadUrlTransformed(model.getBase64Icon(), imageView);
                    }
                }
                // The listener captures the position given at bind time, and that position is what
                // onItemClick passes to the skill.
                holder.itemView.setOnClickListener(v -> onItemClicked(model, position, v));
            } catch (Exception e) {
            }
        }

    }

}
