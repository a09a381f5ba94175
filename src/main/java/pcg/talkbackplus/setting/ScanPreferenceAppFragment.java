/*
 * Lets the user choose which app serves one scan preference group, named by the "group_name"
 * argument, and reset that choice. onAttach takes the activity-scoped view model and observes
 * hasSelection to enable or disable the reset button. createContentView then looks up the group,
 * sorts its preferences and posts whether any of them is the current choice. Picking a row stores
 * the choice through the view model, updates the group object and goes back. Reset asks for
 * confirmation and then clears the stored key. onStart and onStop store a start time in the
 * default shared preferences and log how long the page was shown.
 */
package pcg.talkbackplus.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import res.R;

import app.analytics.TrackerManager;

import app.util.DeviceUtils;
import app.util.ImageLoader;

import com.velsatro.QuickAdapter;
import com.velsatro.db.model.ScanPreference;
import com.velsatro.fragment.BaseFragment;
import com.velsatro.widget.ActionBar;
import com.velsatro.widget.DialogOverlay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ScanPreferenceAppFragment extends BaseFragment {

    public AppCompatActivity activity;
    public AppAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ScanPreferenceViewModel viewModel;

    /**
     * Looked up by name in createContentView; its packageName is the current choice and is
     * compared with each row to draw the selected marker.
     */
    public ScanPreferenceViewModel.PreferenceGroup2 selectedGroup;

    public TextView emptyView;

    /**
     * Cached root view; later onCreateView calls return it directly so the reset button is added
     * to the action bar only once.
     */
    public View rootView;

    /**
     * Created only when activity is set while onCreateView runs; setResetEnabled does nothing
     * while this is null.
     */
    public TextView resetButton;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        ActionBar actionBar = getActionBar();
        // activity is assigned in onAttach, which the fragment lifecycle calls before
        // onCreateView.
        if (activity != null) {
            resetButton = new TextView(activity);
            resetButton.setText("重置");
            resetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // 加载颜色选择器
            Resources res = getResources();
            XmlResourceParser xrp = res.getXml(R.drawable.fg_color_selector);
            // If the color selector cannot be parsed, the exception is swallowed and the button
            // keeps its default text color.
            try {
                ColorStateList csl = ColorStateList.createFromXml(res, xrp, activity.getTheme());
                resetButton.setTextColor(csl);
            } catch (Exception e) {
            }

            // A click opens a confirmation dialog instead of resetting directly.
            resetButton.setOnClickListener(v -> showResetDialog(v));

            if (actionBar != null) {
                // 创建布局参数
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.CENTER;

                // 设置内边距
                int horizontalPadding = DeviceUtils.dpToPx(activity, 16);
                int verticalPadding = DeviceUtils.dpToPx(activity, 10);
                resetButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

                actionBar.addEndViewWithParams(resetButton, params);
                actionBar.showEndContainer();
            }
        }
        return this.rootView;
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_preference_select_app, null);

        getActionBar().setBackgroundColor(Color.WHITE);

        emptyView = view.findViewById(R.id._scan_preference_app_list_empty);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id._scan_preference_app_list_swipe_refresh_layout);
        // Pull-to-refresh is turned off, so the layout only acts as a container for the list.
        swipeRefreshLayout.setEnabled(false);
        recyclerView = view.findViewById(R.id._simple_list_recycler_view);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        Bundle args = getArguments();
        // Without arguments or a group name, the list is shown with no adapter at all.
        if (args == null) {
            return view;
        }
        String groupName = args.getString("group_name");
        if (TextUtils.isEmpty(groupName)) {
            return view;
        }
        this.selectedGroup = this.viewModel.getGroup(groupName);
        List<ScanPreference> preferences = this.selectedGroup.getPreferences();

        // 检查 preferences 是否为空
        if (preferences == null || preferences.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            this.viewModel.getHasSelection().postValue(false);
        } else {

            // 排序
            preferences = preferences.stream()
                    .sorted((p1, p2) -> {
                        // 微信排在最前，支付宝排在第二
                        if (p1 != null && "com.tencent.mm".equals(p1.getPackageName())) return -1;
                        if (p2 != null && "com.tencent.mm".equals(p2.getPackageName())) return 1;
                        if (p1 != null && "com.eg.android.AlipayGphone".equals(p1.getPackageName())) return -1;
                        if (p2 != null && "com.eg.android.AlipayGphone".equals(p2.getPackageName())) return 1;
                        return 0;
                    })
                    .collect(Collectors.toList());

            // 如果不为空，隐藏 emptyView
            emptyView.setVisibility(View.GONE);
            // 检查是否已选中
            long selectCount = preferences.stream().filter(p -> isSelectedPackage(p)).count();

            // posting defers the update to the main thread, where the observer enables the reset
            // button when at least one row is chosen.
            this.viewModel.getHasSelection().postValue(selectCount > 0);
        }

        adapter = new AppAdapter(preferences);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
        viewModel = new ViewModelProvider(activity).get(ScanPreferenceViewModel.class);

        // 设置按钮可点击状态
        viewModel.getHasSelection().observe(this, b -> setResetEnabled(b));
    }

    // 更新重置按钮的可点击状态
    private void setResetEnabled(Boolean b) {
        // Guarded because the button exists only if activity was set when onCreateView ran.
        if (resetButton != null) {
            resetButton.setEnabled(b);
        }
    }

    /**
     * Only the secondary button is wired; it runs the reset. The view passed to its listener is
     * cast to DialogOverlay in onResetConfirmed so the dialog can dismiss itself.
     */
    private void showResetDialog(View v) {
        new DialogOverlay(activity)
                .setContentText("重置后将清除当前选择，是否确认？")
                .setTitleText("取消")
                .setSubtitleText("确认重置")
                .setSecondaryListener((v1) -> {
                    onResetConfirmed(v1);
                })
                .show();
    }

    private void onResetConfirmed(View v) {
        resetSelection();
        ((DialogOverlay) v).dismissWithAnimation();
    }

    /**
     * A row with a null package never counts as selected.
     */
    private boolean isSelectedPackage(ScanPreference p) {
        return p.getPackageName() != null && p.getPackageName().equals(this.selectedGroup.getPackageName());
    }

    public class AppAdapter extends QuickAdapter<ScanPreference> {

        public AppAdapter(List<ScanPreference> items) {
            super(items);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_scan_preference_app;
        }

        @Override
        public void convert(VH holder, ScanPreference item, int position) {
            TextView title = holder.itemView.findViewById(R.id._setting_title);
            ImageView icon = holder.itemView.findViewById(R.id._setting_icon);
            TextView summary = holder.itemView.findViewById(R.id._setting_summary);
            ImageView more = holder.itemView.findViewById(R.id._setting_more);

            View divider = holder.itemView.findViewById(R.id._divider);

            title.setText(item.getAppName());
            // The icon is resolved from the package name instead of being stored in the
            // preference.
            ImageLoader.loadAppIcon(activity, item.getPackageName(), icon);

            more.setVisibility(View.VISIBLE);
            // The chosen row gets the filled marker and every other row gets the empty one;
            // resetSelection sets the group's package to null, and after the redraw every row
            // shows the empty marker.
            if (item.getPackageName().equals(selectedGroup.getPackageName())) {
                more.setImageResource(R.drawable.setting_selected);
            } else {
                more.setImageResource(R.drawable.setting_select);
            }

            divider.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(v -> onItemClick(item, v));
        }

        private void onItemClick(ScanPreference preference, View v) {
            // The choice is stored before the event is logged, and onPreferenceSelected navigates
            // back right away.
            onPreferenceSelected(preference);
            TrackerManager.trackUiEvent("ScanTracker", "1017", "preference_page",
                    "click", preference.getAppName(), new HashMap<>());
        }
    }

    // 重置选择
    public void resetSelection() {
        // Removes the stored key named after the group and posts false to hasSelection. Nulling
        // packageName on this shared group object also makes the group list show "not set" when it
        // next binds, because that list renders the same objects.
        this.viewModel.clearSelection(this.selectedGroup.getGroupName());
        this.selectedGroup.setPackageName(null);
        // 通知适配器数据已更改
        adapter.notifyDataSetChanged();
    }

    public void onPreferenceSelected(ScanPreference preference) {
        // The view model stores the package under the preference's function, which is the group's
        // key because groups are built by function.
        this.viewModel.selectPreference(preference);
        this.selectedGroup.setPackageName(preference.getPackageName());
        goBack();
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                this.getActivity().getApplicationContext()).edit();
        // Marks when the page became visible; onStop reads this value back to compute the
        // duration.
        editor.putLong("pre_app_select_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // When no start time was stored, 0 is used, and the duration then equals the current epoch
        // time in milliseconds.
        long startTimeMillis = sharedPrefs.getLong("pre_app_select_start_time", 0);
        long endTimeMillis = Calendar.getInstance().getTimeInMillis();
        long durationMillis = endTimeMillis - startTimeMillis;
        // For example, 12500 ms becomes 12.5 seconds and is logged as the string "12.5".
        Double durationSeconds = (double) durationMillis / 1000.0;

        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("start_time", startTimeMillis);
        eventParams.put("end_time", endTimeMillis);

        TrackerManager.trackUiEvent("ScanTracker", "1000", "select_preference_APP",
                "duration", durationSeconds.toString(), eventParams);

        // Records this page as the page source in the default shared preferences.
        editor.putString("page_source", "select_preference_APP");

        // Removing the start time means the next onStart always writes a fresh one.
        editor.remove("pre_app_select_start_time");
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
