/*
 * Backs the dashboard settings screen: it loads preference items and groups from
 * PreferenceService, computes a (stored value, display text) pair per setting key in summaries,
 * and answers the card callbacks from PreferenceCardAdapter for clicks, switches, links and grid
 * taps. loadPreferences must run first, because it fills items, groupsByKey and positionByKey
 * before initItemsByType computes summaries and applies collapse state. Adapters register per
 * parent key, and every later change works by rewriting summaries and posting row notifications
 * for that key to the main looper. Navigation goes through Router postcards or explicit intents,
 * and pages opened for a result report back through the on*Result methods, which rebuild the
 * affected summaries.
 */
package pcg.talkbackplus.setting.dashboard;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;

import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.ResourceIds;

import com.alibaba.android.arouter.facade.Postcard;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.db.model.MyselfPic;
import com.velsatro.model.ActionKey;
import com.velsatro.model.RobotProfile;
import com.velsatro.model.preference.PreferenceDataItem;
import com.velsatro.model.preference.PreferenceGroup;
import com.velsatro.widget.ToastUtils;

import app.monitor.ClipboardMonitor;

import app.suggest.ChatSuggestManager;

import util.ListUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import app.util.ActionChecker;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import router.Router;

import app.accessibility3.TextResult;

import app.service.AccountManager;
import app.api.ApiClient;
import app.service.DistributeService;
import app.service.GestureConfigService;
import app.service.InstalledAppService;
import app.service.PreferenceService;
import app.service.RobotRepository;
import app.service.ShortcutCatalog;
import app.service.ShortcutManager2;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.FingerprintSettingObserver;
import pcg.talkbackplus.NetworkMonitor;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.directive.manage.MyDirectiveActivity;
import pcg.talkbackplus.directive.setting.DirectiveLaunchSetting;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.setting.shortcut.CustomShortcutActivity;
import pcg.talkbackplus.skill.ChatRobotSkill;

import scanner.ui.QuickPanelOverlay;
import scanner.viewmodel.DisplayShortcutViewModel;
import scanner.viewmodel.PermissionViewModel;

import nfc.shortcut.ShortcutPinHelper;

import router.RouteHelper;

/**
 * Receives every card callback the dashboard adapters raise, so each click, switch or link handler
 * below runs against the shared maps held here; all state fields are public and mutable.
 */
public class DashboardViewModel extends AndroidViewModel implements PreferenceCardAdapter.OnCardActionListener {
    public final String TAG = "DashboardViewModel";
    /**
     * The screen and fragment are held weakly so this view model, which can outlive them, does not
     * keep them alive; getActivity and getFragment return null once they are gone, which is why
     * most navigation checks for null or catches exceptions.
     */
    public WeakReference<BaseActivity> activityRef;
    public WeakReference<Fragment> fragmentRef;
    /**
     * Flat list of every preference item from PreferenceService, set by loadPreferences; stays
     * null until then, so getItems substitutes an empty list.
     */
    public List<PreferenceDataItem> items;
    public DisplayShortcutViewModel shortcutViewModel;
    public PermissionViewModel permissionViewModel;
    /**
     * Created on the first showLinkPopup call with the activity current at that time and reused
     * afterwards; dismissOverlay is a no-op while it is null.
     */
    public ClipboardMonitor linkPopup;
    public PreferenceService preferenceLoader;
    /**
     * Maps a preference key to a pair whose first part is the raw stored value (a boolean string,
     * a serialized ActionKey or a fingerprint id) and whose second part is the text shown on the
     * row.
     */
    public Map<String, Pair<String, String>> summaries;
    /**
     * Only setting and spinner items are indexed here by initItemsByType, so
     * notifyPreferenceChanged can refresh only rows of those types; a key can map to several
     * items.
     */
    public Map<String, List<PreferenceDataItem>> itemsByKey;
    public GestureConfigService menuStore;
    /**
     * Index of each child group in the order loadPreferences visits them, counted across all
     * parents; top-level groups get no entry.
     */
    public Map<String, Integer> positionByKey;
    /**
     * Holds both top-level groups and their children by key, so toggleCollapse and onSwitchChanged
     * can find an item's parent group whatever its depth.
     */
    public Map<String, PreferenceGroup> groupsByKey;
    /**
     * Filled only by registerAdapter; until an adapter is registered for a parent key, every
     * refresh aimed at that key does nothing.
     */
    public Map<String, PreferenceCardAdapter> adaptersByKey;
    /**
     * Bound to the main looper so adapter notifications posted from any thread run on the UI
     * thread.
     */
    public Handler mainHandler;
    /**
     * Obtained once in the constructor; refreshFingerprintItem returns early when it is null.
     */
    public FingerprintManager fingerprintManager;
    public ShortcutManager2 shortcutDao;
    public InstalledAppService settingStore;
    public ShortcutCatalog directiveStore;
    public DistributeService distributeStore;
    public RobotRepository linkRepository;
    /**
     * Wall-clock milliseconds when the last robot sync completed; it starts at 0, so the first
     * empty-cache check in loadAiGridItems always passes the time window.
     */
    public long lastRefreshTime;
    public ChatSuggestManager featureTracker;
    /**
     * The four launch-directive switch keys with their display names; buildDirectiveTypeValue
     * counts which of these switches are on, so a new launch directive must be added here to
     * appear in that summary.
     */
    public Map<String, String> directiveNames = new ArrayMap<>();

    /**
     * Request codes passed to startActivityForResult by the open* methods; each page uses its own
     * code so results can be told apart when they come back to the fragment.
     */
    public static int REQUEST_LAUNCH_MANAGE = 1;
    public static int REQUEST_PERMISSION = 2;
    public static int REQUEST_POCKET = 3;
    public static int REQUEST_DIRECTIVE_LAUNCH = 4;
    public static int REQUEST_MY_DIRECTIVE = 5;

    /**
     * Registers the launch-directive names before anything can read them, then creates each data
     * service from the application context, so none of them holds a screen.
     */
    public DashboardViewModel(@NonNull Application application) {
        super(application);
        directiveNames.put("preference_unlock_open_directive", "解锁手机唤起");
        directiveNames.put("preference_broadside_open_directive", "侧边唤起");
        directiveNames.put("preference_float_ball_directive", "悬浮球唤起");
        directiveNames.put("preference_close_top_open_directive_voice", "顶部凑近唤起");
        preferenceLoader = new PreferenceService(application);
        summaries = new HashMap<>();
        itemsByKey = new HashMap<>();
        menuStore = new GestureConfigService(getApplication());
        positionByKey = new HashMap<>();
        groupsByKey = new HashMap<>();
        adaptersByKey = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        // The system may not provide this service, in which case the field stays null and
        // fingerprint refreshes are skipped.
        fingerprintManager = (FingerprintManager) application.getSystemService(Context.FINGERPRINT_SERVICE);
        shortcutDao = new ShortcutManager2(application);
        settingStore = new InstalledAppService(application);
        directiveStore = new ShortcutCatalog(application);
        distributeStore = new DistributeService(application);
        linkRepository = new RobotRepository(application);
        featureTracker = new ChatSuggestManager(application);
    }

    /**
     * Reads the switch state from local config, treating a key that was never written as off.
     */
    public static boolean isDirectiveOn(String key) {
        return LocalConfigManager.getBoolean(key, false);
    }
    /**
     * Returns null for any key not registered in directiveNames.
     */
    private String getDirectiveName(String key) {
        return directiveNames.get(key);
    }

