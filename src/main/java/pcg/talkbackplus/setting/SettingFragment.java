package pcg.talkbackplus.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.q.p;
import b.s.d_2;

import com.velsatro.activity.BaseActivity;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.widget.ToastUtils;

import d.a.a.a.d.a_2;

import app.analytics.event.tracker.ScanTracker;
import res.R;
import app.util.DeviceUtils;
import app.common.MenuAdapter;
import app.common.ScreenUtils;
import app.common.ServiceUtils;
import app.common.widget.PermissionDialog;
import app.common.widget.SpacingDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import accessibility.feature.device.DeviceSupport;
import accessibility.feature.guide.GuideHelper;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.view.AboutUsActivity;

/**
 * Settings menu: a fixed list of eight tappable items, click tracking, and a visit duration
 * recorded between S0 and T0.
 */
public class SettingFragment extends Fragment {
    public BaseActivity activity;

    public View rootView;

    public List<MenuAdapter.Item> items;
    public RecyclerView recyclerView;
    /**
     * Holds the anonymous MenuAdapter built in onCreateView, which needs items already filled by
     * v0.
     */
    public RecyclerView.g_2 adapter;
    public LinearLayoutManager layoutManager;

    /**
     * Created in onAttach and recreated in S0; guideHelper is a separate instance created in v0
     * and released in A0.
     */
    public GuideHelper scanHelper;
    public GuideHelper guideHelper;

    public final void openPage(String pageName) {
        activity.navigateTo(pageName);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        activity = (BaseActivity) context;
        activity.setPageName("settings");
        activity.setSafeArea(ScreenUtils.getSafeArea(context));
        scanHelper = new GuideHelper(activity);
    }



    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        items = new ArrayList<>();
        // Type 2 marks an item as clickable in bindItem. Keys must match the cases in
        // handleItemClick, or a tap is tracked but does nothing.
        items.add(new MenuAdapter.Item("scan_preference", "偏好设置", 2, R.drawable.ic_scan_preference));
        items.add(new MenuAdapter.Item("permission", "扫码权限设置", 2, R.drawable.ic_permission));
        items.add(new MenuAdapter.Item("question", "功能介绍及常见问题", 2, R.drawable.ic_question));
        items.add(new MenuAdapter.Item("guide_tap", "轻拍训练", 2, R.drawable.ic_guide_tap));
        items.add(new MenuAdapter.Item("report", "问题反馈", 2, R.drawable.ic_report));
        items.add(new MenuAdapter.Item("share", "分享", 2, R.drawable.ic_share));
        items.add(new MenuAdapter.Item("user", "个人中心", 2, R.drawable.ic_user));
        items.add(new MenuAdapter.Item("about", "关于", 2, R.drawable.ic_about));


