/*
 * Shows eight settings entries in a vertical RecyclerView and turns each tap into a tracking
 * event, then into an action chosen by the entry's key: starting an activity, routing to a path,
 * or showing an accessibility guide. The lifecycle order matters: onAttach stores the host
 * activity that onCreate needs for guideHelper, and onCreate fills the list before onCreateView
 * binds it. onStart and onStop share the "setting_start_time" preference to measure how long the
 * page was shown. scanHelper guides over the list from the permission dialog, and guideHelper
 * guides over the root view.
 */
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

import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import com.velsatro.QuickAdapter;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.analytics.TrackerManager;
import app.common.base.ScannerBaseActivity;
import res.R;
import app.util.DeviceUtils;
import app.common.ScreenUtils;
import app.common.ServiceUtils;
import app.common.widget.SpacingDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import guide.AccessibilityGuideController;

import router.Router;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.view.AboutUsActivity;

/**
 * Settings menu: a fixed list of eight tappable items, click tracking, and a visit duration
 * recorded between onStart and onStop.
 */
public class SettingFragment extends Fragment {
    /**
     * Set in onAttach by casting the host context, so this fragment can only be attached to a
     * ScannerBaseActivity; any other host throws ClassCastException there.
     */
    public ScannerBaseActivity activity;

    public View rootView;

    /**
     * Built once in onCreate; each item's key selects the branch taken in handleItemClick.
     */
    public List<QuickAdapter.ListItemModel> items;
    public RecyclerView recyclerView;
    /**
     * Holds the anonymous QuickAdapter built in onCreateView, which needs items already filled by
     * onCreate.
     */
    public RecyclerView.Adapter adapter;
    public LinearLayoutManager layoutManager;

    /**
     * Created in onAttach and recreated in onStart; guideHelper is a separate instance created in onCreate
     * and released in onDestroy.
     */
    public AccessibilityGuideController scanHelper;
    public AccessibilityGuideController guideHelper;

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
        activity = (ScannerBaseActivity) context;
        activity.setPageName("settings");
        activity.setSafeArea(ScreenUtils.getSafeArea(context));
        scanHelper = new AccessibilityGuideController(activity, activity);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        // All eight entries use type 2, which convert treats as clickable, so every row gets a
        // click listener. The list order fixes the tracked position, for example "scan_preference"
        // reports pos 1 and "about" reports pos 8.
        items.add(new QuickAdapter.ListItemModel("scan_preference", "偏好设置", 2, R.drawable.ic_scan_preference));
        items.add(new QuickAdapter.ListItemModel("permission", "扫码权限设置", 2, R.drawable.ic_permission));
        items.add(new QuickAdapter.ListItemModel("question", "功能介绍及常见问题", 2, R.drawable.ic_question));
        items.add(new QuickAdapter.ListItemModel("guide_tap", "轻拍训练", 2, R.drawable.ic_guide_tap));
        items.add(new QuickAdapter.ListItemModel("report", "问题反馈", 2, R.drawable.ic_report));
        items.add(new QuickAdapter.ListItemModel("share", "分享", 2, R.drawable.ic_share));
        items.add(new QuickAdapter.ListItemModel("user", "个人中心", 2, R.drawable.ic_user));
        items.add(new QuickAdapter.ListItemModel("about", "关于", 2, R.drawable.ic_about));


