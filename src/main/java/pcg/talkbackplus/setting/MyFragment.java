/*
 * Shows the "me" tab: a header with the signed-in user, a usage-stats block and a fixed list of
 * setting rows. onCreate builds the rows, and onCreateView binds them through a QuickAdapter whose
 * taps go to handleItemClick. Each onResume waits 200 ms, then refreshAll rereads the account
 * header and, if signed in, fetches stats off the main thread. The result is posted back to the
 * main thread for bindStats. An EventBus subscription, registered in onAttach and removed in
 * onDestroy, rebinds the rows when an app-update message arrives. onStart and onStop share a
 * preference key to time each visit.
 */
package pcg.talkbackplus.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.TrackerManager;
import app.api.ApiClient;
import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.service.AccountManager;
import app.service.AppUpdateStore;
import app.util.DeviceUtils;
import app.util.FeatureGate;
import app.util.FileProviderUtils;
import app.util.ImageLoader2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.gson.JsonObject;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.HorizontalDividerDecoration;

import guide.AccessibilityGuideController;

import router.Router;

import tracking.TrackablePage;

import event.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.view.AboutUsActivity;

import scanner.ui.UserGratuityActivity;

public class MyFragment extends Fragment implements TrackablePage {
    public final String logTag = "MyFragment";

    /**
     * Host activity cast in onAttach; bindStats, shareApp, onUserCenterClick and
     * SkillCountClickListener use it, so it must be set before any of them run.
     */
    public BaseActivity baseActivity;
    /**
     * Created in onCreate; the row binder reads it on every bind of the "about" row to decide
     * whether to show the update badge.
     */
    public AppUpdateStore updateChecker;
    public RecyclerView.Adapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Built once in onCreate and handed to the adapter; list order is display order, and each
     * row's key selects the action in handleItemClick.
     */
    public List<QuickAdapter.ListItemModel> items;

    /**
     * Only released here: if it is non-null, onDestroy unbinds its guide service and clears it.
     */
    public AccessibilityGuideController loadTask;

    public AccountManager accountManager;

    public MyFragment() {
        // Required empty public constructor
    }

    // 统计信息布局
    public LinearLayout statsLayout;
    // 使用功能次数布局
    public LinearLayout skillCountLayout;
    // 节约时间布局
    public LinearLayout timeLayout;
    // 使用天数
    public TextView daysText;
    // 使用功能次数
    public TextView countText;
    // 节约时间
    public TextView timeText;

    /**
     * Kept from onCreateView so the delayed refreshAll in onResume can find the header views
     * again.
     */
    public View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, or this cast throws ClassCastException at attach time.
        baseActivity = (BaseActivity) context;
        baseActivity.setPageName(getTrackerPageName());
        baseActivity.setAuthority(FileProviderUtils.getAuthority(context));
        accountManager = new AccountManager(baseActivity.getApplicationContext());

        // EventBus throws if the same subscriber registers twice, so the check matters when the
        // fragment is attached again without being destroyed; onDestroy undoes this.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setStatusBarColor(Color.parseColor("#27C393"));
        items = new ArrayList<>();
        // Type 2 marks a row as tappable in the adapter; the "report" row is added only while
        // FeatureGate is enabled, so positions after it shift by one when it is off.
        items.add(new QuickAdapter.ListItemModel("question", "常见问题", 2, IdRes2.icQuestion));
        if (FeatureGate.isEnabled()) {
            items.add(new QuickAdapter.ListItemModel("report", "问题反馈", 2, IdRes2.icReport));
        }
        items.add(new QuickAdapter.ListItemModel("gratuity", "打赏", 2, IdRes2.icGratuity));
        items.add(new QuickAdapter.ListItemModel("share", "分享", 2, IdRes2.icShare));
        items.add(new QuickAdapter.ListItemModel("about", "关于", 2, IdRes2.icAbout));