    /**
     * Runs after the robot list sync completes: it stamps the refresh time, which restarts the
     * two-minute window in loadAiGridItems, then starts the user robot sync; the list argument is
     * not consulted.
     */
    private void markLinksRefreshed(List list) {
        lastRefreshTime = System.currentTimeMillis();
        linkRepository.syncUserRobotsFromServer();
    }

    /**
     * Second step of the refresh chain, started after the assistant switch fetch; the Boolean it
     * receives is not consulted.
     */
    private CompletionStage<List<RobotProfile>> reloadLinks(Boolean success) {
        return linkRepository.syncRobotsFromServer();
    }

    /**
     * Adds a robot to nameMap, keyed by name, only when its status is 2, its type is 1 and its
     * name is in the filter set; a later robot with the same name overwrites an earlier one.
     */
    public static void collectRobots(Set robotNames, Map nameMap, RobotProfile robotProfile) {
        if (robotProfile.getStatus() == 2 && robotNames.contains(robotProfile.getName()) && robotProfile.getType() == 1) {
            nameMap.put(robotProfile.getName(), robotProfile);
        }
    }

    /**
     * Turns a filtered robot into a grid cell whose key is the robot id as text, which
     * onGridItemClick later parses back into a long.
     */
    private QuickAdapter.ListItemModel buildLinkItem(Map aiMap, String name) {
        try {
            RobotProfile ai = (RobotProfile) aiMap.get(name);
            String iconPath = linkRepository.getRobotIconUuid(ai.getId(), ai.getType());
            return new QuickAdapter.ListItemModel(ai.getId() + "", ai.getName())
                    .setShowRightIcon(true)
                    .setBase64Icon(iconPath)
                    .setIcon(IdRes2.ic_ai_assistant);
        } catch (Exception e) { }
        // A name with no matching robot leaves ai null, the dereference throws, and the caller
        // receives null and filters it out, so missing robots simply drop from the grid.
        return null;
    }

    /**
     * Factory for computeIfAbsent in initItemsByType; the key is ignored and a fresh mutable list
     * is returned each time.
     */
    public static List newItemList(String key) {
        return new ArrayList();
    }

    /**
     * Rebinds one row of the adapter registered under the item's parent key, doing nothing when
     * the item has no key, no adapter exists, the adapter is empty or the item is not in its data.
     */
    private void refreshItemAt(int index, PreferenceDataItem item) {
        if (item.getKey() == null) {
            return;
        }
        PreferenceCardAdapter adapter = adaptersByKey.get(item.getParentKey());
        if (adapter == null) {
            return;
        }
        if (adapter.getItemCount() <= 0) {
            return;
        }
        int itemIndex = adapter.getData().indexOf(item);
        // The row whose index equals the caller's position is not rebound, so the row that raised
        // the change is left as is; callers passing -1 never match, so every matching row is
        // rebound.
        if (itemIndex == index) {
            return;
        }
        if (itemIndex > -1) {
            adapter.notifyItemChanged(itemIndex);
        }
    }

    /**
     * Rebinds every setting or spinner row registered under the key; keys never indexed by
     * initItemsByType are ignored.
     */
    private void refreshItemsForKey(String key, int position) {
        List<PreferenceDataItem> keyItems = itemsByKey.get(key);
        if (keyItems != null) {
            keyItems.forEach(i -> refreshItemAt(position, i));
        }
    }

    /**
     * Shows or hides the collapsible configs of the item's parent group, updates the button text
     * and stores the new state in the item value; it returns (items now shown, items now hidden),
     * exactly one of which is filled when the group exists, and both stay empty when the item has
     * no properties.
     */
    public final Pair<List<PreferenceDataItem>, List<PreferenceDataItem>> toggleCollapse(PreferenceDataItem item, boolean isCollapse) {
        List<PreferenceDataItem> expandItems = ListUtils.newList();
        List<PreferenceDataItem> collapseItems = ListUtils.newList();
        if (item.getProperties() != null) {
            // The count is read as a Double, the type numbers take when parsed from the JSON-style
            // property map.
            int count = ((Double) item.getProperties().getOrDefault("collapse_count", 0)).intValue();
            PreferenceGroup preferenceGroup = groupsByKey.getOrDefault(item.getParentKey(), null);
            if (preferenceGroup != null && preferenceGroup.getConfigs() != null) {
                int size = preferenceGroup.getConfigs().size();
                // toggles the count configs that precede the group's last config
                if (isCollapse) {
                    // With 6 configs and a count of 2, last is 5 and the loop shows indices 3 and
                    // 4; the i >= 0 check skips indices that would fall before the start when the
                    // count exceeds the group size.
                    int last = size - 1;
                    for (int i = last - count; i < last; i++) {
                        if (i >= 0) {
                            PreferenceDataItem dataItem = preferenceGroup.getConfigs().get(i);
                            dataItem.setShow(true);
                            expandItems.add(dataItem);
                        }
                    }
                } else {
                    // With 6 configs and a count of 2, this hides index 4 (i = 1) and then index 3
                    // (i = 2), the same configs the expand branch shows.
                    for (int i = 1; i <= count; i++) {
                        PreferenceDataItem dataItem = preferenceGroup.getConfigs().get(size - 1 - i);
                        dataItem.setShow(false);
                        collapseItems.add(dataItem);
                    }
                }
            }
            if (isCollapse) {
                item.setText((String) item.getProperties().getOrDefault("collapse_text", getApplication().getString(ResourceIds.collapse_text)));
            } else {
                item.setText((String) item.getProperties().getOrDefault("expand_text", getApplication().getString(ResourceIds.expand_text)));
            }
            // A value of "true" means the configs are shown, so the next toggleCollapseItems call
            // parses it and passes false to hide them.
            item.setValue(Boolean.toString(isCollapse));
        }
        return new Pair<>(expandItems, collapseItems);
    }

