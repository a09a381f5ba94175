/*
 * Shows four settings rows in a RecyclerView, built from values in LocalConfigManager, and handles
 * the adapter's listener callbacks. The topTap and tapTap rows open the router's launch-manage
 * page through activityLauncher. The page's result goes through handleActivityResult to
 * handleLaunchResult. That method saves the chosen action under the returned page key with
 * GestureConfigService, then rebuilds the rows and posts a dashboard update event. The topOpen and
 * pocket rows flip their boolean preference in place and post the same kind of event. onCreate
 * registers activityLauncher before setupRecyclerView, so adapter exists before any callback can
 * arrive.
 */
package scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.ColorRes;
import app.resources.ResourceIds;

import org.greenrobot.eventbus.EventBus;

import com.alibaba.android.arouter.facade.Postcard;
import com.google.android.accessibility.talkback.databinding.ActivityEnergySettingBinding;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.ActionKey;
import com.velsatro.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

import app.service.GestureConfigService;
import app.util.LocalConfigManager;

import router.RouteHelper;

import router.Router;

import pcg.talkbackplus.TalkbackplusApplication;

import scanner.ui.adapter.EnergySettingAdapter;

import event.Event;

public class EnergySettingActivity extends BaseActivity implements EnergySettingAdapter.ItemActionListener {

    public ActivityEnergySettingBinding binding;
    public GestureConfigService settingStore;
    public EnergySettingAdapter adapter;

    public ActivityResultLauncher<Intent> activityLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEnergySettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        getWindow().setStatusBarColor(getColor(ColorRes.title_bar_background));
        getToolbar().setVisibility(View.VISIBLE);
        getToolbar().setBackgroundResource(ColorRes.title_bar_background);
        getToolbar().setTitleText(getString(ResourceIds.energy_setting_title));

        settingStore = new GestureConfigService(getApplication());

        // registerForActivityResult has to be called while the activity is being created, before
        // it reaches STARTED. Its callback forwards the result code and data to
        // handleLaunchResult.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

