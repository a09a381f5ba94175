/*
 * Shows a list of selectable codes for one category, split into a recommended section filled from
 * the device location and a sorted full list, and sends a tapped row to the category's distribute
 * screen. Shortcuts come from the activity's shared view model. When its loading flag turns false,
 * an idle task calls refreshItems, which builds the rows once and then starts a location request.
 * Index 1 holds the location row, or the matches that replace it; location results, permission
 * denial and failures all edit that index and notify the adapter.
 */
package scanner.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics.TrackerManager;
import app.resources.ResourceIds;
import app.resources.StringRes;
import router.Router;
import app.sensor.LocationProvider;
import tracking.TrackablePage;
import app.util.DeviceUtils;
import app.util.PermissionUtils;
import app.util.RomInfo;

import com.amap.api.location.AMapLocation;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.SinglePageActivity;
import com.velsatro.db.model.MenuShortcut;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import scanner.viewmodel.DisplayShortcutViewModel;
import scanner.viewmodel.PermissionViewModel;

/**
 * Also reports its time on screen, from onStart to onStop, and gives a page name for tracking.
 */
public class DisplayCodeLocationFragment extends Fragment implements TrackablePage {
    public static final int DEFAULT_INDEX = 0;
    public View rootView;
    public AppCompatActivity activity;
    public DisplayShortcutViewModel shortcutViewModel;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public DisplayCodeAdapter adapter;
    /**
     * Read from the "category" argument in refreshItems, default 0. It picks the shortcut query,
     * the titles and the navigation target.
     */
    public int category;
    /**
     * Set when the user is sent to system settings. onStart then requests location if permission
     * has been granted by the time the user returns.
     */
    public boolean locateOnStart;
    public ActivityResultLauncher<String> permissionLauncher;
    /**
     * Row models in display order, as built by buildItems. Index 1 is the location slot, and the
     * row keyed "list" heads the full list.
     */
    public List<QuickAdapter.ListItemModel> items;
    /**
     * Created once in the constructor, so the same instance is passed to observe. It reacts to the
     * view model's loading flag.
     */
    public Observer<Boolean> shortcutObserver;
    public PermissionViewModel permissionViewModel;

    public DisplayCodeLocationFragment() {
        // Required empty public constructor
        shortcutObserver = this::onLoadingChanged;
    }

    /**
     * Runs with the queried shortcuts. It builds the rows and installs a fresh adapter before
     * asking for a location, because applyLocation drops results while items has fewer than two
     * rows.
     */
    private void setupAdapter(List<MenuShortcut> menuShortcuts) {
        items = buildItems(menuShortcuts);

        adapter = new DisplayCodeAdapter(items);
        recyclerView.setAdapter(adapter);

        requestLocation();
    }

    /**
     * Idle-handler callback. Returning false removes it from the main queue, so each registration
     * refreshes once.
     */
    private boolean onIdleRefresh() {
        refreshItems();
        return false;
    }

    /**
     * Mirrors the loading flag on the spinner. Once loading ends, the refresh waits until the main
     * queue is idle.
     */
    private void onLoadingChanged(Boolean loading) {
        refreshLayout.setRefreshing(loading);
        if (!loading)
            Looper.getMainLooper().getQueue().addIdleHandler(this::onIdleRefresh);
        return;
    }

    /**
     * Callback of permissionLauncher. A grant starts the location request; a denial shows the
     * failure text with error type 1.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted)
            requestLocation();
        else
            showLocateError(1, null);
    }

    /**
     * Swipe refresh is disabled in onCreateView. If it does fire, the spinner stops here only once
     * the menu is downloaded.
     */
    private void onRefresh() {
        if (this.shortcutViewModel.isMenuDownloaded())
            refreshLayout.setRefreshing(false);
    }

    /**
     * Rewrites row 1 in place. Without permission, its non-empty desc makes bindDetail show the
     * settings link; with permission, the desc is empty and the link is hidden. Nothing happens
     * while fewer than two rows exist.
     */
    private void showLocationFailed() {
        if (items != null && items.size() > 1) {
            items.get(1)
                    .setText(hasLocationPermission() ? "定位失败" : "定位失败，请")
                    .setDesc(hasLocationPermission() ? "" : "打开定位权限");
            adapter.notifyItemChanged(1);
        }

    }

    /**
     * Queued from onResume. Lets the permission view model sync its status once the main queue is
     * idle, then removes itself by returning false.
     */
    private boolean requestPermissionIdle() {
        if (this.permissionViewModel != null)
            this.permissionViewModel.syncAllStatus(this);
        return false;
    }

