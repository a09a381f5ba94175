/*
 * Runs the market home screen: a two-tab shortcut list, plus search, submit, help and back
 * buttons, and two contact buttons wired from a group list. The view binding is inflated once and
 * reused if the view is recreated. Work is deferred to main-thread idle handlers. onStart queues
 * loadGroupList, which returns a cached JSON array from LocalConfigManager, or fetches through
 * ApiClient at most once an hour, and then posts bindGroupClickListeners to the UI thread.
 * onResume queues initShortcutList only when the account uid has changed, and EventBus refresh
 * events, registered in onAttach and dropped in onDestroy, reload the checked tab.
 */
package market.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.service.AccountManager;
import app.api.ApiClient;
import app.resources.ResourceIds;
import app.resources.StyleRes;
import app.util.FeatureGate;
import app.util.LocalConfigManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.accessibility.talkback.databinding.FragmentMarketHomeBinding;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsatro.activity.WebViewActivity;

import java.util.concurrent.CompletableFuture;

import router.Router;

import tracking.TrackablePage;

import market.MarketShortcutListView;

import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import event.Event;

public class MarketHomeFragment extends Fragment implements TrackablePage {
  /**
   * Created lazily in initShortcutList and null until then, which is why onTabChanged ignores tab
   * changes that come earlier.
   */
  public MarketShortcutListView shortcutListView;
  /**
   * Last account uid seen by onResume; it starts null, so the first resume with a non-null uid
   * queues the shortcut list setup.
   */
  public String lastClipboardKey;

  /**
   * Set in onAttach only when the context is an Activity; used for system services, toasts,
   * intents and the list view.
   */
  public Activity activity;

  /**
   * Kept across onCreateView calls so the listeners and button visibility below are set up only on
   * first inflation.
   */
  public FragmentMarketHomeBinding binding;

  public final String TAG = "MarketHomeFragment";

    /**
     * Walks the group list and wires the contact button whose key matches: qq sets
     * btnSwitchService and weixin sets btnSwitchServiceResolve, while other keys are skipped. A
     * null or empty list leaves any earlier listeners in place. Each element must be an object
     * with a key field, or the loop throws.
     */
    private void bindGroupClickListeners(JsonArray items) {
      if (items != null && items.size() > 0) {
        for (com.google.gson.JsonElement element : items) {
          JsonObject item = element.getAsJsonObject();
          String key = item.get("key").getAsString();
          if ("qq".equals(key)) {
            binding.btnSwitchService.setOnClickListener(v -> copyQqNumber(item, v));
          } else if ("weixin".equals(key)) {
            binding.btnSwitchServiceResolve.setOnClickListener(v -> copyWeixinNumber(item, v));
          }
        }
      }
  }

    /**
     * Key and value are read again at click time and handed to copyAndOpenApp, where the key, not
     * this method, picks the toast and app.
     */
    private void copyQqNumber(JsonObject item, View view) {
      String key = item.get("key").getAsString();
      String value = item.get("value").getAsString();
      copyAndOpenApp(key, value);
  }

  /**
   * Same path as copyQqNumber; a weixin item reaches the weixin branch of copyAndOpenApp only
   * through its key.
   */
  private void copyWeixinNumber(JsonObject item, View view) {
      String key = item.get("key").getAsString();
      String value = item.get("value").getAsString();
      copyAndOpenApp(key, value);
  }