        // Released and cleared in onDestroy, so later uses check for null.
        guideHelper = new AccessibilityGuideController(activity, activity);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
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
        layoutManager = new LinearLayoutManager(requireContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given the items list built in onCreate; convert binds one row at a time
        // and runs again whenever a holder is recycled.
        adapter = new QuickAdapter<QuickAdapter.ListItemModel>(items) {
            @Override
            public int getLayoutId(int type) {
                return R.layout.item_setting;
            }

            @Override
            public void convert(VH holder, ListItemModel item, int position) {
                // An icon id of 0 means no drawable, so the image call is skipped for that row.
                if (item.getIcon() != 0) {
                    holder.setImageRes(R.id.icon, item.getIcon());
                }
                // holder.itemView is the row view that takes the click listener below.
                TextView title = holder.itemView.findViewById(R.id.title);
                title.setText(item.getText());
                // The label view shows the item's key, not its title.
                holder.setText2(R.id.label, item.getKey());

                // Holders are recycled, so the else branch clears the listener and clickability;
                // otherwise a row that is not type 2 would keep the listener of the row bound to
                // that holder before.
                if (item.getType() == 2) {
                    // The position captured here is the adapter position at bind time, and it
                    // becomes the tracked pos after one is added.
                    holder.itemView.setOnClickListener(v -> handleItemClick(item, position));
                    holder.itemView.setClickable(true);
                } else {
                    holder.itemView.setOnClickListener(null);
                    holder.itemView.setClickable(false);
                }

                holder.findView(R.id.indicator).setVisibility(item.isShowRightIcon() ? View.VISIBLE : View.GONE);
            }
        };
        recyclerView.setAdapter(adapter);

        // Both sides use 24 dp converted to pixels for the current density, for example 72 px at
        // density 3.0; top and bottom padding stay 0.
        int horizontalPadding = DeviceUtils.dp2px(requireContext(), 24.0F);
        int rightPadding = DeviceUtils.dp2px(requireContext(), 24.0F);
        SpacingDecoration decoration = new SpacingDecoration(requireContext());
        decoration.setPadding(horizontalPadding, 0, rightPadding, 0);
        recyclerView.addItemDecoration(decoration);

        this.rootView = view;

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The start time is saved so that onStop can work out how long the page was visible.
        editor.putLong("setting_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
        // Any guide still showing from a previous visit is stopped and a fresh controller takes
        // its place; if onAttach never created one, nothing is replaced.
        if (scanHelper != null) {
            scanHelper.stopGuide(false);
            scanHelper = new AccessibilityGuideController(activity, activity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // If onStart never ran, the default of 0 makes the duration the whole epoch time in seconds.
        long startTime = sharedPreferences.getLong("setting_start_time", 0);
        long endTime = Calendar.getInstance().getTimeInMillis();
        // Milliseconds become seconds as a double, for example a start of 1,000,000 and an end of
        // 1,012,500 give 12.5, sent as the text "12.5".
        Double duration = ((double) (endTime - startTime)) / 1000.0;
        Map<String, Object> message = new HashMap<>();
        message.put("start_time", startTime);
        message.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "settings", "duration", duration.toString(), message);
        // Every stop overwrites "page_source" with "settings", the same value SettingActivity
        // writes when back is pressed.
        editor.putString("page_source", "settings");
        // Removed so that a later onStop cannot reuse an old start time.
        editor.remove("setting_start_time");
        editor.apply();
    }


    public final void handleItemClick(QuickAdapter.ListItemModel item, int position) {
        // The fragment may already be detached when a delayed click arrives; getContext() is null then.
        if (getContext() == null) {
            return;
        }

        Map<String, Object> message = new HashMap<>();
        message.put("pos", position + 1);
        // The click is tracked before the switch, so a key with no matching case is still logged
        // but does nothing else.
        TrackerManager.trackUiEvent("ScanTracker", "1007", "settings", "click", item.getKey(), message);

        switch (item.getKey()) {
            case "permission":
                startActivity(new Intent(requireContext(), PermissionActivity.class));
                break;
            case "scan_preference":
                Router.getInstance().build("/setting/scan_preference").navigation(requireContext());
                break;
            case "question":
                WebViewActivity.start(requireContext());
                break;
            case "share":
                openPage("settings");
                break;

            case "switch_input":
                InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showInputMethodPicker();
                break;
            case "open_talkback":
                // If the assistant service is enabled it is started; otherwise the guide is shown
                // over the fragment's root view, but only while guideHelper has not been released.
                if(AssistantService.isEnabled(requireContext())) {
                    ServiceUtils.start(requireContext(), AssistantService.class);
                } else {
                    if (guideHelper != null) {
                        guideHelper.startGuide(requireView());
                    }
                }
                break;

            case "report":
                Router.getInstance().build("/helper/report").navigation(requireContext());
                break;
            case "report_error":
                Navigation.findNavController(requireView()).navigate(R.id.report_error);
                break;
            case "user":
                Router.getInstance().build("/user/center").navigation(requireContext());
                break;
            case "guide_tap":
                // The checks run in order: an unsupported device only gets a toast, a device
                // without the running assistant service gets the permission dialog, and only then
                // is the tap guide opened.
                if (!DeviceUtils.isSupportedDevice()) {
                    ToastUtils.show(requireContext(), "该设备不支持轻敲功能");
                    break;
                }
                if (!AssistantService.isRunning()) {
                    showPermissionDialog("需要先开启无障碍");
                    break;
                }
                Router.getInstance().build("/setting/tapGuide").navigation(requireContext());
                break;
            case "about":
                startActivity(new Intent(requireContext(), AboutUsActivity.class));
                break;
        }
    }


    /**
     * Confirm shows the scanHelper guide over the list, unless the assistant service is already
     * running, and then dismisses the dialog; the cast requires the view passed to the listener to
     * be the DialogOverlay.
     */
    private void onPermissionDialogConfirm(View v) {
        refreshGuideVisibility(true);
        ((DialogOverlay) v).dismissWithAnimation();
    }


    /**
     * The primary button only dismisses, while the secondary button goes through
     * onPermissionDialogConfirm, so only the secondary button can start the guide.
     */
    public final void showPermissionDialog(String message) {
        new DialogOverlay(requireContext())
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("去开启")
                .setMessageText("权限")
                .setContentText(message)
                .setPrimaryListener(v -> ((DialogOverlay) v).dismissWithAnimation())
                .setSecondaryListener(v -> onPermissionDialogConfirm(v))
                .show();
    }

    /**
     * Does nothing while the assistant service runs, and nothing when scanHelper is null.
     */
    public final void refreshGuideVisibility(boolean visible) {
        if (AssistantService.isRunning()) return;
        if (scanHelper != null) {
            if (visible) {
                scanHelper.startGuide(recyclerView);
            } else {
                scanHelper.stopGuide(false);
            }
        }
    }



}