        // Released and cleared in A0, so later uses check for null.
        guideHelper = new GuideHelper(n());
    }



    @Override
    public void A0() {
        super.A0();
        if (guideHelper != null) {
            guideHelper.release();
            guideHelper = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(n());
        // 1 is the vertical orientation value.
        layoutManager.Z2(1);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MenuAdapter<MenuAdapter.Item>(items) {
            @Override
            public int getItemLayout(int type) {
                return R.layout.item_setting;
            }

            @Override
            public void bindItem(Holder holder, Item item, int position) {
                if (item.getIcon() != 0) {
                    holder.setIcon(R.id.icon, item.getIcon());
                }
                // holder.b_4 is the row view that takes the click listener below.
                TextView title = holder.b_4.findViewById(R.id.title);
                title.setText(item.getTitle());
                holder.setText(R.id.label, item.getTrackLabel());

                // Rows are recycled, so non-clickable items must clear any listener left from an
                // earlier binding.
                if (item.getType() == 2) {
                    holder.b_4.setOnClickListener(v -> handleItemClick(item, position));
                    holder.b_4.setClickable(true);
                } else {
                    holder.b_4.setOnClickListener(null);
                    holder.b_4.setClickable(false);
                }

                holder.findView(R.id.indicator).setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
            }
        };
        recyclerView.setAdapter(adapter);

        // 24 dp on each side; for example, at density 3.0 this is 72 px.
        int horizontalPadding = DeviceUtils.dp2px(u(), 24.0F);
        int rightPadding = DeviceUtils.dp2px(u(), 24.0F);
        SpacingDecoration decoration = new SpacingDecoration(u());
        decoration.setPadding(horizontalPadding, 0, rightPadding, 0);
        recyclerView.h(decoration);

        this.rootView = view;

        return view;
    }

    @Override
    public void L0() {
        super.L0();
    }

    @Override
    public void Q0() {
        super.Q0();
    }

    @Override
    public void S0() {
        super.S0();
        SharedPreferences sharedPreferences = d_2.b(n().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The start time is saved so that T0 can work out how long the page was visible.
        editor.putLong("setting_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
        if (scanHelper != null) {
            scanHelper.stop();
            // A fresh helper replaces the stopped one, so later guide calls start clean.
            scanHelper = new GuideHelper(activity);
        }
    }

    @Override
    public void T0() {
        super.T0();
        SharedPreferences sharedPreferences = d_2.b(n().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // If S0 never ran, the default of 0 makes the duration the whole epoch time in seconds.
        long startTime = sharedPreferences.getLong("setting_start_time", 0);
        long endTime = Calendar.getInstance().getTimeInMillis();
        // Milliseconds converted to seconds; for example, 2500 ms gives 2.5.
        Double duration = ((double) (endTime - startTime)) / 1000.0;
        Map<String, Object> message = new HashMap<>();
        message.put("start_time", startTime);
        message.put("end_time", endTime);
        ScanTracker.track("ScanTracker", "1000", "settings", "duration", duration.toString(), message);
        editor.putString("page_source", "settings");
        // Removed so that a later T0 cannot reuse an old start time.
        editor.remove("setting_start_time");
        editor.apply();
    }


    public final void handleItemClick(MenuAdapter.Item item, int position) {
        // The fragment may already be detached when a delayed click arrives; n() is null then.
        if (n() == null) {
            return;
        }

        Map<String, Object> message = new HashMap<>();
        // Positions are reported starting from 1, so the first row is 1.
        message.put("pos", position + 1);
        ScanTracker.track("ScanTracker", "1007", "settings", "click", item.getTrackLabel(), message);

        switch (item.getKey()) {
            case "permission":
                startActivity(new Intent(n(), PermissionActivity.class));
                break;
            case "scan_preference":
                a_2.c().a("/setting/scan_preference").navigation(n());
                break;
            case "question":
                WebViewActivity.start(n());
                break;
            case "share":
                openPage("settings");
                break;

            // Not in the current item list; reachable only if such items are added.
            case "switch_input":
                InputMethodManager inputMethodManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showInputMethodPicker();
                break;
            case "open_talkback":
                if(AssistantService.isEnabled(n())) {
                    ServiceUtils.start(n(), AssistantService.class);
                } else {
                    if (guideHelper != null) {
                        guideHelper.show(Y());
                    }
                }
                break;

            case "report":
                a_2.c().a("/helper/report").navigation(n());
                break;
            case "report_error":
                p.b(Y()).m(R.id.report_error);
                break;
            case "user":
                a_2.c().a("/user/center").navigation(n());
                break;
            case "guide_tap":
                // The support check comes first; accessibility is checked only on supported
                // devices.
                if (!DeviceSupport.isSupported(n())) {
                    ToastUtils.show(n(), "该设备不支持轻敲功能");
                    break;
                }
                if (!AssistantService.isRunning()) {
                    showPermissionDialog("需要先开启无障碍");
                    break;
                }
                a_2.c().a("/setting/tapGuide").navigation(n());
                break;
            case "about":
                startActivity(new Intent(n(), AboutUsActivity.class));
                break;
        }
    }


    private void onPermissionDialogConfirm(View v) {
        refreshGuideVisibility(true);
        ((PermissionDialog) v).dismiss();
    }


    public final void showPermissionDialog(String message) {
        new PermissionDialog(n())
                .setStyle(1)
                .setCancelText("取消")
                .setConfirmText("去开启")
                .setTitle("权限")
                .setMessage(message)
                .setCancelListener(v -> ((PermissionDialog) v).dismiss())
                .setConfirmListener(v -> onPermissionDialogConfirm(v))
                .show();
    }

    public final void refreshGuideVisibility(boolean visible) {
        // When the service is running, the guide is not needed, so the call does nothing.
        if (AssistantService.isRunning()) return;
        if (scanHelper != null) {
            scanHelper.setVisible(recyclerView, visible);
        }
    }



}