  @Override
  public String getTrackerPageName() {
    return "market_home";
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    // Stays registered until onDestroy, so events can arrive while detached;
    // onMarketShortcutRefresh guards on the activity before touching the list.
    EventBus.getDefault().register(this);

    if (context instanceof Activity) {
      activity = (Activity) context;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(
    @NonNull LayoutInflater inflater,
    @Nullable ViewGroup container, @Nullable Bundle savedInstanceState
  ) {
    // A recreated view reuses the existing binding instead of inflating again.
    if (binding == null) {
      binding = FragmentMarketHomeBinding.inflate(inflater, container, false);
      binding.btnSubtitle.setOnClickListener(this::onSearchClick);
      binding.btnServiceResolve.setOnClickListener(this::onShortcutSubmitClick);
      binding.btnDataCollect.setOnClickListener(MarketHomeFragment::onHelpClick);
      binding.btnScenarioGroup.setOnCheckedChangeListener(this::onTabChanged);

      // The gate controls only visibility; the click listeners for these two buttons come later
      // from the group list.
      if (FeatureGate.isEnabled()) {
        binding.btnSwitchService.setVisibility(View.VISIBLE);
        binding.btnSwitchServiceResolve.setVisibility(View.VISIBLE);
      } else {
        binding.btnSwitchService.setVisibility(View.GONE);
        binding.btnSwitchServiceResolve.setVisibility(View.GONE);
      }

      binding.btnIcon.setOnClickListener(this::onBackClick);
    }

    return binding.getRoot();
  }

  private void onBackClick(View view) {
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMarketShortcutRefresh(Event<Bundle> e) {
    // Ignores events when there is no activity or it is finishing; only the shortcut refresh
    // action reloads the currently checked tab.
    if (getActivity() != null && !requireActivity().isFinishing()) {
      if (e.getAction().equals("MESSAGE_ON_SHORTCUT_REFRESH")) {
        updateTabSelection(binding.btnScenarioGroup.getCheckedRadioButtonId());
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A resume under the same uid does nothing, so returning to the screen does not queue another
    // setup or reload.
    if (AccountManager.getUid().equals(lastClipboardKey)) {
      return;
    }
    lastClipboardKey = AccountManager.getUid();
    Looper.getMainLooper().getQueue().addIdleHandler(this::refreshShortcutListOnIdle);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Queued on every start; the hourly window in fetchGroupList decides whether the network is
    // used.
    Looper.getMainLooper().getQueue().addIdleHandler(this::refreshGroupListOnIdle);
  }

  private boolean refreshGroupListOnIdle() {
    loadGroupList();
    // Returning false removes this idle handler after a single run; the same holds for
    // refreshShortcutListOnIdle.
    return false;
  }

  private boolean refreshShortcutListOnIdle() {
    initShortcutList();
    return false;
  }

  /**
   * On the first call, the field is assigned before the scenario tab is checked. The check fires
   * onTabChanged only when the checked id actually changes, and onTabChanged then passes the null
   * guard into updateTabSelection. Later calls just reload whichever tab is checked.
   */
  public final void initShortcutList() {
    if (shortcutListView == null) {
      shortcutListView = new MarketShortcutListView(activity);
      shortcutListView.setRecyclerView(binding.btnServiceList);
      binding.btnScenarioGroup.check(ResourceIds.btnScenarioTab);
      getLifecycle().addObserver(shortcutListView);
    } else {
      updateTabSelection(binding.btnScenarioGroup.getCheckedRadioButtonId());
    }
  }

  public final void onSearchClick(View v) {
    Intent intent = new Intent(activity, MarketSearchActivity.class);
    startActivity(intent);
  }

  /**
   * Tab changes made before initShortcutList has built the list are dropped.
   */
  public final void onTabChanged(RadioGroup group, int checkedId) {
    if (shortcutListView == null) {
      return;
    }
    updateTabSelection(checkedId);
  }

  /**
   * Each tab calls addShortcut with a null first argument and its own field string, collect_num
   * for the scenario tab and publish_time for the data collect tab, then refreshes the list and
   * gives the chosen tab the selected text style. Any other id changes nothing.
   */
  public final void updateTabSelection(int tabId) {
    if (tabId == ResourceIds.btnScenarioTab) {
      shortcutListView.addShortcut(null, "collect_num", 0, 1);
      shortcutListView.refreshList();
      binding.btnScenarioTab.setTextAppearance(StyleRes.tabTextSelected);
      binding.btnDataCollectTab.setTextAppearance(StyleRes.tabTextNormal);
    } else if (tabId == ResourceIds.btnDataCollectTab) {
      shortcutListView.addShortcut(null, "publish_time", 0, 1);
      shortcutListView.refreshList();
      binding.btnScenarioTab.setTextAppearance(StyleRes.tabTextNormal);
      binding.btnDataCollectTab.setTextAppearance(StyleRes.tabTextSelected);
    }
  }

  private void onShortcutSubmitClick(View v) {
    // Relies on initShortcutList having run; navigation to the submit route happens only when
    // checkLogin returns true.
    boolean sensitive = shortcutListView.checkLogin();
    if (sensitive) {
      Router.getInstance().build("/market/shortcutSubmit").navigation(getContext());
    }
  }

  public static void onHelpClick(View v) {
    WebViewActivity.startProcessGuide(v.getContext());
  }


    /**
     * Failure path of fetchGroupList: it clears the cache and yields null, so the future still
     * completes normally and bindGroupClickListeners leaves the buttons unchanged.
     */
    public static JsonArray onGroupListError(Throwable error) {
        LocalConfigManager.putString("rpa_chat_group_list", "");
        return null;
  }

    /**
     * Stores a non-empty response as JSON for calls inside the next hour, blanks the cache for a
     * null or empty response, and passes the response on unchanged.
     */
    public static JsonArray cacheGroupList(Gson gson, JsonArray response) {
        if (response != null && response.size() > 0) {
          LocalConfigManager.putString("rpa_chat_group_list", gson.toJson(response));
        } else {
          LocalConfigManager.putString("rpa_chat_group_list", "");
  }
        return response;
  }

    public void loadGroupList() {
        // thenAccept may run on the thread that completes the future, which is why
        // onGroupListLoaded posts to the view.
        fetchGroupList().thenAccept(this::onGroupListLoaded);
  }

  /**
   * Static, so the hourly window is shared by every instance in the process; the initial 0 lets
   * the first call fetch.
   */
  public static long lastFetchTime = 0; // 记录上次获取时间

    /**
     * Reads the cache first so it can be returned inside the window; unparseable JSON is swallowed
     * and leaves cached as null.
     */
    public CompletableFuture<JsonArray> fetchGroupList() {
      Gson gson = new Gson();
    JsonArray cached = null;
    try {
      String cacheStr = LocalConfigManager.getString("rpa_chat_group_list", "");
      if (!TextUtils.isEmpty(cacheStr)) {
        cached = gson.fromJson(cacheStr, JsonArray.class);
      }
    } catch (Exception ignore) {}

    // 1. 判断距离上次获取是否超过1小时
    long now = System.currentTimeMillis();
    // Example: 30 minutes after the last fetch, now - lastFetchTime is 1,800,000 ms, which is
    // under 3,600,000, so only the cache, possibly null, comes back. The timestamp is set before
    // the request, so a failed request also starts a new hour.
    if (now - lastFetchTime < 60 * 60 * 1000) {
      // 1小时内，只返回缓存
      return CompletableFuture.completedFuture(cached);
    }

    // 2. 超过1小时，发起网络请求
    lastFetchTime = now;
      // On success the response is cached; on any failure onGroupListError turns the error into
      // null.
      return ApiClient.getInstance().fetchGroupMessages()
        .thenApply(response -> cacheGroupList(gson, response))
        .exceptionally(MarketHomeFragment::onGroupListError);
  }

    private void onGroupListLoaded(JsonArray items) {
      // Posting to the root view runs the listener wiring on the UI thread.
      binding.getRoot().post(() -> bindGroupClickListeners(items));
  }

    /**
     * The clip label is a fixed prefix plus the key. Any exception, including a null activity,
     * makes this return false, and copyAndOpenApp then stops.
     */
    public final boolean copyToClipboard(String msg, String content) {
      try {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("hci_join_group_" + msg, content);
        clipboard.setPrimaryClip(clip);
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * 显示微信已复制提示
     */
    public final void showWeixinCopiedToast() {
        showToast("微信号已复制");
    }

    /**
     * 显示QQ已复制提示
     */
    public final void showQqCopiedToast() {
        showToast("QQ号已复制");
    }

    public final void showToast(String string) {
        // The toast goes through the main component API only while the assistant mode is running
        // and that API exists; otherwise a short Toast is shown on the activity.
        if(TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().showToast(string);
            } else {
                Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开微信
     */
    public final void openWeixin() {
        try {
            // Any failure to resolve or start the launch intent is swallowed, so nothing opens and
            // no message is shown.
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            startActivity(launch);
        } catch (Exception ignore) {}
    }

    /**
     * 打开QQ
     */
    public final void openQq() {
        try {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
            startActivity(launch);
        } catch (Exception ignore) {}
    }

    /**
     * Nothing follows a failed copy. After a successful copy, weixin shows its toast and then
     * opens its app, qq does the same, and any other key is copied without feedback.
     */
    public final void copyAndOpenApp(String key, String value) {
        boolean success = copyToClipboard(key, value);
        if (success) {
            if ("weixin".equals(key)) {
                showWeixinCopiedToast();
                openWeixin();
            } else if ("qq".equals(key)) {
                showQqCopiedToast();
                openQq();
            }
        }
    }
}