        setupRecyclerView();
    }


    private void handleActivityResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        handleLaunchResult(resultCode, data);
    }

    /**
     * Builds a new list from the stored preferences on every call, so the rows always match the
     * latest saved values. The rows come in this order: topTap, tapTap, topOpen, pocket.
     */
    public final List<SettingItem> loadSettingItems() {
        boolean in_tap_guide = LocalConfigManager.getBoolean2("preference_in_tap_guide", false);
        List<SettingItem> list = new ArrayList<>();
        SettingItem item = new SettingItem();
        item.setTitle("顶部二拍打开");
        item.setSubheading("设置成“无”可关闭");
        item.setType(1);
        item.setTag("topTap");
        // A missing or empty preference shows the switch off. Otherwise the switch is on when the
        // tap-guide flag is set or when the stored value is not "-1,0". For example, "-1,0" with
        // the flag false gives off, and "2,5" gives on.
        if (TextUtils.isEmpty(LocalConfigManager.getString("preference_top_tap_open", ""))) {
            item.setSwitchState(false);
        } else {
            item.setSwitchState(in_tap_guide || !LocalConfigManager.getString("preference_top_tap_open", "-1,0").equals("-1,0"));
        }
        list.add(item);

        item = new SettingItem();
        item.setTitle("背部二拍打开");
        item.setSubheading("设置成“无”可关闭");
        item.setType(1);
        item.setTag("tapTap");
        // Follows the same rule as the topTap row, but reads the back-tap preference key.
        if (TextUtils.isEmpty(LocalConfigManager.getString("preference_tap_tap_open", ""))) {
            item.setSwitchState(false);
        } else {
            item.setSwitchState(in_tap_guide || !LocalConfigManager.getString("preference_tap_tap_open", "-1,0").equals("-1,0"));
        }
        list.add(item);

        item = new SettingItem();
        item.setTitle("快捷指令");
        item.setSubheading("手机顶部凑近呼起");
        item.setType(1);
        item.setTag("topOpen");
        // The switch shows the stored boolean directly, and it defaults to false when the key is
        // absent.
        item.setSwitchState(LocalConfigManager.getBoolean2("preference_close_top_open_directive_voice", false));
        list.add(item);

        item = new SettingItem();
        item.setTitle("口袋模式");
        // This row uses type 0 while the others use type 1. How each type is drawn and which
        // callback it fires is decided by EnergySettingAdapter.
        item.setType(0);
        item.setTag("pocket");
        item.setSwitchState(LocalConfigManager.getBoolean2("preference_pocket_mode_enable", false));
        list.add(item);

        return list;
    }

    /**
     * Registers this activity as the adapter's listener, so row taps reach onItemSelected and
     * switch toggles reach onSwitchChanged.
     */
    public final void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        List<SettingItem> initialData = loadSettingItems();
        adapter = new EnergySettingAdapter();
        adapter.setData(initialData);
        adapter.setListener(this);
        binding.recyclerView.setAdapter(adapter);
    }

    public final void launchManagePage(String title, String pageKey) {
        Postcard postcard = Router.getInstance().build("/setting/launch_manage")
                .withString("title", title)
                .withString("page", pageKey)
                .withInt("function", 2)
                .withBoolean("need_login", false);

        // RouteHelper.complete is called before the postcard's destination and extras are read,
        // and the Intent is built from both. The page key sent as "page" is read back from the
        // result by handleLaunchResult to choose which preference to save.
        RouteHelper.complete(postcard);

        Intent intent = new Intent(getApplication(), postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        activityLauncher.launch(intent);
    }

    @Override
    public void onItemSelected(SettingItem item, int position) {

        // A tag that is null would throw here, but loadSettingItems gives every row a tag. Taps on
        // the pocket row fall through every branch and do nothing; that row is handled in
        // onSwitchChanged.
        if (item.getTag().equals("topTap")) {
            launchManagePage("顶部二拍打开", "preference_top_tap_open");
        } else if (item.getTag().equals("tapTap")) {
            launchManagePage("背部二拍打开", "preference_tap_tap_open");
        } else if (item.getTag().equals("topOpen")) {
            // Flips the in-memory state and the stored value together, then redraws only that row.
            // For example, a stored false becomes true.
            boolean toggleState = item.isSwitchState();
            item.setSwitchState(!toggleState);
            LocalConfigManager.putBoolean2("preference_close_top_open_directive_voice", !toggleState);
            adapter.notifyItemChanged(position);

            // The main component is notified only when it is available, while the dashboard event
            // is always posted. Here the event carries "preference_launch_directive_type" rather
            // than the key that was changed.
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().onConfigChanged("preference_close_top_open_directive_voice");
            }
            EventBus.getDefault().post(new Event<>("MESSAGE_ON_UPDATE_DASHBOARD_DATA", "preference_launch_directive_type"));

        }
    }

    @Override
    public void onSwitchChanged(SettingItem item, int position) {

        // Only the pocket row reacts to switch changes. It uses the same flip, save, redraw and
        // notify sequence as the topOpen branch.
        if (item.getTag().equals("pocket")) {
            boolean toggleState = item.isSwitchState();
            item.setSwitchState(!toggleState);
            LocalConfigManager.putBoolean2("preference_pocket_mode_enable", !toggleState);
            adapter.notifyItemChanged(position);

            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().onConfigChanged("preference_pocket_mode_enable");
            }
            EventBus.getDefault().post(new Event<>("MESSAGE_ON_UPDATE_DASHBOARD_DATA", "preference_pocket_mode_enable"));

        }
    }

    /**
     * Acts only on RESULT_OK with non-null data and a non-empty "page" extra. A cancelled or
     * incomplete result leaves everything unchanged. The action type defaults to 0 when it is
     * missing, and the id may be null.
     */
    public final void handleLaunchResult(int resultCode, @Nullable Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            int type = data.getIntExtra("launch_action_type", 0);
            String id = data.getStringExtra("launch_action_id");
            String key = data.getStringExtra("page");

            if (!TextUtils.isEmpty(key)) {
                ActionKey actionKey = new ActionKey()
                        .setActionType(type)
                        .setActionId(id);
                settingStore.saveConfig(key, actionKey);
                if (TalkbackplusApplication.getMainComponentApi() != null) {
                    TalkbackplusApplication.getMainComponentApi().onConfigChanged(key);
                }

                // Rebuilds the rows from preferences after the save, so the two tap rows show
                // their new switch state.
                refreshItems();

                EventBus.getDefault().post(new Event<>("MESSAGE_ON_UPDATE_DASHBOARD_DATA", key));
            }
        }
    }

    /**
     * Setting the adapter on the RecyclerView again after setData makes it rebind every row.
     */
    public final void refreshItems() {
        List<SettingItem> list = loadSettingItems();
        adapter.setData(list);
        binding.recyclerView.setAdapter(adapter);
    }

}