    /**
     * The list edit is posted to the main looper, so items and the adapter are changed on the UI
     * thread whatever thread delivers the location.
     */
    private void onLocationReceived(AMapLocation location) {
        new Handler(Looper.getMainLooper()).post(() -> this.applyLocation(location));
        return;
    }

    /**
     * Used by exceptionally: any exceptional completion of the location future shows the failure
     * text with type 2.
     */
    private Void onLocationError(Throwable throwable) {
        this.showLocateError(2, throwable);
        return null;
    }

    /**
     * Compares the first three characters of the adCode with those of the key's first comma field,
     * which must be longer than three. Example: adCode 310115 and key 310000,A match on 310. Keys
     * 0 and 10 never match, and neither does a null or shorter adCode.
     */
    public static boolean matchesAdCode(String adCode, QuickAdapter.ListItemModel item) {
        if (adCode == null || adCode.length() < 3)
            return false;

        String code = item.getKey().split(",")[0];
        return code.length() > 3 && code.substring(0, 3).equals(adCode.substring(0, 3));
    }

    public static String keyOf(QuickAdapter.ListItemModel item) {
        return item.getKey();
    }

    /**
     * Always inserts at index 1, so inserting several matches one by one leaves them in reverse
     * order.
     */
    private void insertItem(QuickAdapter.ListItemModel item) {
        items.add(1, item);
        adapter.notifyItemInserted(1);
    }

    /**
     * Finds the "list" header and keeps the rows from it onward whose key matches the adCode. It
     * then replaces the slot between index 1 and that header with the matches. Example:
     * [recommend, location, list, A, B, report] with A matching gives listCount 2. One removal
     * drops the location row and A is inserted, giving [recommend, A, list, A, B, report].
     */
    private void applyLocation(AMapLocation location) {
        // Needs the location row at index 1; if the rows are not built yet, the location is
        // dropped.
        if (items == null || items.size() <= 1)
            return;

        String adCode = location.getAdCode();
        // Index of the "list" header, which is also the number of rows before it.
        int listCount = items.stream()
                .map(DisplayCodeLocationFragment::keyOf)
                .collect(Collectors.toList())
                .indexOf("list");
        List<QuickAdapter.ListItemModel> result = items.subList(listCount, items.size()).stream()
                .filter(item -> matchesAdCode(adCode, item))
                .collect(Collectors.toList());

        if (result.size() > 0) {

            // replace the location row and any earlier matches with the matching codes
            for (int i = 1; i < listCount; i++) {
                items.remove(1);
                adapter.notifyItemRemoved(1);
            }

            result.forEach(item -> insertItem(item));
        } else {
            // With no match, the location row stays but its text is replaced.
            items.get(1).setText("无");
            adapter.notifyItemChanged(1);
        }

    }

    /**
     * Called once loading ends. It reuses already built rows under a new adapter, or runs the
     * async query when none exist yet, and in both cases sets the title from the category.
     */
    public final void refreshItems() {
        Bundle args = this.getArguments();
        // Missing arguments fall back to an empty Bundle, so category becomes 0.
        if (args == null) {
            args = new Bundle();
        }
        this.category = args.getInt("category", 0);

        // Rebuilding from items keeps any location matches already inserted and does not start a
        // new location request.
        if (this.items != null) {
            this.adapter = new DisplayCodeAdapter(this.items);
            this.recyclerView.setAdapter(this.adapter);
        } else
            this.shortcutViewModel
                    .queryMenuShortcuts(this.category)
                    .thenAccept(this::setupAdapter);

        this.activity.setTitle(this.shortcutViewModel.getCategoryTitle(category) + "选择");
    }

    /**
     * Static forwarders through which the inner adapter sets state on, or calls into, its outer
     * fragment.
     */
    public static void setLocateOnStart(DisplayCodeLocationFragment fragment, boolean flag) {
        fragment.locateOnStart = flag;
    }

    public static void selectCode(DisplayCodeLocationFragment fragment, String key) {
        fragment.saveCode(key);
    }

    public static void openFeedback(DisplayCodeLocationFragment fragment) {
        fragment.openReport();
    }