        updateChecker = new AppUpdateStore(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(StringRes.fragmentMy, container, false);

        statsLayout = view.findViewById(ResourceIds.statsLayout);
        skillCountLayout = view.findViewById(ResourceIds.skillCountLayout);
        timeLayout = view.findViewById(ResourceIds.savedTimeLayout);

        daysText = view.findViewById(ResourceIds.usedDaysText);
        countText = view.findViewById(ResourceIds.skillCountText);
        timeText = view.findViewById(ResourceIds.savedTimeText);

        recyclerView = view.findViewById(ResourceIds.settingsList);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Binds each row to the setting item layout; click handling, arrow visibility and the
        // badge are all reset per bind because holders are recycled between rows.
        adapter = new QuickAdapter<QuickAdapter.ListItemModel>(items) {
            @Override
            public int getLayoutId(int viewType) {
                return StringRes.itemSetting;
            }

            private void handleClick(QuickAdapter.ListItemModel item, int position, View itemView) {
                handleItemClick(item, position);
            }

            @Override
            public void convert(QuickAdapter.VH holder, QuickAdapter.ListItemModel listItemModel, int position) {
                // An icon id of 0 means no icon, and the icon view is then left untouched.
                if (listItemModel.getIcon() != 0) {
                    holder.setImageRes(ResourceIds.itemIcon, listItemModel.getIcon());
                }
                TextView textView = holder.itemView.findViewById(ResourceIds.itemValue);

                textView.setText(listItemModel.getValue());
                holder.setText2(ResourceIds.itemText, listItemModel.getText());

                // Non-tappable rows get their listener cleared, so a recycled holder never keeps
                // the previous row's click action.
                if (listItemModel.getType() == 2) {
                    // The position captured at bind time is what handleItemClick receives and
                    // reports.
                    holder.itemView.setOnClickListener(itemView -> handleClick(listItemModel, position, holder.itemView));
                    holder.itemView.setClickable(true);
                } else {
                    holder.itemView.setOnClickListener(null);
                    holder.itemView.setClickable(false);
                }

                holder.findView(ResourceIds.itemArrow).setVisibility(listItemModel.isShowRightIcon() ? View.VISIBLE : View.GONE);

                TextView badgeText = holder.findView(ResourceIds.itemBadge);
                // Only the "about" row can show the update badge; every other key hides and
                // empties it, so a recycled badge never leaks onto another row.
                switch (listItemModel.getKey()) {
                    case "about":
                        if (updateChecker.hasNewVersion()) {
                            badgeText.setVisibility(View.VISIBLE);
                            badgeText.setText(" 有更新 ");
                        } else {
                            badgeText.setVisibility(View.GONE);
                            badgeText.setText("");
                        }
                        break;
                    default:
                        badgeText.setVisibility(View.GONE);
                        badgeText.setText("");
                        break;
                }
            }

        };
        recyclerView.setAdapter(adapter);
        // Converts 24 dp to pixels for the divider's left and right insets.
        int paddingLeft = DeviceUtils.dpToPx(getContext(), 24);
        int paddingRight = DeviceUtils.dpToPx(getContext(), 24);

        HorizontalDividerDecoration decoration = new HorizontalDividerDecoration(getContext());
        decoration.setPadding(paddingLeft, 0, paddingRight, 0);
        decoration.setDividerHeight(3);

        // Runs on the fresh view before rootView is stored; it only wires the avatar and user-info
        // taps.
        bindClickListeners(view);
        rootView = view;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onAttach so the bus no longer delivers to a destroyed
        // fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (loadTask != null) {
            loadTask.unbindGuideService();
            loadTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from login or another screen rereads the account
        // header and refetches stats after a 200 ms delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshAll(), 200);
    }

