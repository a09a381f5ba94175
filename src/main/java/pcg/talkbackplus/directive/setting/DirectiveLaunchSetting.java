/*
 * Shows the directive launch methods as five setting rows and routes each row to its own detail
 * screen. Four are switch rows whose status text comes from a stored boolean under the row's key.
 * bindSwitchItem records each of them in models, together with its row binding, so refreshItems
 * can redraw them later. Tapping a switch row starts DirectiveLaunchSettingHost with a destination
 * extra chosen from the key, and when that screen returns, onLaunchResult redraws every switch row
 * so that changes made there show up. The fifth row pins a home screen shortcut instead of opening
 * a screen.
 */
package pcg.talkbackplus.directive.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.resources.ColorRes;
import app.resources.DrawableRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.ActivityDirectiveLaunchSettingBinding;
import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.service.DirectiveConfigService;

import java.util.Map;

import app.service.WebUrlConfig;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import nfc.shortcut.ShortcutPinHelper;

public class DirectiveLaunchSetting extends BaseActivity {
    public ActivityDirectiveLaunchSettingBinding binding;

    /**
     * Switch rows keyed by their preference key, each model carrying its row binding as data. The
     * shortcut row is never added, so refreshes skip it.
     */
    public Map<String, QuickAdapter.ListItemModel> models;
    /**
     * Starts the detail host; its result callback is what keeps the status texts current after the
     * user comes back.
     */
    public ActivityResultLauncher<Intent> settingLauncher;
    public ActivityResultLauncher<String> permissionLauncher;

    public WebUrlConfig directiveHelper;
    public DirectiveConfigService configService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityDirectiveLaunchSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle("唤起方式");
        setContentBackground(getColor(ColorRes.page_background));
        getWindow().setStatusBarColor(getColor(ColorRes.page_background));

        models = new ArrayMap<>();

        QuickAdapter.ListItemModel broadside = new QuickAdapter.ListItemModel(
                "preference_broadside_open_directive", "侧边唤起").setDesc("文本和语音");
        QuickAdapter.ListItemModel header = new QuickAdapter.ListItemModel(
                "preference_close_top_open_directive_voice", "手机顶部凑近唤起").setDesc("仅语音");
        QuickAdapter.ListItemModel back = new QuickAdapter.ListItemModel(
                "preference_unlock_open_directive", "解锁手机唤起").setDesc("仅语音");
        QuickAdapter.ListItemModel floatBall = new QuickAdapter.ListItemModel(
                "preference_float_ball_directive", "悬浮球唤起").setDesc("文本和语音");
        QuickAdapter.ListItemModel shortcut = new QuickAdapter.ListItemModel("desktop_text", "桌面快捷方式").setDesc("文本和语音");

        bindSwitchItem(binding.itemOne, broadside);
        bindSwitchItem(binding.itemTwo, header);
        bindSwitchItem(binding.itemFive, back);
        bindSwitchItem(binding.itemFour, floatBall);
        bindNavItem(binding.itemThree, shortcut);
        // Replaces the listener set by bindNavItem: this item pins a home screen shortcut
        binding.itemThree.getRoot().setOnClickListener(this::onShortcutClick);

        // Both launchers are registered during onCreate, because the activity result API requires
        // registration before the activity is started.
        settingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLaunchResult);
        directiveHelper = new WebUrlConfig(this);
        directiveHelper.fetchUrlConfig();
        configService = new DirectiveConfigService(this);

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Asks the launcher to pin a shortcut with the given id and label, using the directive
     * shortcut icon loaded through the application.
     */
    public void pinShortcut(Activity context, String id, String name) {
        ShortcutPinHelper.requestPinShortcut(context, id, name, Icon.createWithResource(getApplication(), DrawableRes2.directive_shortcut_icon));
    }

    private void onShortcutClick(View view) {
        pinShortcut(this, "directive_text_input", "快捷指令");
    }

    private void onLaunchResult(ActivityResult result) {
        refreshItems();
    }

    public long launchTime;

    /**
     * Opens the permission settings only for a denial that arrives less than 500 ms after
     * launchTime. With launchTime 1000, a denial at 1300 opens settings, while a denial at 1600 or
     * any grant does nothing.
     */
    private void onPermissionResult(Boolean granted) {
        if (!granted && System.currentTimeMillis() - launchTime < 500L) {
            PermissionUtils.openPermissionSettings(this);
        }
    }

    /**
     * Reads the stored state with false as the default, so a key that was never written shows as
     * off. The row's summaryText takes the item text and its titleText takes the description.
     */
    public final void bindSwitchItem(RecycleItemSettingNoImageBinding binding, QuickAdapter.ListItemModel model) {
        boolean checked = LocalConfigManager.getBoolean(model.getKey(), false);
        // Keeping the binding in the model lets refreshItems rebind the same row without looking
        // its views up again. Putting under an existing key replaces the earlier entry rather than
        // adding a second one.
        model.setData(binding);
        models.put(model.getKey(), model);
        binding.getRoot().setOnClickListener(view -> onSwitchItemClick(model, view));
        binding.summaryText.setText(model.getText());
        binding.titleText.setText(model.getDesc());

        // Both the status text and its color follow the stored flag: accent for on, a fixed grey
        // for off.
        binding.valueText.setText(checked ? "已开启" : "未开启");
        binding.valueText.setTextColor(checked ? binding.getRoot().getContext().getColor(ColorRes.accent) : Color.parseColor("#797979"));
    }

    /**
     * Navigation rows read no stored state and hide the status text, and they are not entered into
     * models.
     */
    public final void bindNavItem(RecycleItemSettingNoImageBinding binding, QuickAdapter.ListItemModel model) {
        binding.getRoot().setOnClickListener(view -> onNavItemClick(model, view));
        binding.summaryText.setText(model.getText());
        binding.titleText.setText(model.getDesc());
        binding.valueText.setVisibility(View.GONE);
    }

    private void onSwitchItemClick(QuickAdapter.ListItemModel item, View view) {
        openDirectiveDetail(item);
    }

    private void onNavItemClick(QuickAdapter.ListItemModel item, View view) {
        openDirectiveDetail(item);
    }

    /**
     * Maps each of the four switch keys to the fragment the host should open. Any other key,
     * including the shortcut row's desktop_text, returns without starting anything.
     */
    public final void openDirectiveDetail(QuickAdapter.ListItemModel data) {
        Intent intent = new Intent(this, DirectiveLaunchSettingHost.class);
        if ("preference_close_top_open_directive_voice".equals(data.getKey())) {
            intent.putExtra("destination", ResourceIds.fragment_directive_top_launch_setting);
        } else if ("preference_unlock_open_directive".equals(data.getKey())) {
            intent.putExtra("destination", ResourceIds.fragment_directive_unlock_launch_setting);
        } else if ("preference_broadside_open_directive".equals(data.getKey())) {
            intent.putExtra("destination", ResourceIds.fragment_directive_sidebar_launch_setting);
        } else if ("preference_float_ball_directive".equals(data.getKey())) {
            intent.putExtra("destination", ResourceIds.fragment_directive_floatball_launch_setting);
        } else {
            return;
        }
        settingLauncher.launch(intent);
    }

    /**
     * Rebinds every recorded switch row from the stored flags; entries whose data is not a row
     * binding are passed over.
     */
    public final void refreshItems() {
        for (String key : models.keySet()) {
            QuickAdapter.ListItemModel item = models.get(key);
            if (item != null && item.getData() instanceof RecycleItemSettingNoImageBinding) {
                bindSwitchItem(((RecycleItemSettingNoImageBinding)item.getData()), item);
            }
        }
    }
}
