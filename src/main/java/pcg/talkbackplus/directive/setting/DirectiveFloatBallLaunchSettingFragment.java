/*
 * A settings screen for a floating ball: one stored switch turns the ball on or off, and a picker
 * can assign an action to each of four gestures. Turning the switch on either asks the
 * accessibility guide for its prompt or shows the ball at once, depending on whether the assistant
 * is running, and it also checks the record-audio permission. Gesture actions are written into a
 * cached config object, saved through DirectiveConfigService, then the row is rebound and the
 * overlay is notified. bindFloatBallItem reloads that cached config on every rebind, so reads and
 * writes always start from the saved copy.
 */
package pcg.talkbackplus.directive.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.accessibility.talkback.databinding.FragmentDirectiveFloatBallSettingBinding;
import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.model.ActionKey;
import com.velsatro.service.DirectiveConfigService;
import com.velsatro.widget.PopupListWindow;

import guide.AccessibilityGuideController;

import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.util.PermissionUtils;
import app.util.LocalConfigManager;

import tracking.TrackablePage;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.dashboard.DashboardViewModel;

import app.service.WebUrlConfig;

public class DirectiveFloatBallLaunchSettingFragment extends Fragment implements TrackablePage {

    public FragmentDirectiveFloatBallSettingBinding binding;

    public Activity activity;
    public AccessibilityGuideController floatBallHelper;
    public DashboardViewModel dashboardViewModel;

    public WebUrlConfig prefsHelper;
    public DirectiveConfigService configService;
    /**
     * Null until the first bindFloatBallItem; saveLaunchAction does nothing while it is null.
     */
    public DirectiveConfigService.FloatBallConfig floatBallConfig;

    /**
     * Initialized with literals, so these count as constants and can serve as case labels in
     * saveLaunchAction.
     */
    public final String swipeUpKey = "swipe_up_launch";
    public final String swipeInKey = "swipe_in_launch";
    public final String swipeDownKey = "swipe_down_launch";
    public final String clickKey = "click_launch";

    public ActivityResultLauncher<Intent> settingsLauncher;

    public static void onSettingsResult(ActivityResult result) {
    }

    /**
     * Only the float ball key is stored and acted on; for any other key the model is updated and
     * the row rebuilt from storage.
     */
    public final void onToggleChanged(QuickAdapter.ListItemModel model, boolean checked) {
        model.setChecked(checked);
        if ("preference_float_ball_directive".equals(model.getKey())) {
            LocalConfigManager.putBoolean2(model.getKey(), checked);
            if (checked) {
                // If the assistant is not running, the guide controller shows its prompt instead
                // of showing the ball.
                if (TalkbackplusApplication.getInstance().getAssistantMode() != AssistantService.STATE_RUNNING) {
                    if (floatBallHelper != null) {
                        floatBallHelper.showPermissionPrompt();
                    }
                } else {
                    TalkbackplusApplication.getInstance().getDirectiveManager().showFloatBall(null);
                }
                // The audio permission check runs whatever the assistant state is, so both prompts
                // can appear together.
                if (!PermissionUtils.hasRecordAudioPermission(activity)) {
                    TalkbackplusApplication.getInstance().getDirectiveManager().showPermissionDialog(activity);
                }
            } else {
                // Switching off is passed to the overlay as a text command rather than a direct
                // hide call.
                TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToOverlay("close_float_ball_switch");
            }
        }
        bindFloatBallItem();
    }

    private void onItemClicked(QuickAdapter.ListItemModel model, View view) {
        showActionPicker(model);
    }

    /**
     * Tells the overlay the settings changed, then re-shows the ball 200 ms later, but only when
     * the switch is on and the assistant is running.
     */
    public final void onFloatBallChanged() {
        boolean checked = LocalConfigManager.getBoolean2("preference_float_ball_directive", false);
        TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToOverlay("float_ball_setting_change");
        if (checked && TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().postToMainDelayed(() -> showFloatBall(), 200L);
        }
    }

    public static void showFloatBall() {
        TalkbackplusApplication.getInstance().getDirectiveManager()
                .showFloatBall(null);
    }

    /**
     * The option key is the serialized action and the tag holds the ActionKey itself, which the
     * select listener casts back. The none type gets a fixed label instead of a description from
     * the view model.
     */
    private PopupListWindow.PopupItem toOption(ActionKey action) {
        String name = action.getActionType() == ActionKey.ACTION_TYPE_NONE ? "无" : dashboardViewModel.describeActionKey(action);
        return new PopupListWindow.PopupItem(
                ActionKey.serialize(action), name
        ).withTag(action);
    }