    /**
     * Turns a cloud shortcut into a sort key. An empty or "0" distcode gives key 0 with a fixed
     * label, and "10" gives key 10 with a fixed label. Any other distcode gives distcode,alias;
     * for example, 310000 and alias A give 310000,A. The TreeSet in buildItems sorts the keys as
     * strings and drops duplicates.
     */
    public static void addShortcutKey(Set<String> keys, MenuShortcut item) {
        String key;
        if (!TextUtils.isEmpty(item.distcode) && !item.distcode.equals("0")) {
            if (!TextUtils.isEmpty(item.distcode) && !item.distcode.equals("10")) {
                key = item.distcode + "," + item.alias;
            } else
                key = "10,通信行程卡";
        } else
            key = "0,国家平台健康码";

        keys.add(key);
        return;
    }

    /**
     * Turns a key back into a row. Keys 0 and 10 keep only the type as the row key, with the
     * stored label as text. Other keys keep the whole string as the row key and take their text
     * from labels by distcode, plus " - alias". Example: 310000,A, with labels mapping 310000 to
     * City, gives the text City - A. A key with no alias part gets no suffix.
     */
    public static void addShortcutItem(List<QuickAdapter.ListItemModel> items, Map<String, String> labels, String item) {
        String[] splits = item.split(",");
        String type = splits[0];
        if (type.equals("0")) {
            String mtitle = splits[1];
            items.add(new QuickAdapter.ListItemModel(type, mtitle));
        } else if (type.equals("10")) {
            String mtitle = splits[1];
            items.add(new QuickAdapter.ListItemModel(type, mtitle));
        } else {
            String mtitle = labels.get(type);
            mtitle += splits.length > 1 ? " - " + splits[1] : "";

            items.add(new QuickAdapter.ListItemModel(item, mtitle));
        }
    }

    /**
     * Navigates through the host's nav controller. The host must be a SinglePageActivity, or the
     * cast throws.
     */
    public final void saveCode(String key) {
        int category = this.category;
        this.shortcutViewModel.navigateToDistribute(category, key, ((SinglePageActivity)this.activity).getNavController2());
        return;
    }

    /**
     * Both error types take the same path. Posting keeps the row edit on the UI thread when the
     * call comes from the location future.
     */
    public final void showLocateError(int typeError, Throwable throwable) {
        new Handler(Looper.getMainLooper()).post(this::showLocationFailed);
        return;
    }

    /**
     * Logs a feedback click event, then opens the report page through the router.
     */
    public final void openReport() {
        Map<String, Object> eventArgs = new HashMap<String, Object>();
        TrackerManager.trackUiEvent("ScanTracker", "1006", "select_health_code", "click", "feedback", eventArgs);

        Router.getInstance().build("/helper/report").navigation(this.getActivity());
    }

    /**
     * Without fine-location permission, this launches the request and returns; onPermissionResult
     * calls back here on a grant. With permission, it asks for a location with a 10000 ms (10 s)
     * timeout.
     */
    public final void requestLocation() {
        if (!hasLocationPermission()) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }

        LocationProvider.getInstance(activity)
                .withTimeout(10000L)
                .thenAccept(this::onLocationReceived)
                .exceptionally(this::onLocationError);
    }

    @Override
    public String getTrackerPageName() {
        return "select_health_APP";
    }

    /**
     * Caches the host activity, which must be an AppCompatActivity, and view models scoped to that
     * activity, so they are shared with its other fragments. The permission launcher is registered
     * here because registration has to happen before the fragment starts.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.activity = (AppCompatActivity) context;
        this.shortcutViewModel = new ViewModelProvider(activity).get(DisplayShortcutViewModel.class);

        this.permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onPermissionResult);

        this.permissionViewModel = new ViewModelProvider(activity).get(PermissionViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder().append("onCreate i:").append(this.toString());
    }

    /**
     * The view tree is built once and cached in rootView; later calls return it, so the observer
     * and listeners are attached only once per fragment. The observer is bound to the activity's
     * lifecycle, not the view's.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView != null)
            return rootView;

        View root = inflater.inflate(StringRes.string2, container, false);
        refreshLayout = root.findViewById(ResourceIds.U8);
        recyclerView = root.findViewById(ResourceIds.l2);

        // Pull-to-refresh is off, so the spinner only shows the view model's loading state.
        refreshLayout.setEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        shortcutViewModel.statusLiveData().observe(activity, shortcutObserver);
        refreshLayout.setOnRefreshListener(this::onRefresh);

        rootView = root;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new StringBuilder().append("onDestroyed i:").append(this.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder().append("onResume ").append(this.toString());
        Looper.getMainLooper().getQueue().addIdleHandler(this::requestPermissionIdle);
        return;
    }

    /**
     * Stores the start time for onStop's duration event. Resumes location if the user came back
     * from settings with permission granted.
     */
    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder().append("onStart ").append(this.toString());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("select_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();

        if (locateOnStart && hasLocationPermission()) {
            requestLocation();
        }
    }

    /**
     * Reports time on screen in seconds; for example, start 1000 ms and end 4500 ms give 3.5. Also
     * records this page as page_source and removes the stored start time.
     */
    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        long startTime = pref.getLong("select_start_time", 0L);
        long endTime = Calendar.getInstance().getTimeInMillis();
        Double duration_s = ((double) endTime - startTime) / 1000.0;
        Map<String, Object> eventArgs = new HashMap<String, Object>();
        eventArgs.put("start_time", startTime);
        eventArgs.put("end_time", endTime);

        TrackerManager.trackUiEvent("ScanTracker", "1000", "select_health_code", "duration", duration_s.toString(), eventArgs);
        editor.putString("page_source", "select_health_code");
        editor.remove("select_start_time");
        editor.apply();
    }

    /**
     * Builds the rows in display order: recommend header (type 1), location row at index 1 (type
     * 5), "list" header (type 1), one row per sorted unique key, then the report row (type 6).
     * applyLocation, showLocationFailed and insertItem rely on index 1 and the "list" key.
     */
    public final List<QuickAdapter.ListItemModel> buildItems(List<MenuShortcut> cloudItems) {
        Map<String, String> labels = shortcutViewModel.getLabelMap();

        TreeSet<String> keys = new TreeSet<>();
        cloudItems.forEach(item -> DisplayCodeLocationFragment.addShortcutKey(keys, item));

        List<QuickAdapter.ListItemModel> items = new ArrayList<>();

        items.add(new QuickAdapter.ListItemModel("recommend", "推荐选择").setType(1));
        items.add(new QuickAdapter.ListItemModel("location", "正在定位").setType(5));

        items.add(new QuickAdapter.ListItemModel("list", "所有" + shortcutViewModel.getCategoryTitle(category)).setType(1));
        keys.forEach(item -> DisplayCodeLocationFragment.addShortcutItem(items, labels, item));

        items.add(new QuickAdapter.ListItemModel("report_item", "未找到想要的码？").setValue("立即反馈").setType(6));
        return items;
    }

    /**
     * Returns false before onAttach sets activity; otherwise it checks fine location only.
     */
    public final boolean hasLocationPermission() {
        if (activity == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(
                activity.getApplication(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Binds rows by type. getItemViewType returns the model's type, and convert and getLayoutId
     * must both handle types 1, 5 and 6 and treat every other type as a code row.
     */
    public class DisplayCodeAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
        public DisplayCodeAdapter(List<QuickAdapter.ListItemModel> data) {
            super(data);
        }

        /**
         * Tracks the click, then navigates with the row key. Rows after the "所有" header count as
         * the full list, with pos reduced by one; rows before it count as recommended. position is
         * the value captured when the row was bound.
         */
        private void onItemClick(int position, QuickAdapter.ListItemModel item, View view) {
            Map<String, Object> eventArgs = new HashMap<String, Object>();
            List<QuickAdapter.ListItemModel> titles = items.stream()
                    .filter(DisplayCodeAdapter::isAllItem)
                    .collect(Collectors.toList());
            int index = items.indexOf(titles.get(0));
            if (index < position) {
                eventArgs.put("is_recommend", false);
                eventArgs.put("pos", position - 1);
            } else {
                eventArgs.put("is_recommend", true);
                eventArgs.put("pos", position);
            }
            TrackerManager.trackUiEvent("ScanTracker", "1006", "select_health_code", "click",  item.getText(), eventArgs);
            DisplayCodeLocationFragment.selectCode(DisplayCodeLocationFragment.this, item.getKey());
        }

        /**
         * Recognises the full-list header by the text prefix that buildItems gives it.
         */
        public static boolean isAllItem(QuickAdapter.ListItemModel item) {
            return item.getText().startsWith("所有");

        }
        /**
         * Opens the settings screen for the detected ROM kind, falling back to the default screen
         * on any exception. In both cases it sets locateOnStart, so onStart retries location.
         */
        private void onSettingClick(View view) {
            try
            {
                if (RomInfo.isTypeA()) {
                    PermissionUtils.openSettingsA(activity);
                } else if (RomInfo.isTypeB()) {
                    PermissionUtils.openSettingsB(activity);
                } else {
                    PermissionUtils.openSettingsDefault(activity);
                }

                DisplayCodeLocationFragment.setLocateOnStart(DisplayCodeLocationFragment.this, true);
            } catch (Exception e) {
                PermissionUtils.openSettingsDefault(activity);
                DisplayCodeLocationFragment.setLocateOnStart(DisplayCodeLocationFragment.this, true);
            }
        }

        /**
         * Sends the report row's link to openReport.
         */
        private void onFeedbackClick(View view) {
            int defaultIndex = DisplayCodeLocationFragment.DEFAULT_INDEX;
            DisplayCodeLocationFragment.openFeedback(DisplayCodeLocationFragment.this);
        }

        /**
         * Dispatches on view type; location rows and code rows also get the bottom margin.
         */
        @Override
        public void convert(VH vh, ListItemModel item, int position) {
            switch (getItemViewType(position)) {
                case 1:
                    bindTitle(vh, item, position);
                    break;
                case 5:
                    bindDetail(vh, item, position);
                    applyBottomMargin(vh, item, position);
                    break;
                case 6:
                    bindAction(vh, item, position);
                    break;
                default:
                    bindCode(vh, item, position);
                    applyBottomMargin(vh, item, position);
                    break;
            }

        }

        /**
         * Headers are not clickable, so any listener on the reused view is cleared.
         */
        public final void bindTitle(VH vh, QuickAdapter.ListItemModel item, int position) {
            TextView textView = vh.itemView.findViewById(ResourceIds.headerTitle);

            textView.setText(item.getText());

            vh.itemView.setOnClickListener(null);
        }

        /**
         * Code rows hide the icon, reserve 24 dp of end padding and select the row's key on click.
         */
        public final void bindCode(VH vh, QuickAdapter.ListItemModel item, int position) {
            TextView textView = vh.itemView.findViewById(ResourceIds.titleText);
            TextView desView = vh.itemView.findViewById(ResourceIds.descText);
            ImageView tipsView = vh.itemView.findViewById(ResourceIds.iconView);

            tipsView.setVisibility(View.GONE);
            textView.setText(item.getText());
            desView.setText(item.getDesc());
            textView.setPadding(0, 0, DeviceUtils.dpToPx(activity, 24.0F), 0);

            vh.itemView.setOnClickListener(view -> this.onItemClick(position, item, view));
        }

        @Override
        public int getLayoutId(int viewType) {
            switch (viewType) {
                case 1:
                    return StringRes.string118;
                case 5:
                    return StringRes.string159;
                case 6:
                    return StringRes.string164;
                default:
                    return StringRes.string123;
            }

        }

        @Override
        public int getItemViewType(int position) {
            ListItemModel item = getData().get(position);
            return  item.getType();
        }

        /**
         * The location row itself is not clickable. The settings link shows only when desc is set,
         * as showLocationFailed does without permission.
         */
        public final void bindDetail(VH vh, QuickAdapter.ListItemModel item, int position) {
            vh.itemView.setOnClickListener(null);
            TextView tvTitle = vh.itemView.findViewById(ResourceIds.u4);
            TextView tvSetting = vh.itemView.findViewById(ResourceIds.t4);
            tvTitle.setText(item.getText());
            if (TextUtils.isEmpty(item.getDesc())) {
                tvSetting.setVisibility(View.GONE);
            } else {
                tvSetting.setVisibility(View.VISIBLE);
                tvSetting.setText(item.getDesc());
                tvSetting.setOnClickListener(this::onSettingClick);
            }
        }

        /**
         * Shows the report prompt, with the model's value as the link text.
         */
        public final void bindAction(VH vh, QuickAdapter.ListItemModel item, int position) {
            TextView tvTitle = vh.itemView.findViewById(ResourceIds.u4);
            TextView tvReport = vh.itemView.findViewById(ResourceIds.v4);
            tvTitle.setText(item.getText());
            tvReport.setText(item.getValue());
            tvReport.setOnClickListener(this::onFeedbackClick);
        }

        /**
         * Adds 16 dp below a row when the next row is a header, which separates the sections; the
         * last row gets 0. Exceptions, such as layout params of another type, are swallowed and
         * leave the margin unchanged.
         */
        public final void applyBottomMargin(VH vh, ListItemModel item, int position) {
            try {
                int baseline = position < this.getItemCount() - 1
                        && this.getItemData(position + 1).getType() == 1
                        ? DeviceUtils.dpToPx(activity, 16.0F)
                        : 0;
                ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) vh.itemView.getLayoutParams();
                layoutParams.bottomMargin = baseline;
                vh.itemView.setLayoutParams(layoutParams);
            } catch (Exception ignored) {
            }
        }
    }
}