    private void bindStats(JsonObject object) {
        // A null response hides the whole stats block; the sections below update only their own
        // parts.
        if (object != null) {
            statsLayout.setVisibility(View.VISIBLE);

            /* 拿天数*/
            UserInfo userInfo = new AccountManager(baseActivity).readStoredAccount();
            if (userInfo != null && userInfo.getRegTime() != 0) {
                // Whole days since registration with the remainder dropped: a registration 3 days
                // and 5 hours ago gives 3 and shows "3天".
                long days = (System.currentTimeMillis() - userInfo.getRegTime()) / 1000 / 60 / 60 / 24;
                daysText.setText(String.valueOf(days) + "天");
            }

            // 拿功能使用次数: 总次数
            try {
                List<SkillUseCountActivity.UsageItem> usageCount = SkillUseCountActivity.parseUsageCounts(baseActivity, object);
                // Sums every item's count, so counts 3 and 5 show "8次"; the size check keeps the
                // reduce Optional from being empty. An empty list shows "0", and any parse failure
                // blanks the text.
                if (usageCount.size() > 0) {
                    countText.setText(String.valueOf(usageCount.stream().map(item -> item.count).reduce(Integer::sum).get()) + "次");
                } else {
                    countText.setText("0");
                }
            } catch (Exception e) {
                countText.setText("");
            }
            // 拿功能使用次数：点击事件
            skillCountLayout.setOnClickListener(new SkillCountClickListener(this,object));

            // 拿节约时间
            if (object.get("time") != null && !object.get("time").isJsonNull() && !"".equals(object.get("time").getAsString())) {
                timeText.setText(object.get("time").getAsString() + "秒");
                timeLayout.setVisibility(View.VISIBLE);
            } else {
                timeLayout.setVisibility(View.GONE);
            }
        } else {
            statsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 记录开始startTime
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the visit start time; onStop reads and removes this key to compute the stay
        // duration.
        editor.putLong("setting_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();

        // 记录结束endTime
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // If the key is missing, the start time falls back to 0, and the duration becomes the
        // whole epoch time in seconds.
        long startTime = sharedPreferences.getLong("setting_start_time", 0);

        Long endTime = Calendar.getInstance().getTimeInMillis();
        // Elapsed milliseconds as fractional seconds: a start of 1000000 and an end of 1004500
        // give 4.5, reported as "4.5".
        Double duration = ((double) endTime - (double) startTime) / 1000;

        Map<String, Object> extra = new HashMap<>();
        extra.put("start_time", startTime);
        extra.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "settings", "duration", duration.toString() , extra);
        // Records this page as the source for whatever screen is tracked next, and clears the
        // start key so a stale value is not reused.
        editor.putString("page_source", "settings");
        editor.remove("setting_start_time");
        editor.apply();
    }

    @Override
    public String getTrackerPageName() {
        return "me";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    public void onUpdateUiRefresh(Event<Bundle> event) {
        // Events that arrive while the fragment is not resumed are dropped; the badge then catches
        // up only when the rows are bound again.
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (event.getType().equals("MESSAGE_ON_UPDATE_APP")) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public final void handleItemClick(QuickAdapter.ListItemModel listItemModel, int position) {
        // Guards against taps landing after the fragment has left its activity, since every branch
        // needs one.
        if (getActivity() == null) return;

        // for trackers
        Map<String, Object> extra = new HashMap<>();
        extra.put("pos", position + 1);
        // Reports the tapped row's label under this page's name before acting on the key.
        TrackerManager.trackUiEvent("ScanTracker", "1044", getTrackerPageName(), "click", listItemModel.getText(), new HashMap<>());

        // Keys not listed here do nothing; only the keys added in onCreate come from this list.
        switch (listItemModel.getKey()) {
            case "question":
                WebViewActivity.startFaq(getActivity());
                break;
            case "gratuity":
                Intent intent = new Intent(getActivity(), UserGratuityActivity.class);
                startActivity(intent);
                break;
            case "report":
                Router.getInstance().build("/helper/report").navigation(getActivity());
                break;
            case "about":
                Intent aboutUsActivity = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(aboutUsActivity);
                break;
            case "share":
                shareApp();
                break;
            case "switch_input":
                // Opens the system keyboard picker; no result comes back to this fragment.
                InputMethodManager imeManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
                break;
            case "scan_preference":
                Router.getInstance().build("/setting/scan_preference").navigation(getActivity());
                break;
            case "permission":
                Intent permissionActivity = new Intent(getActivity(), PermissionActivity.class);
                startActivity(permissionActivity);
                break;
            case "user":
                Router.getInstance().build("/user/center").navigation(getActivity());
                break;
        }
    }

    private void refreshAll() {
        updateUserInfo(rootView);
        loadStats();
    }


    public final void shareApp() {
        baseActivity.applyPageModel();
    }

    public final void onUserCenterClick(View view) {
        // An empty uid means signed out: the tap goes to login, tagged with this page and the
        // main-tab path, and otherwise it opens the user center.
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            TrackerManager.trackUiEvent("ScanTracker", "1044", getTrackerPageName(), "click", "login", new HashMap<>());
            Router.getInstance().build("/user/login").withString("from_page", getTrackerPageName())
                    .withString("from_path", "/main/tab")
                    .navigation(baseActivity);
        } else {
            TrackerManager.trackUiEvent("ScanTracker", "1044", getTrackerPageName(), "click", "个人中心", new HashMap<>());
            Router.getInstance().build("/user/center")
                    .navigation(baseActivity);
        }
    }

    public final void bindClickListeners(View rootView) {
        ImageView iv = rootView.findViewById(ResourceIds.userAvatar);
        LinearLayout ll = rootView.findViewById(ResourceIds.userInfoLayout);
        // The avatar and the info block share one handler, so both behave the same whether or not
        // the user is signed in.
        iv.setOnClickListener(this::onUserCenterClick);
        ll.setOnClickListener(this::onUserCenterClick);

    }


    public final void updateUserInfo(View rootView) {
        TextView tv = rootView.findViewById(ResourceIds.userName);
        TextView tv_subtitle = rootView.findViewById(ResourceIds.userSubtitle);
        ImageView iv = rootView.findViewById(ResourceIds.userAvatar);
        // Signed out: shows the login prompt, the subtitle and the default avatar.
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            tv.setText(ResourceIds.loginPrompt);
            tv_subtitle.setVisibility(View.VISIBLE);
            iv.setImageResource(IdRes2.defaultAvatar);
        } else {
            UserInfo info = AccountManager.getCurrentAccount();
            if (info != null) {
                if (!TextUtils.isEmpty(info.getName())) {
                    tv.setText(info.getName());
                } else {
                    // With no name set, the label comes from the phone number's last four digits,
                    // via formatUserName.
                    tv.setText(formatUserName(info.getPhone()));
                }
            } else {
                // With a uid but no stored account, it returns before touching the subtitle or
                // avatar, so whatever they showed before stays.
                return;
            }
            tv_subtitle.setVisibility(View.GONE);
            // The key passed to the portrait loader changes every 180000 ms: at 360000 ms it is
            // "2", and at 540000 ms it is "3".
            ImageLoader2.getInstance().loadAccountPortrait(System.currentTimeMillis() / (60000 * 3) + "", iv);
        }
    }

    public final String formatUserName(String phone) {
        // Needs at least 7 characters: "13812345678" becomes "用户5678", while an empty or shorter
        // value gives "未绑定".
        if (!TextUtils.isEmpty(phone) && phone.length() >= 4 + 3) {
            return "用户" + phone.substring(phone.length() - 4);
        } else {
            return "未绑定";
        }
    }

    public void loadStats() {
        // Bound to the main looper, so the fetch callback can hand its result back to the UI
        // thread whichever thread it completes on.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        if (!isLoggedIn()) {
            statsLayout.setVisibility(View.GONE);
        } else {
            CompletableFuture<JsonObject> completableFuture = ApiClient.getInstance().fetchSkillUseInfo();
            // thenAccept runs only on success; if the future fails, nothing is bound and the stats
            // keep their previous state.
            completableFuture.thenAccept((responseBody) -> {
                postBindStats(uiHandler, responseBody);
            });
        }
    }

    private void postBindStats(Handler uiHandler, JsonObject responseBody) {
        // bindStats touches views, so it must run on the main thread rather than the future's
        // completion thread.
        uiHandler.post(() -> bindStats(responseBody));
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(AccountManager.getUid());
    }
}