    /**
     * Offers assistant actions 1, 3 and 2 in that order, then the none option; the window closes
     * itself after a selection.
     */
    public final void showActionPicker(QuickAdapter.ListItemModel model) {
        ArrayList<ActionKey> actions = ListUtils.newArrayList();
        actions.add(new ActionKey().setActionType(ActionKey.ACTION_TYPE_ASSISTANT).setActionId(1L));
        actions.add(new ActionKey().setActionType(ActionKey.ACTION_TYPE_ASSISTANT).setActionId(3L));
        actions.add(new ActionKey().setActionType(ActionKey.ACTION_TYPE_ASSISTANT).setActionId(2L));
        actions.add(new ActionKey().setActionType(ActionKey.ACTION_TYPE_NONE));
        List<PopupListWindow.PopupItem> items = actions.stream()
                .map(this::toOption)
                .collect(Collectors.toList());
        PopupListWindow popupWindow = new PopupListWindow(activity);
        popupWindow.setItems(items);
        popupWindow.setCloseAfterSelect(true);
        popupWindow.setListener(new PopupListWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(PopupListWindow.PopupItem item) {
                // Saving, rebinding and notifying happen in that order, so the overlay is told
                // only after the config is saved.
                ActionKey action = (ActionKey) item.getTag();
                saveLaunchAction(model.getKey(), action);
                bindFloatBallItem();
                onFloatBallChanged();
            }
        });
        popupWindow.show(Gravity.BOTTOM);
    }

    private void onSwitchToggled(QuickAdapter.ListItemModel model, CompoundButton button, boolean checked) {
        onToggleChanged(model, checked);
    }

    private void openDemoUrl(String webUrl, View v) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", webUrl);
        intent.putExtra("title", "使用演示");
        activity.startActivity(intent);
    }

    /**
     * An unknown key matches no case, yet the config is still saved unchanged.
     */
    public final void saveLaunchAction(String key, ActionKey action) {
        if (floatBallConfig == null) {
            return;
        }
        switch (key) {
            case swipeUpKey:
                floatBallConfig.setSwipeUpAction(ActionKey.serialize(action));
                break;
            case swipeInKey:
                floatBallConfig.setSwipeInAction(ActionKey.serialize(action));
                break;
            case swipeDownKey:
                floatBallConfig.setSwipeDownAction(ActionKey.serialize(action));
                break;
            case clickKey:
                floatBallConfig.setClickAction(ActionKey.serialize(action));
                break;
        }
        configService.saveFloatBallConfig(floatBallConfig);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        configService = new DirectiveConfigService(context.getApplicationContext());
        floatBallHelper = new AccessibilityGuideController(activity, this);
        // The view model is taken from the activity's store, so it is shared with other fragments
        // in the same activity; the host must be a ViewModelStoreOwner.
        dashboardViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(DashboardViewModel.class);
        prefsHelper = new WebUrlConfig(context.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, as the Activity Result API requires registration before the
        // fragment is started.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), DirectiveFloatBallLaunchSettingFragment::onSettingsResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDirectiveFloatBallSettingBinding.inflate(inflater, container, false);
        // Bound here because bindFloatBallItem needs binding and also loads floatBallConfig.
        bindFloatBallItem();
        return binding.getRoot();
    }

    /**
     * Type 4 rows show a switch whose enabled state follows the model; other types show a value
     * and open the action picker when tapped.
     */
    public final void bindItem(RecycleItemSettingNoImageBinding settingItem, QuickAdapter.ListItemModel model) {
        settingItem.summaryText.setText(model.getText());
        if (!TextUtils.isEmpty(model.getDesc())) {
            settingItem.titleText.setVisibility(View.VISIBLE);
            settingItem.titleText.setText(model.getDesc());
        } else {
            settingItem.titleText.setVisibility(View.GONE);
        }
        if (model.getType() == 4) {
            settingItem.valueText.setVisibility(View.GONE);
            settingItem.divider.setVisibility(View.GONE);
            settingItem.toggle.setVisibility(View.VISIBLE);
            settingItem.toggle.setChecked(model.isChecked());
            settingItem.toggle.setEnabled(model.isEnabled());
            settingItem.toggle.setOnCheckedChangeListener(((buttonView, isChecked) -> onSwitchToggled(model, buttonView, isChecked)));
        } else {
            settingItem.valueText.setVisibility(View.VISIBLE);
            settingItem.divider.setVisibility(View.VISIBLE);
            settingItem.valueText.setText(model.getValue());
            settingItem.getRoot().setOnClickListener(v -> onItemClicked(model, v));
        }
        // Disabled rows are dimmed to 30 percent opacity as well as made non-interactive.
        settingItem.getRoot().setEnabled(model.isEnabled());
        settingItem.getRoot().setAlpha(model.isEnabled() ? 1F : .3F);
    }

    /**
     * Rebuilds the switch from storage, with false as the default, and always marks it enabled; it
     * also reloads the gesture config and shows the demo link only when a URL is configured.
     */
    public final void bindFloatBallItem() {
        boolean enabled = LocalConfigManager.getBoolean2("preference_float_ball_directive", false);
        QuickAdapter.ListItemModel model = new QuickAdapter.ListItemModel("preference_float_ball_directive", "开启悬浮球")
                .setType(4)
                .setChecked(enabled)
                .setEnabled(true);
        floatBallConfig = configService.getFloatBallConfig();
        bindItem(binding.settingItem, model);
        String webUrl = prefsHelper.getWebUrl("float_ball");
        if (TextUtils.isEmpty(webUrl)) {
            binding.title.setVisibility(View.GONE);
        } else {
            binding.title.setVisibility(View.VISIBLE);
            binding.title.setOnClickListener(v -> openDemoUrl(webUrl, v));
        }
    }

    /**
     * Fixed page name reported through TrackablePage.
     */
    @Override
    public String getTrackerPageName() {
        return "directive_float_ball_setting";
    }
}