    /**
     * Fills only the grid item keyed "ai_grid", building its cells from the locally cached robots
     * filtered by the item's filter names and always ending with a "more" cell.
     */
    public void loadAiGridItems(PreferenceDataItem item) {
        if (item.getType() != PreferenceDataItem.TYPE_GRID) {
            return;
        }
        if ("ai_grid".equals(item.getKey())) {
            List<RobotProfile> summaryList = linkRepository.listAllRobotsLocal();
            // When the local cache is empty and more than 120000 ms (two minutes) have passed
            // since the last completed sync, a background chain fetches the assistant switch,
            // syncs robots and stamps the time; this call still builds from the current, possibly
            // empty, cache.
            if ((summaryList == null || summaryList.size() == 0) && System.currentTimeMillis() - lastRefreshTime > 120000) {
                linkRepository.fetchAiAssistantSwitch().thenCompose(list -> reloadLinks(list))
                                 .thenAccept(list -> markLinksRefreshed(list));
            }
            List<QuickAdapter.ListItemModel> linkItems;
            linkItems = ListUtils.newList();
            if (summaryList != null && item.getFilterNames() != null) {
                Set names = new HashSet<>(item.getFilterNames());
                Map aiMap = new ArrayMap();
                // collectRobots leaves only robots with an allowed name, status and type in aiMap,
                // keyed by name.
                summaryList.forEach(name -> collectRobots(names, aiMap, name));
                // Cells follow the order of the item's filter names rather than the cache order,
                // and names without a robot are dropped.
                linkItems = item.getFilterNames().stream()
                        .map(name -> buildLinkItem(aiMap, name))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
            // Type 7 marks the trailing "view all" cell; onGridItemClick checks for this type and
            // opens the tab host page instead of launching a robot.
            QuickAdapter.ListItemModel more = new QuickAdapter.ListItemModel("link_ai_assistant_more", "查看全部")
                    .setType(Integer.valueOf(7))
                    .setShowRightIcon(true);
            linkItems.add(more);

            item.setDataList(linkItems);
        }
    }

    /**
     * Computes the summary pair for one item by key; keys not listed here get no summary entry at
     * all.
     */
    public final void loadItemValue(PreferenceDataItem item) {
        switch (item.getKey()) {
            case "preference_my_directive":
            {
                summaries.put(item.getKey(), buildMyDirectiveValue());
                break;
            }
            case "preference_launch_directive_type":
            {
                summaries.put(item.getKey(), buildDirectiveTypeValue());
                break;
            }
            case "preference_use_scene_package":
            case "preference_broadside_open_directive":
            case "preference_panel_open_voice":
            case "preference_panel_open_scanner":
            case "preference_tip_add_calendar_on_copy":
            case "preference_tip_shortcut_on_copy":
            case "preference_pocket_mode_enable":
            {
                // A non-empty stored string wins and is used as both the raw value and the display
                // text.
                String savedValue = LocalConfigManager.getString(item.getKey(), null);
                if (!TextUtils.isEmpty(savedValue)) {
                    summaries.put(item.getKey(), new Pair<>(savedValue, savedValue));
                } else {
                    // With nothing stored, the default from PreferenceService is parsed as a
                    // boolean and written back, so later reads find a stored value; any text that
                    // is not "true" parses to false.
                    Pair<String, String> value = fetchValuePair(item);
                    if (!TextUtils.isEmpty(value.first)) {
                        boolean enabled = Boolean.parseBoolean(value.first);
                        LocalConfigManager.putBoolean(item.getKey(), enabled);
                        summaries.put(item.getKey(), new Pair<>(value.first, value.first));
                    } else {
                        // An empty default, including the ("", "") returned when the loader is
                        // missing, yields "false".
                        summaries.put(item.getKey(), new Pair<>("false", "false"));
                    }
                }
                break;
            }
            case "preference_fingerprint_open":
            case "preference_tap_tap_open":
            case "preference_top_tap_open":
            {
                // A saved gesture action produces its serialized form plus a readable label from
                // describeActionKey.
                ActionKey actionKey = menuStore.getConfigByKey(item.getKey());
                if (actionKey != null) {
                    summaries.put(item.getKey(), new Pair<>(ActionKey.serialize(actionKey), describeActionKey(actionKey)));
                } else {
                    // With nothing saved, the default action is saved under the key so later reads
                    // hit the stored path; when there is no default either, no summary is written.
                    ActionKey defaultAction = menuStore.getConfig(item.getKey());
                    if (defaultAction != null) {
                        menuStore.saveConfig(item.getKey(), defaultAction);
                        summaries.put(item.getKey(), new Pair<>(ActionKey.serialize(defaultAction), describeActionKey(defaultAction)));
                    }
                }
                break;
            }
            case "preference_fingerprint_id":
            {
                // The raw part is the stored fingerprint id and the display part is that
                // fingerprint's name, or the unset label.
                summaries.put(item.getKey(), buildFingerprintValue(item.getKey()));
                break;
            }
        }
    }

    /**
     * Counts which launch-directive switches in directiveNames are on: one enabled switch shows
     * its own name, two or more show a count such as "已选2种" for two, and none shows the unset
     * label.
     */
    public final Pair<String, String> buildDirectiveTypeValue() {
        List<String> directives = directiveNames.keySet().stream()
                .filter(key -> isDirectiveOn(key))
                .map(key -> getDirectiveName(key))
                .collect(Collectors.toList());
        String value;
        if (directives.size() == 1) {
            value = directives.get(0);
        } else if (directives.size() > 1) {
            value = "已选" + directives.size() + "种";
        } else {
            value = "未设置";
        }
        // Unlike other summaries, the first part of this pair is the preference key itself, not a
        // stored value.
        return new Pair<>("preference_launch_directive_type", value);
    }

    /**
     * Shows the saved directive count with a unit suffix, for example "3条" for three, and an empty
     * string when there are none.
     */
    public final Pair<String, String> buildMyDirectiveValue() {
        long directiveCount = directiveStore.countDirectives();
        String value;
        if (directiveCount > 0) {
            value = directiveCount + "条";
        } else {
            value = "";
        }
        return new Pair<>("preference_my_directive", value);
    }

    /**
     * Matches the stored id (0 when unset) against the codes of the enrolled fingerprints; the
     * name of the last match is used, and the unset label remains when none match.
     */
    public final Pair<String, String> buildFingerprintValue(String key) {
        List<TextResult> fingerprintList = FingerprintSettingObserver.getEnrolledFingerprints(getApplication(), fingerprintManager);
        int id = LocalConfigManager.getInt(key, 0);
        String fingerprintName = "未设置";
        for (TextResult textResult : fingerprintList) {
            if (textResult.getCode() == id) {
                fingerprintName = textResult.getText();
            }
        }
        return new Pair<>(id + "", fingerprintName);
    }

    /**
     * Returns ("", "") when no loader exists, which the callers treat as false.
     */
    public final Pair<String, String> fetchValuePair(PreferenceDataItem item) {
        return preferenceLoader != null ? preferenceLoader.getDefaultValue(item) : new Pair("", "");
    }

    /**
     * Walks the loaded items once by type: settings and spinners get summaries and are indexed by
     * key, collapse buttons get their initial show state, and grids get their cells; any exception
     * stops the walk for the remaining items.
     */
    public final void initItemsByType() {
        try {
            for (int i = 0; i < getItems().size(); i++) {
                PreferenceDataItem item = getItems().get(i);
                if (item.getType() == PreferenceDataItem.TYPE_SETTING || item.getType() == PreferenceDataItem.TYPE_SPINNER) {
                    loadItemValue(item);
                    // Indexing happens after loadItemValue, so the summary already exists when a
                    // refresh for this key first reaches the row.
                    itemsByKey.computeIfAbsent(item.getKey(), k -> newItemList(k)).add(item);
                } else if (item.getType() == PreferenceDataItem.TYPE_COLLAPSE) {
                    // A stored value takes precedence; an item with no value falls back to its
                    // expand_default property, which is off when absent.
                    boolean expand = TextUtils.isEmpty(item.getValue()) ?
                            (boolean) item.getProperties().getOrDefault("expand_default", false) :
                            Boolean.parseBoolean(item.getValue());
                    // Only the side effects matter here: the show flags, button text and value are
                    // set on the items, while the returned lists are dropped because the adapters
                    // are not built yet.
                    toggleCollapse(item, expand);
                } else if (item.getType() == PreferenceDataItem.TYPE_GRID) {
                    loadAiGridItems(item);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Opens the tab host at the AI assistant page; failures such as a missing activity are
     * swallowed.
     */
    public void openTabHostPage() {
        try {
            Intent intent = new Intent(getActivity(), TabHostActivity.class);
            intent.putExtra("destination", ResourceIds.ai_assistant_page);
            getActivity().startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Finishes the quick panel with "back" only when one is the top component and a screen is
     * attached.
     */
    public void closeQuickPanel() {
        if (getActivity() != null && ComponentManager.getTopComponent() instanceof QuickPanelOverlay) {
            ((QuickPanelOverlay) ComponentManager.getTopComponent()).finish("back");
        }
    }

    /**
     * Grid taps on the AI grid either open the full list or launch the tapped robot; any other
     * grid opens the cell's value as a URL.
     */
    @Override
    public void onGridItemClick(String key, PreferenceDataItem item, int index, QuickAdapter.ListItemModel listItem, int position) {
        try {
            if ("ai_grid".equals(item.getKey())) {
                // Type 7 is the trailing "more" cell added by loadAiGridItems.
                if (listItem.getType().intValue() == 7) {
                    openTabHostPage();
                } else {
                    // The cell key holds the robot id as text, written by buildLinkItem.
                    long aiId = Long.parseLong(listItem.getKey());
                    launchAiSkill(aiId, 1);
                }
                return;
            }
        } catch (Exception e) {}
        // Reached for non-AI grids, and also when the AI branch throws before returning; cells
        // with an empty value do nothing.
        try {
            if (TextUtils.isEmpty(listItem.getValue())) {
                return;
            }
            ActionChecker.openUrl(getActivity(), listItem.getValue(), null);
        } catch (Exception e) {}
    }

    /**
     * Routes a row tap by key to a page, a toggle or a list edit; rows with unknown keys fall to
     * the default branch, which treats navigation and setting rows as links.
     */
    @Override
    public void onItemClick(String key, PreferenceDataItem item, int index, View view) {
        switch (key) {
            case "preference_tap_tap_open":
            {
                // The three gesture keys share the launch-manage page, with the title passed so
                // the page can label itself; the current choice comes from the summary.
                openLaunchManage("背部二拍打开", key);
                break;
            }
            case "preference_top_tap_open":
            {
                openLaunchManage("顶部二拍打开", key);
                break;
            }
            case "preference_fingerprint_open":
            {
                openLaunchManage("指纹解锁默认打开", key);
                break;
            }
            case "preference_launch_directive_type":
            {
                openDirectiveLaunch();
                break;
            }
            case "preference_my_directive":
            {
                openMyDirective();
                break;
            }
            case "preference_fingerprint_id":
            {
                openFingerprintSettings();
                break;
            }
            case "preference_pocket_up":
            {
                openPocketSetting("解除口袋模式角度", key);
                break;
            }
            case "preference_pocket_down":
            {
                openPocketSetting("进入口袋模式角度", key);
                break;
            }
            case "link_ai_assistant_more":
                openTabHostPage();
                break;
            case "context_lib_debug":
                if (getActivity() != null) {
                    Router.getInstance().build("/setting/context_lib_debug").navigation(getActivity());
                }
                break;
            case "tap_filter": {
                if (getActivity() != null) {
                    Router.getInstance().build("/setting/scan_preference")
                            .withInt("destination", ResourceIds.tap_filter_page)
                            .navigation(getActivity());
                }
                break;
            }
            case "suggest_sidebar": {
                if (getActivity() != null) {
                    Router.getInstance().build("/directive/sidebar_setting")
                            .withString("key", "preference_broadside_open_directive")
                            .navigation(getActivity());
                }
                break;
            }
            case "tap_train": {
                if (getActivity() != null) {
                    Router.getInstance().build("/setting/tapGuide").navigation(getActivity());
                }
                break;
            }
            case "scanner_default_app": {
                if (getActivity() != null) {
                    Router.getInstance().build("/setting/scan_preference")
                            .withInt("destination", ResourceIds.scan_default_app_page)
                            .navigation(getActivity());
                }
                break;
            }
            case "suggest_setting": {
                if (getActivity() != null) {
                    Router.getInstance().build("/chat/suggest_setting").navigation(getActivity());
                }
                break;
            }
            case "close_tip": {
                // Removes the run of block rows that starts at the tapped row.
                removeExpandedItems(item, index);
                break;
            }
            case "collapse_btn": {
                // Flips the group's collapsed state and inserts or removes the affected rows in
                // the adapter.
                toggleCollapseItems(item, index);
                break;
            }
            case "permission_setting": {
                if (permissionViewModel == null) {
                    return;
                }
                // Only the first permission guide entry for the parent group is opened.
                List<Pair<String, String>> permissions = permissionViewModel.getGuideItems(item.getParentKey());
                if (permissions != null && permissions.size() > 0) {
                    openPermissionSetting(permissions.get(0).first);
                }
                break;
            }
            case "add_panel_to_desktop": {
                pinQuickPanelShortcut();
                break;
            }
            case "directive_nav_sample": {
                try {
                    Intent intent = WebViewActivity.createDirectiveSampleIntent(getActivity());
                    getActivity().startActivity(intent);
                } catch (Exception e) { }
                break;
            }
            case "custom_shortcut_entry":
                openCustomShortcut();
                break;
            default:
            {
                // Only navigation and setting rows with a property map are treated as links; other
                // types and rows without properties ignore the tap.
                if (item.getType() != PreferenceDataItem.TYPE_NAVIGATION && item.getType() != PreferenceDataItem.TYPE_SETTING) {
                    break;
                }
                Map<String, Object> props = item.getProperties();
                if (props == null) {
                    break;
                }
                // Missing link properties default to empty strings, so a row without link_key
                // reaches onLinkClick's default branch and, with an empty URL, does nothing.
                String linkKey = (String) props.getOrDefault("link_key", "");
                String linkUrl = (String) props.getOrDefault("link_value", "");
                String linkText = item.getText();
                PreferenceDataItem.LinkData linkData = new PreferenceDataItem.LinkData();
                linkData.setKey(linkKey)
                    .setUrl(linkUrl)
                    .setText(linkText)
                    .setShowArrow(true);
                // Reusing onLinkClick lets configuration-driven rows trigger the same special
                // actions as inline links.
                onLinkClick(linkKey, item, index, linkData, view);
                break;
            }
        }
    }

    /**
     * Handles link taps by key, with special keys for input, clipboard and panel actions and a
     * default that opens the link URL.
     */
    @Override
    public void onLinkClick(String key, PreferenceDataItem item, int position, PreferenceDataItem.LinkData linkData, View view) {
        // A null key becomes "" so the switch falls to the URL branch instead of throwing.
        if (key == null) {
            key = "";
        }
        switch (key) {
            case "link_voice_input":
            {
                // Checked here as well as inside startVoiceInput so that a missing voice
                // permission shows the permission dialog even when the assistant service is not
                // running.
                if (!PermissionUtils.hasVoicePermission(getApplication())) {
                    if (getActivity() != null) {
                        TalkbackplusApplication.getInstance().getDirectiveManager().showPermissionDialog(getActivity());
                    }
                    return;
                }
                startVoiceInput(1);
                break;
            }
            case "link_text_input":
            {
                // Text input skips the permission and network checks that voice input needs.
                startVoiceInput(2);
                break;
            }
            case "copy_link_open_ball": {
                showLinkPopup(linkData, view);
                break;
            }
            case "copy_link_open_panel": {
                // Copies the link and then hands the copied clip to the quick panel.
                copyLinkAndOpenPanel(linkData);
                break;
            }
            case "open_assistant_panel": {
                // awake_by tells the panel that it was opened from a tip link.
                Bundle bundle = new Bundle();
                bundle.putString("awake_by", "tip_link");
                openQuickPanel(bundle);
                break;
            }
            case "open_meituan": {
                // The link URL carries a package name here, not a web address.
                openMeituanApp(linkData);
                break;
            }
            default:
            {
                // An empty or missing URL does nothing, and failures to open are swallowed.
                try {
                    if (TextUtils.isEmpty(linkData.getUrl())) {
                        return;
                    }
                    ActionChecker.openUrl(getActivity(), linkData.getUrl(), null);
                } catch (Exception e) { }
                break;
            }
        }
    }

    /**
     * Removes consecutive block rows from the tapped index onward, stopping at the first row of
     * another type; with rows 2 and 3 being blocks and row 4 a setting, a tap at 2 removes rows 2
     * and 3.
     */
    public final void removeExpandedItems(PreferenceDataItem item, int index) {
        try {
            if (item.getProperties() == null || item.getParentKey() == null) {
                return;
            }
            PreferenceCardAdapter adapter = adaptersByKey.get(item.getParentKey());
            if (adapter == null) {
                return;
            }
            List<PreferenceDataItem> items = adapter.getData();
            if (items == null || items.size() == 0) {
                return;
            }
            List<PreferenceDataItem> removeItems = ListUtils.newList();
            int i;
            for (i = index; i < items.size(); i++) {
                if (items.get(i).getType() == PreferenceDataItem.TYPE_BLOCK) {
                    removeItems.add(items.get(i));
                } else {
                    break;
                }
            }
            if (removeItems.size() > 0) {
                // removeAll compares by equality, so any equal item elsewhere in the list is
                // removed as well; one full notify covers rows that need not be contiguous.
                items.removeAll(removeItems);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Toggles a collapse button using its stored state and mirrors the result in the adapter list;
     * the button's index is where shown rows are inserted.
     */
    public final void toggleCollapseItems(PreferenceDataItem item, int index) {
        try {
            if (item.getProperties() == null || item.getParentKey() == null) {
                return;
            }
            PreferenceCardAdapter adapter = adaptersByKey.get(item.getParentKey());
            if (adapter == null) {
                return;
            }
            List<PreferenceDataItem> items = adapter.getData();
            if (items == null || items.size() == 0) {
                return;
            }
            // An empty or non-"true" value parses to false, so the first tap shows the rows; a
            // value of "true" hides them.
            Pair<List<PreferenceDataItem>, List<PreferenceDataItem>> result = toggleCollapse(item, !Boolean.parseBoolean(item.getValue()));
            if (result.first == null || result.first.size() <= 0) {
                if (result.second != null && result.second.size() > 0) {
                    // Hidden rows are removed wherever they sit, followed by one full refresh.
                    items.removeAll(result.second);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // With the button at index 4 and two rows shown, rows 4 and 5 are inserted, the
                // button moves to index 6 and is rebound there to show its new text.
                items.addAll(index, result.first);
                adapter.notifyItemRangeInserted(index, result.first.size());
                adapter.notifyItemChanged(index + result.first.size());
            }
        } catch (Exception e) { }
    }

    /**
     * Opens the panel only when the copy succeeded; the panel receives the clip under clip_data.
     */
    public final void copyLinkAndOpenPanel(PreferenceDataItem.LinkData linkData) {
        ClipData clipData = copyLinkToClipboard(linkData);
        if (clipData != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("clip_data", clipData);
                openQuickPanel(bundle);
            } catch (Exception e) {}
        }
    }

    /**
     * Puts the link URL on the system clipboard as plain text with no label; a null link, a null
     * URL or any failure returns null.
     */
    public final ClipData copyLinkToClipboard(PreferenceDataItem.LinkData linkData) {
        try {
            if (linkData == null || linkData.getUrl() == null) {
                return null;
            }
            ClipData clipData = ClipData.newPlainText(null, linkData.getUrl());
            ClipboardManager clipboardManager = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(clipData);
            // Returns the clip read back from the clipboard, not the one just built.
            return clipboardManager.getPrimaryClip();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the link and then lets the clipboard monitor show its popup next to the tapped view;
     * nothing is shown when the copy fails or no screen is attached.
     */
    public final void showLinkPopup(PreferenceDataItem.LinkData linkData, View view) {
        ClipData clipData = copyLinkToClipboard(linkData);
        if (clipData == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        try {
            // The monitor stays bound to whichever activity existed on first use.
            if (linkPopup == null) {
                linkPopup = new ClipboardMonitor(getActivity());
            }
            Rect rect = new Rect();
            // The view's on-screen bounds are passed so the popup can be placed against its top
            // and bottom edges.
            view.getGlobalVisibleRect(rect);
            linkPopup.processClipboard(rect.top, rect.bottom, getApplication().getPackageName());
        } catch (Exception e) { }
    }

    /**
     * Sends an input directive through the directive manager; type 1 is voice and needs permission
     * and network, any other type, such as 2 for text, goes straight through.
     */
    public final void startVoiceInput(int inputType) {
        // Without a running assistant service, only the tab host screen can prompt the user, and
        // nothing is dispatched.
        if (TalkbackplusApplication.getInstance().getAssistantMode() != AssistantService.STATE_RUNNING) {
            TabHostActivity activity = getTabHostActivity();
            if (activity != null && activity.getAssistantHelper() != null) {
                activity.getAssistantHelper().showPermissionPrompt();
            }
            return;
        } else {
            if (inputType == 1) {
                if (!PermissionUtils.hasVoicePermission(getApplication())) {
                    TalkbackplusApplication.getInstance().getDirectiveManager().showPermissionDialog(getActivity());
                    return;
                }
                // A status of -1 from NetworkMonitor is handled as offline: a toast is shown and
                // nothing is sent.
                if (NetworkMonitor.getNetworkStatus(getApplication()) == -1) {
                    if (getActivity() != null) {
                        ToastUtils.showText(getActivity(), "您处在未联网状态，该功能无法正常使用");
                    }
                    return;
                }
            }
            // The inputType reaches the directive as its argument, so voice and text share the
            // dashboard_text_link directive.
            TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(getActivity(), "dashboard_text_link", inputType, null);
        }
    }

    /**
     * Loads items, registers groups and numbers the child groups, then computes item state; group
     * registration must come before initItemsByType because toggleCollapse looks up parent groups
     * in groupsByKey.
     */
    public void loadPreferences() {
        if (preferenceLoader != null) {
            items = preferenceLoader.getItems();
            featureTracker.initDefaultApps();
        }
        int i = 0;
        // Children are numbered in visit order across all parents: group A with children a1 and a2
        // and group B with b1 give a1=0, a2=1, b1=2.
        for (PreferenceGroup group : getPreferenceGroups()) {
            groupsByKey.put(group.getKey(), group);
            if (group.getChildren() != null) {
                for (PreferenceGroup child : group.getChildren()) {
                    groupsByKey.put(child.getKey(), child);
                    positionByKey.put(child.getKey(), i);
                    i++;
                }
            }
        }
        initItemsByType();
    }

    /**
     * Failures such as a missing activity are swallowed.
     */
    public final void openCustomShortcut() {
        try {
            Intent intent = new Intent(getApplication(), CustomShortcutActivity.class);
            getActivity().startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Started from the fragment so the result returns under REQUEST_DIRECTIVE_LAUNCH; nothing
     * happens if the fragment is gone.
     */
    public final void openDirectiveLaunch() {
        try {
            Intent intent = new Intent(getApplication(), DirectiveLaunchSetting.class);
            getFragment().startActivityForResult(intent, REQUEST_DIRECTIVE_LAUNCH);
        } catch (Exception e) { }
    }

    /**
     * Targets the fingerprint page of the system settings app by explicit component with a
     * start-mode extra; on devices without that activity the start throws and is ignored.
     */
    public final void openFingerprintSettings() {
        try {
            ComponentName cn = new ComponentName("com.android.settings",
                    "com.android.settings.fingerprint.FingerprintSettingsActivity");
            Intent in = new Intent();
            in.setComponent(cn);
            in.putExtra("fp_settings_start_mode_key", 1001);
            getActivity().startActivity(in);
        } catch (Exception e) { }
    }

    /**
     * Started from the fragment so the result returns under REQUEST_MY_DIRECTIVE.
     */
    public final void openMyDirective() {
        try {
            Intent intent = new Intent(getApplication(), MyDirectiveActivity.class);
            getFragment().startActivityForResult(intent, REQUEST_MY_DIRECTIVE);
        } catch (Exception e) { }
    }

    /**
     * The route is resolved first so its destination class can back an explicit intent, which
     * allows startActivityForResult on the fragment.
     */
    public final void openPocketSetting(String title, String key) {
        Postcard postcard = Router.getInstance().build("/setting/pocket_activity")
                .withString("title", title)
                .withString("page", key);
        // Completion fills in the postcard's destination; without it, getDestination would not be
        // set for the intent below.
        RouteHelper.complete(postcard);
        Intent intent = new Intent(getApplication(), postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        if (getFragment() != null) {
            getFragment().startActivityForResult(intent, REQUEST_POCKET);
        }
    }

    /**
     * Opens the launch-manage page for one gesture key, passing the key as page, a fixed function
     * value of 2 and no login requirement.
     */
    public final void openLaunchManage(String title, String page) {
        Pair<String, String> value = summaries.get(page);
        Postcard postcard = Router.getInstance().build("/setting/launch_manage")
                .withString("title", title)
                .withString("page", page)
                .withInt("function", 2)
                .withBoolean("need_login", false);
        if (value != null) {
            // The serialized current action is passed only when a summary exists for the key.
            postcard.withString("replace_key", value.first);
        }
        RouteHelper.complete(postcard);
        Intent intent = new Intent(getApplication(), postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        if (getFragment() != null) {
            getFragment().startActivityForResult(intent, REQUEST_LAUNCH_MANAGE);
        }
    }

    /**
     * Replaces any earlier reference; call this when the screen is created so navigation and
     * toasts have a context.
     */
    public void setActivity(BaseActivity act) {
        this.activityRef = new WeakReference<>(act);
    }

    public void setFragment(Fragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public void setPermissionViewModel(PermissionViewModel permissionViewModel) {
        this.permissionViewModel = permissionViewModel;
    }

    public void setShortcutViewModel(DisplayShortcutViewModel shortcutViewModel) {
        this.shortcutViewModel = shortcutViewModel;
    }

    /**
     * Null when no fragment was set or it has been collected.
     */
    public Fragment getFragment() {
        if (this.fragmentRef == null) {
            return null;
        }
        return fragmentRef.get();
    }

    /**
     * Null unless the attached activity is a TabHostActivity.
     */
    public TabHostActivity getTabHostActivity() {
        if (activityRef != null) {
            BaseActivity activity = activityRef.get();
            if (activity instanceof TabHostActivity) {
                return (TabHostActivity) activity;
            }
        }
        return null;
    }

    public BaseActivity getActivity() {
        if (this.activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    /**
     * Closes the clipboard popup if one was ever created.
     */
    public void dismissOverlay() {
        if (linkPopup != null) {
            linkPopup.dismissOverlay();
        }
    }

    /**
     * Recomputes the fingerprint summary and rebinds its rows only when a summary already exists
     * and the stored id has changed.
     */
    public void refreshFingerprintItem() {
        if (fingerprintManager == null) {
            return;
        }
        if (summaries == null) {
            return;
        }
        Pair<String, String> before = summaries.get("preference_fingerprint_id");
        if (before == null) {
            return;
        }
        Pair<String, String> after = buildFingerprintValue("preference_fingerprint_id");
        // Only the id is compared, so a new name for the same id does not trigger a refresh.
        if (after.first.equals(before.first)) {
            return;
        }
        summaries.put("preference_fingerprint_id", after);
        // Every adapter is scanned because the fingerprint row's parent key is not known here.
        for (PreferenceCardAdapter adapter : adaptersByKey.values()) {
            if (adapter.getData() == null) {
                continue;
            }
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if ("preference_fingerprint_id".equals(adapter.getItemData(i).getKey())) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Recomputes one key's summary, like loadItemValue but looked up by key, and always posts a
     * refresh for it.
     */
    public void loadPreferenceState(String key) {
        switch (key) {
            case "preference_my_directive":
            {
                summaries.put(key, buildMyDirectiveValue());
                break;
            }
            case "preference_launch_directive_type":
            {
                summaries.put(key, buildDirectiveTypeValue());
                break;
            }
            case "preference_panel_open_voice":
            case "preference_panel_open_scanner":
            case "preference_use_scene_package":
            case "preference_broadside_open_directive":
            case "preference_tip_add_calendar_on_copy":
            case "preference_tip_shortcut_on_copy":
            case "preference_pocket_mode_enable":
            {
                String savedValue = LocalConfigManager.getString(key, null);
                if (!TextUtils.isEmpty(savedValue)) {
                    summaries.put(key, new Pair(savedValue, savedValue));
                } else if (items != null) {
                    // Each item with this key recomputes the same value; when no item matches, no
                    // summary is written.
                    for (PreferenceDataItem item : items) {
                        if (item.getKey() == null || !item.getKey().equals(key)) {
                            continue;
                        }
                        Pair<String, String> value = fetchValuePair(item);
                        if (!TextUtils.isEmpty(value.first)) {
                            boolean enabled = Boolean.parseBoolean(value.first);
                            LocalConfigManager.putBoolean(key, enabled);
                            summaries.put(key, new Pair(value.first, value.first));
                        } else {
                            summaries.put(key, new Pair("false", "false"));
                        }
                    }
                }
                break;
            }
            case "preference_top_tap_open":
            case "preference_tap_tap_open":
            case "preference_fingerprint_open":
            {
                ActionKey actionKey = menuStore.getConfigByKey(key);
                if (actionKey != null) {
                    summaries.put(key, new Pair(ActionKey.serialize(actionKey), describeActionKey(actionKey)));
                } else {
                    ActionKey defaultAction = menuStore.getConfig(key);
                    if (defaultAction != null) {
                        menuStore.saveConfig(key, defaultAction);
                        summaries.put(key, new Pair(ActionKey.serialize(defaultAction), describeActionKey(defaultAction)));
                    }
                }
                break;
            }
            case "preference_fingerprint_id":
            {
                summaries.put(key, buildFingerprintValue(key));
                break;
            }
            default:
                break;
        }
        // Posted even for keys with no case, which simply refreshes any rows registered under that
        // key.
        notifyPreferenceChanged(key, -1);
    }

    /**
     * Returns a fresh empty list when there is no loader.
     */
    public List<PreferenceGroup> getPreferenceGroups() {
        return preferenceLoader != null ? preferenceLoader.getGroups() : ListUtils.newList();
    }

    /**
     * A fresh empty list stands in until loadPreferences has run.
     */
    public List<PreferenceDataItem> getItems() {
        return items != null ? items : ListUtils.newList();
    }

    public Map<String, Pair<String, String>> getSummaries() {
        return summaries;
    }

    /**
     * Null for a null key or a parent key with no registered adapter.
     */
    public PreferenceCardAdapter getAdapter(String parentKey) {
        if (parentKey == null) {
            return null;
        }
        return adaptersByKey.get(parentKey);
    }

    /**
     * A later registration for the same key replaces the earlier adapter.
     */
    public void registerAdapter(String parentKey, PreferenceCardAdapter adapter) {
        adaptersByKey.put(parentKey, adapter);
    }

    /**
     * Rebinds matching rows by scanning all items, not just those indexed by key, so it also
     * reaches rows of other types.
     */
    public void refreshItemByKey(String key) {
        List<PreferenceDataItem> items = this.items;
        if (items == null) {
            return;
        }
        for (PreferenceDataItem item : items) {
            if (item.getKey() == null || !item.getKey().equals(key)) {
                continue;
            }
            PreferenceCardAdapter adapter = adaptersByKey.get(item.getParentKey());
            if (adapter == null) {
                // A missing or empty adapter ends the whole scan, not only this item.
                return;
            }
            if (adapter.getItemCount() <= 0) {
                return;
            }
            int itemIndex = adapter.getData().indexOf(item);
            if (itemIndex > -1) {
                adapter.notifyItemChanged(itemIndex);
            }
        }
    }

    /**
     * Defers the refresh to the main looper, so it is safe to call after background work; a null
     * key is ignored.
     */
    public void notifyPreferenceChanged(String parentKey, int index) {
        if (parentKey == null) {
            return;
        }
        mainHandler.post(() -> {
            refreshItemsForKey(parentKey, index);
        });
    }

    /**
     * Builds the readable label for a gesture action: no action or the none type shows the unset
     * label, known references show their name, a reference that no longer resolves shows a fixed
     * invalid label, and failures or unknown types give "".
     */
    public String describeActionKey(ActionKey action) {
        if (action == null) {
            return "未设置";
        }
        if (action.getActionType() == ActionKey.ACTION_TYPE_NONE) {
            return "未设置";
        }
        // Assistant actions map ids 0 to 4 to their string resources; any other id gives "".
        if (action.getActionType() == ActionKey.ACTION_TYPE_ASSISTANT) {
            if (action.matchesActionId(1L)) {
                return getApplication().getString(ResourceIds.action_label_1);
            }
            if (action.matchesActionId(0L)) {
                return getApplication().getString(ResourceIds.action_label_0);
            }
            if (action.matchesActionId(2L)) {
                return getApplication().getString(ResourceIds.action_label_2);
            }
            if (action.matchesActionId(3L)) {
                return getApplication().getString(ResourceIds.action_label_3);
            }
            if (action.matchesActionId(4L)) {
                return getApplication().getString(ResourceIds.action_label_4);
            }
            return "";
        } else if (action.getActionType() == ActionKey.ACTION_TYPE_MENU_SHORTCUT) {
            try {
                // Depends on setShortcutViewModel having been called; without it the call throws
                // and "" is returned.
                MenuShortcut shortcutBean = shortcutViewModel.getMenuShortcut(action.getLongActionId());
                return shortcutViewModel.toMenuDisplayCode(shortcutBean).getDisplayText();
            } catch (Exception e) {
                return "";
            }
        } else if (action.getActionType() == ActionKey.ACTION_TYPE_OPEN_APP) {
            try {
                PackageManager manager = getApplication().getPackageManager();
                // For app actions the id is a package name; an uninstalled package throws and
                // gives "".
                return manager.getPackageInfo(action.getActionId(), 0).applicationInfo.loadLabel(manager).toString();
            } catch (Exception e) {
                return "";
            }
        } else if (action.getActionType() == ActionKey.ACTION_TYPE_CUSTOM_SHORTCUT) {
            try {
                CustomShortcut shortcutBean = shortcutDao.findCustomShortcut(action.getLongActionId());
                if (shortcutBean == null) {
                    return "已失效";
                }
                return shortcutBean.alias;
            } catch (Exception e) {
                return "";
            }
        } else if (action.getActionType() == ActionKey.ACTION_TYPE_FAVOR_PROCESS) {
            try {
                // Favor-process actions look the shortcut up by id, while custom-shortcut actions
                // use findCustomShortcut.
                CustomShortcut shortcutBean = shortcutDao.findCustomShortcutById(action.getLongActionId());
                if (shortcutBean == null) {
                    return "已失效";
                }
                return shortcutBean.alias;
            } catch (Exception e) {
                return "";
            }
        } else if (action.getActionType() == ActionKey.ACTION_TYPE_MYSELF_PIC) {
            try {
                MyselfPic picBean = shortcutDao.getMyselfPic(action.getLongActionId());
                if (picBean == null) {
                    return "已失效";
                }
                return picBean.name;
            } catch (Exception e) {
                return "";
            }
        } else if (action.getActionType() == ActionKey.ACTION_TYPE_APP_SKILL) {
            try {
                Distribute distributeBean = distributeStore.getDistribute(action.getIntActionId());
                if (distributeBean == null) {
                    return "已失效";
                }
                // Prefers the distribute's txt and falls back to its name when txt is empty.
                return TextUtils.isEmpty(distributeBean.txt) ? distributeBean.name : distributeBean.txt;
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Labels the assistant actions with ids 11 to 13; every other assistant id or action type
     * gives "".
     */
    public String describeSpecialAction(ActionKey action) {
        if (action == null) {
            return "未设置";
        }
        if (action.getActionType() == ActionKey.ACTION_TYPE_NONE) {
            return "未设置";
        }
        if (action.getActionType() == ActionKey.ACTION_TYPE_ASSISTANT) {
            if (action.matchesActionId(11L)) {
                return getApplication().getString(ResourceIds.action_label_11);
            }
            if (action.matchesActionId(12L)) {
                return getApplication().getString(ResourceIds.action_label_12);
            }
            if (action.matchesActionId(13L)) {
                return getApplication().getString(ResourceIds.action_label_13);
            }
        }
        return "";
    }

    /**
     * Passes the permission key so the page can act on that one permission; nothing opens if the
     * fragment is gone.
     */
    public void openPermissionSetting(String handlePermissionKey) {
        Fragment fragment = getFragment();
        Postcard postcard = Router.getInstance().build("/setting/permission");
        RouteHelper.complete(postcard);
        Intent intent = new Intent(getApplication(), postcard.getDestination());
        intent.putExtra("handle_permission_key", handlePermissionKey);
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_PERMISSION);
        }
    }

    /**
     * The directive count may have changed on that page, so it is recounted whatever the result
     * code.
     */
    public void onMyDirectiveResult(int resultCode, Intent data) {
        this.summaries.put("preference_my_directive", buildMyDirectiveValue());
        notifyPreferenceChanged("preference_my_directive", -1);
    }

    /**
     * Recounts the enabled launch directives after the launch page closes, whatever the result.
     */
    public void onLaunchTypeResult(int resultCode, Intent data) {
        this.summaries.put("preference_launch_directive_type", buildDirectiveTypeValue());
        notifyPreferenceChanged("preference_launch_directive_type", -1);
    }

    /**
     * Applies a result that names a page key and a chosen action: the action is saved, its summary
     * rebuilt and the assistant service told the config changed.
     */
    public void onFingerprintResult(int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled page or missing data changes nothing.
        if (resultCode == -1 && data != null) {
            int actionType = data.getIntExtra("launch_action_type", 0);
            String actionId = data.getStringExtra("launch_action_id");
            String handleKey = data.getStringExtra("page");
            if (!TextUtils.isEmpty(handleKey)) {
                ActionKey value = new ActionKey().setActionType(actionType).setActionId(actionId);
                menuStore.saveConfig(handleKey, value);
                summaries.put(handleKey, new Pair<>(ActionKey.serialize(value), describeActionKey(value)));
                notifyPreferenceChanged(handleKey, -1);
                // The service is only told when it exists, so a change made while it is stopped is
                // read from storage later.
                if (TalkbackplusApplication.getAssistantService() != null) {
                    TalkbackplusApplication.getAssistantService().onConfigChanged(handleKey);
                }
            }
        }
    }

    /**
     * Refreshes the rows of the page key returned by the closed activity; the summary itself is
     * not recomputed here.
     */
    public void onPageResult(int resultCode, Intent data) {
        if (resultCode == -1 && data != null) {
            String page = data.getStringExtra("page");
            if (!TextUtils.isEmpty(page)) {
                notifyPreferenceChanged(page, -1);
            }
        }
    }

    /**
     * Persists a switch, informs the assistant service, refreshes the affected rows, and then
     * rebinds the group rows flagged needShowNoOpen, whose display depends on switch state.
     */
    @Override
    public void onSwitchChanged(String key, boolean checked, PreferenceDataItem item, int position, View view) {
        // Rebinding a row can fire the listener again with the same value, and this check makes
        // such repeats do nothing.
        if (LocalConfigManager.getBoolean(key, false) == checked) {
            return;
        }
        LocalConfigManager.putBoolean(key, checked);
        if (TalkbackplusApplication.getAssistantService() != null) {
            TalkbackplusApplication.getAssistantService().onConfigChanged(key);
        }
        if (summaries != null) {
            // The display part is left empty; only the raw value is updated.
            summaries.put(key, new Pair<>(String.valueOf(checked), ""));
            // Passing the switch's position skips rebinding the row that raised the change.
            notifyPreferenceChanged(item.getKey(), position);
        }
        switch (key) {
            case "preference_use_scene_package": {
                if (TalkbackplusApplication.getAssistantService() != null) {
                    TalkbackplusApplication.getAssistantService().reloadScenes();
                }
            }
            case "preference_broadside_open_directive":
            {
                 // Turning the side directive on or off changes how many launch directives are
                 // enabled, so the launch-type summary is recomputed.
                 loadPreferenceState("preference_launch_directive_type");
                 if (checked) {
                     if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
                         TalkbackplusApplication.getInstance().getDirectiveManager().openBroadsideDirective();
                     }
                 } else {
                     // When switched off, the close_sidebar_switch message is sent to the overlay.
                     TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToOverlayType(2, "close_sidebar_switch");
                 }
                 break;
            }
        }
        // Items without a registered parent group stop here, after the switch is already stored
        // and announced.
        PreferenceGroup group = groupsByKey.get(item.getParentKey());
        if (group == null) {
            return;
        }
        if (group.getConfigs() != null) {
            for (PreferenceDataItem control : group.getConfigs()) {
                if (control.needShowNoOpen()) {
                    refreshItemByKey(control.getKey());
                }
            }
        }
    }

    /**
     * An empty token starts the login page and returns false; any exception also yields false.
     */
    public final boolean ensureLoggedIn() {
        boolean loggedIn = false;
        try {
            if (TextUtils.isEmpty(ApiClient.getInstance().getToken())) {
                Router.getInstance().build("/user/login").navigation(getActivity());
                return false;
            }
            loggedIn = true;
        } catch (Exception e) {

        }
        return loggedIn;
    }

    /**
     * Unknown keys return 0, which cannot be told apart from the first child group.
     */
    public int getPosition(String key) {
        try {
            if (positionByKey.containsKey(key)) {
                return positionByKey.get(key);
            }
        } catch (Exception e) {}
        return 0;
    }

    /**
     * Recomputes permission statuses and flags, then publishes the home summary with postValue,
     * which is valid from any thread, and finally rebinds every adapter.
     */
    public void refreshPermissions() {
        try {
            if (permissionViewModel != null) {
                permissionViewModel.refreshStatuses();
                permissionViewModel.computeGrantedFlags();
                permissionViewModel.getSummaryLive().postValue(permissionViewModel.computeHomeSummary());
            }
            if (adaptersByKey != null) {
                for (PreferenceCardAdapter adapter : adaptersByKey.values()) {
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Launches a robot skill only while the activity is alive, the robot is in status 2 and the
     * user is logged in; login is checked after the status so an unavailable robot shows its toast
     * first.
     */
    public void launchAiSkill(long linkId, int linkType) {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            RobotProfile item = linkRepository.getRobotInfo(linkId, linkType);
            if (item == null || item.getStatus() != 2) {
                ToastUtils.showText(getActivity(), "该助理暂时无法提供服务");
                return;
            }
            if (!ensureLoggedIn()) {
                return;
            }
            ChatRobotSkill skill = ChatRobotSkill.fromRobot(item);
            skill.setRobotRepository(linkRepository);
            skill.setSourcePage(getActivity().getTrackerPageName());
            skill.perform(getActivity(), null);
        }
    }

    /**
     * Starts the app whose package name is in the link URL, with a toast when it has no launch
     * intent or the start fails.
     */
    public void openMeituanApp(PreferenceDataItem.LinkData linkData) {
        try {
            String packageName = linkData.getUrl();
            Intent launchIntent = getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                ToastUtils.showText(getActivity(), "未安装美团APP");
            } else {
                getActivity().startActivity(launchIntent);
            }
        } catch (Exception e) {
            ToastUtils.showText(getActivity(), "无法打开美团APP，请手动打开");
        }
    }

    /**
     * Nothing happens without the assistant service; a running service opens the panel itself,
     * otherwise the panel is started as a component from this screen.
     */
    public void openQuickPanel(Bundle bundle) {
        if (TalkbackplusApplication.getAssistantService() != null) {
            if (TalkbackplusApplication.getAssistantService().getState() == AssistantService.STATE_RUNNING) {
                TalkbackplusApplication.getAssistantService().openQuickPanel(bundle);
                // A panel that is already the top component is finished with "replace" so the
                // newly opened one takes its place.
                if (getActivity() != null && ComponentManager.getTopComponent() instanceof QuickPanelOverlay) {
                    ((QuickPanelOverlay) ComponentManager.getTopComponent()).finish("replace");
                }
            } else {
                // The bundle's extras, such as awake_by or clip_data, are carried into the
                // component intent when present.
                if (getActivity() != null) {
                    Intent intent = new Intent(getApplication(), QuickPanelOverlay.class);
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    ComponentManager.startComponent(getActivity(), intent);
                }
            }
        }
    }

    /**
     * Asks the launcher to pin a quick panel shortcut with id quick_panel and the panel icon;
     * nothing happens without an attached screen.
     */
    public void pinQuickPanelShortcut() {
        if (getActivity() == null) {
            return;
        }
        ShortcutPinHelper.pinShortcut(getActivity(), "quick_panel",
                "助手面板", Icon.createWithResource(getApplication(), IdRes2.ic_quick_panel));
        ShortcutManager shortcutManager = getApplication().getSystemService(ShortcutManager.class);
    }
}
