/*
 * Settings screen with one stored switch (preference_unlock_open_directive) plus a
 * response-duration row and an indicator-style row, which are saved through DirectiveConfigService
 * and enabled only while the switch is on. refreshSettingItems rebuilds every row from stored
 * state and runs after each change. Turning the switch on and tapping secondLabel both go through
 * ensureRecordPermission. Its DirectiveListener gets onStop to proceed and onStart to give up.
 * When the assistant is running, the secondLabel path opens the voice sidebar and counts the
 * duration down in a label until the overlay returns a result or the timer ends.
 */
package pcg.talkbackplus.directive.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.accessibility.talkback.databinding.FragmentDirectiveUnlockLaunchSettingBinding;
import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.google.android.accessibility.utils.databinding.WidgetNumberPickerBinding;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.model.ActionKey;
import com.velsatro.service.DirectiveConfigService;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.PopupListWindow;
import com.velsatro.widget.ToastUtils;

import accessibility.IOverlayResultCallback;

import guide.AccessibilityGuideController;

import util.ListUtils;

import app.service.WebUrlConfig;

import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import tracking.TrackablePage;

import java.util.List;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.directive.DirectiveListener;
import pcg.talkbackplus.setting.dashboard.DashboardViewModel;

public class DirectiveUnlockLaunchSettingFragment extends Fragment implements TrackablePage {

  @Nullable public Activity activity;

  /**
   * Set in onCreateView; refreshSettingItems, showCountdown and resetUnlockView dereference it, so
   * they must run only after the view exists.
   */
  @Nullable public FragmentDirectiveUnlockLaunchSettingBinding binding;

  public AccessibilityGuideController directiveController;
  public DirectiveConfigService configService;

  public ActivityResultLauncher<String> permissionLauncher;
  /**
   * Time the record-audio request was launched; onPermissionResult compares against it.
   */
  public long lastRequestTime;

  public WebUrlConfig directiveStore;
  public DashboardViewModel dashboardViewModel;
  /**
   * Only the instance stored here updates the label, so assigning null or a new timer silences a
   * running one without cancelling it.
   */
  public CountDownTimer countDownTimer;
  /**
   * Set by handleDirectiveToggle and cleared only by saveToggleState, so switch events arriving in
   * between are ignored.
   */
  public boolean busy;
  @Nullable public DirectiveConfigService.UnlockConfig unlockConfig;

  @Override
  public String getTrackerPageName() {
    return "directive_unlock_launch_setting";
  }

  /**
   * Builds the services before any view exists; the view model comes from the activity's store, so
   * fragments of that activity share one instance.
   */
  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    activity = (Activity) context;
    configService = new DirectiveConfigService(context.getApplicationContext());
    directiveController = new AccessibilityGuideController(activity, this);
    directiveStore = new WebUrlConfig(context.getApplicationContext());
    this.dashboardViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(DashboardViewModel.class);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered during creation so the launcher exists before any permission dialog calls launch;
    // results go to onPermissionResult.
    permissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        this::onPermissionResult);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = FragmentDirectiveUnlockLaunchSettingBinding.inflate(inflater, container, false);
    refreshSettingItems();
    return binding.getRoot();
  }

  /**
   * Rebuilds all three rows from stored state and reattaches their listeners, replacing those from
   * the previous call.
   */
  public final void refreshSettingItems() {
    boolean prefIsChecked = LocalConfigManager.getBoolean2(
        "preference_unlock_open_directive", false);
    ListItemModel directiveItem =
        new ListItemModel("preference_unlock_open_directive", "开启解锁手机唤起")
            .setType(4)
            .setChecked(prefIsChecked)
            .setEnabled(true);
    bindItem(binding.settingItem,directiveItem);

    unlockConfig = configService.getUnlockConfig();
    // Duration is stored in milliseconds and shown in whole seconds, e.g. 5000 becomes 5; both
    // value rows follow the switch's stored state.
    ListItemModel showTimeItem = new ListItemModel("show_time", "解锁后的响应时长").setValue(unlockConfig.getShowTime() / 1000+"秒").setEnabled(prefIsChecked);
    bindItem(binding.thirdSettingItem,showTimeItem);

    ListItemModel voiceAssistantItem = new ListItemModel("receive_voice_style", "响应中的指示样式").setValue(dashboardViewModel.describeSpecialAction(ActionKey.parse(unlockConfig.getUnlockStyle()))).setEnabled(prefIsChecked);
    bindItem(binding.secondSettingItem,voiceAssistantItem);

    binding.secondLabel.setOnClickListener(this::onUnlockButtonClicked);
    // Must follow bindItem: it replaces the root click listener bindItem set, which would reach
    // onVoiceStyleClicked and ignore this key.
    binding.thirdSettingItem.getRoot().setOnClickListener(this::onShowTimeClicked);
    String demoUrl = directiveStore.getWebUrl("unlock_sidebar");
    // Without a demo URL the title is hidden and gets no click handler.
    if(TextUtils.isEmpty(demoUrl)){
        binding.title.setVisibility(View.GONE);
    }else{
        binding.title.setVisibility(View.VISIBLE);
        binding.title.setOnClickListener((v)->{openDemoPage(demoUrl,v);
        });
    }
  }
  private void openDemoPage(String url,View view){
      Intent intent = new Intent(this.activity, WebViewActivity.class);
      intent.putExtra("url",url);
      intent.putExtra("title","使用演示");
      this.activity.startActivity(intent);
  }
  private void onUnlockButtonClicked(View view){
    runWithAssistant(new CountdownCallback(this));
  }
  /**
   * Only denials matter: one arriving under 500 ms after launch opens the permission settings,
   * e.g. denied 200 ms after launch opens them, 800 ms after does nothing.
   */
  private void onPermissionResult(Boolean granted) {
    if (!granted) {
      long deltaTime = System.currentTimeMillis() - lastRequestTime;
      if (deltaTime < 500) {
        PermissionUtils.openPermissionSettings(activity);
      }
    }
  }

  /**
   * Type 4 renders a switch wired to onSwitchChanged; any other type shows the value text and
   * sends row clicks to onItemClicked. An empty description hides the subtitle.
   */
  public final void bindItem(RecycleItemSettingNoImageBinding binding, ListItemModel item) {
    binding.summaryText.setText(item.getText());

    if (!TextUtils.isEmpty(item.getDesc())) {
      binding.titleText.setVisibility(View.VISIBLE);
      binding.titleText.setText(item.getDesc());
    } else {
      binding.titleText.setVisibility(View.GONE);
    }

    if (item.getType() == 4) {
      binding.valueText.setVisibility(View.GONE);
      binding.divider.setVisibility(View.GONE);

      binding.toggle.setVisibility(View.VISIBLE);
      binding.toggle.setChecked(item.isChecked());
      binding.toggle.setEnabled(item.isEnabled());
      // setChecked above runs while the previous bind's listener is still attached, so a state
      // change there re-enters handleDirectiveToggle, where busy stops it.
      binding.toggle.setOnCheckedChangeListener(
          (buttonView, isChecked) -> onSwitchChanged(item, buttonView, isChecked));
    } else {
      binding.valueText.setVisibility(View.VISIBLE);
      binding.divider.setVisibility(View.VISIBLE);
      binding.valueText.setText(item.getValue());
      binding.getRoot().setOnClickListener(v->onItemClicked(item, v));
    }

    binding.getRoot().setEnabled(item.isEnabled());
    binding.getRoot().setAlpha(item.isEnabled() ? 1.0f : 0.3f);
  }

  private void onSwitchChanged(
      ListItemModel item, CompoundButton buttonView, boolean isChecked) {
    handleDirectiveToggle(item, isChecked);
  }

  private void onItemClicked(ListItemModel model, View view) {
    onVoiceStyleClicked(model);
  }
  /**
   * Keeps the serialized key as item id and the ActionKey as tag, which onStyleSelected casts
   * back.
   */
  private PopupListWindow.PopupItem toStyleOption(ActionKey action) {
        String text = action.getActionType() == ActionKey.ACTION_TYPE_NONE ? "无" : dashboardViewModel.describeSpecialAction(action);
        return new PopupListWindow.PopupItem(ActionKey.serialize(action), text).withTag(action);
      }
  public final void onVoiceStyleClicked(ListItemModel item) {
    if ("receive_voice_style".equals(item.getKey())) {
      // The offer list is fixed here: assistant actions with ids 11, 12 and 13.
      List<ActionKey> allActions = ListUtils.newList();
      allActions.add(new ActionKey().setActionType(ActionKey.ACTION_TYPE_ASSISTANT).setActionId(11L));
      allActions.add(new ActionKey().setActionType(ActionKey.ACTION_TYPE_ASSISTANT).setActionId(12L));
      allActions.add(new ActionKey().setActionType(ActionKey.ACTION_TYPE_ASSISTANT).setActionId(13L));

      List<PopupListWindow.PopupItem> options =
          allActions.stream().map(this::toStyleOption).collect(Collectors.toList());
      PopupListWindow popup = new PopupListWindow(activity);
      popup.setItems(options);
      popup.setCloseAfterSelect(true);
      popup.setListener(this::onStyleSelected);
      popup.show(Gravity.BOTTOM);
    }
  }

  /**
   * Saves the chosen action in serialized form and redraws so the row shows its description; does
   * nothing before a config is loaded.
   */
  private void onStyleSelected(PopupListWindow.PopupItem item) {
    ActionKey action = (ActionKey) item.getTag();
    if (unlockConfig == null) {
      return;
    }
    unlockConfig.setUnlockStyle(ActionKey.serialize(action));
    configService.saveUnlockConfig(unlockConfig);
    refreshSettingItems();
  }
  /**
   * Only the unlock switch key is handled. Turning it on stores on only if the permission flow
   * proceeds and the assistant reports STATE_RUNNING; otherwise it stores off, prompting when the
   * assistant is not running. busy may stay set until a dialog is answered.
   */
  public final void handleDirectiveToggle(ListItemModel item, boolean checked) {
    if (busy) {
      return;
    }
    busy = true;
    if ("preference_unlock_open_directive".equals(item.getKey())) {
      if (checked) {
        ensureRecordPermission(
          new DirectiveListener() {
            @Override
            public void onStart() {
              saveToggleState(item, false);
            }

            @Override
            public void onStop() {
              int state = TalkbackplusApplication.getInstance().getAssistantMode();
              if (state != AssistantService.STATE_RUNNING) {
                if (directiveController != null) {
                  directiveController.showPermissionPrompt();
                }
                saveToggleState(item, false);
              } else {
                saveToggleState(item, true);
              }
            }
          });
      } else {
        saveToggleState(item, false);
      }
    }
    // While a permission dialog is open this redraw flips the switch back to its stored value, and
    // busy swallows the resulting event.
    refreshSettingItems();
  }

  private void onShowTimeClicked(View view) {
    showDurationPicker();
  }

  /**
   * Picker spans 2 to 10 seconds and starts at the stored duration, e.g. 4000 ms shows 4; only the
   * secondary button saves.
   */
  public final void showDurationPicker() {
    DialogOverlay dialog = new DialogOverlay(activity);
    WidgetNumberPickerBinding pickerBinding =
        WidgetNumberPickerBinding.inflate(activity.getLayoutInflater());
    pickerBinding.picker.setMinValue(2);
    pickerBinding.picker.setMaxValue(10);
    pickerBinding.picker.setValue((int) (unlockConfig.getShowTime() / 1000));
    pickerBinding.valueText.setText("秒");
    dialog
        .setCustomContent(pickerBinding.getRoot())
        .setTitleText("取消")
        .setSubtitleText("选择")
        .setSecondaryListener(v -> onShowTimeSelected(pickerBinding, v))
        .show();
  }

  /**
   * The view passed in is the dialog, dismissed before the picked seconds are stored as
   * milliseconds, e.g. 7 becomes 7000.
   */
  private void onShowTimeSelected(WidgetNumberPickerBinding pickerBinding, View dialog) {
    ((DialogOverlay) dialog).dismissWithAnimation();
    unlockConfig.setShowTime(pickerBinding.picker.getValue() * 1000);
    configService.saveUnlockConfig(unlockConfig);
    refreshSettingItems();
  }

  /**
   * With permission already granted, onStop runs at once on this thread; otherwise the dialog
   * decides later. A null listener is allowed.
   */
  public final void ensureRecordPermission(DirectiveListener listener) {
    if (!PermissionUtils.hasPermission(activity)) {
      showPermissionDialog(listener);
    } else if (listener != null) {
      listener.onStop();
    }
  }
  public void showPermissionDialog(DirectiveListener listener) {

    DialogOverlay dialog = new DialogOverlay(activity);
    dialog.setMessageText("权限提示");
    dialog.setContentText("语音输入需要麦克风/录音权限，是否去开启？");
    dialog.setSecondaryListener(v -> onPermissionConfirmed(listener, v));
    dialog.setPrimaryListener(v -> onPermissionDeclined(listener, v));
    dialog.show();
  }

  /**
   * onStop fires right after launching, without waiting for the answer, so callers proceed whether
   * or not permission is granted.
   */
  private void onPermissionConfirmed(DirectiveListener listener, View dialog) {
    lastRequestTime = System.currentTimeMillis();
    permissionLauncher.launch("android.permission.RECORD_AUDIO");
    ((DialogOverlay) dialog).dismissWithAnimation();
    if (listener != null) {
      listener.onStop();
    }
  }

  public static void onPermissionDeclined(DirectiveListener listener, View dialog) {
    ((DialogOverlay) dialog).dismissWithAnimation();
    if (listener != null) {
      listener.onStart();
    }
  }
  /**
   * Forwards onStop only when the assistant is running, before opening the voice sidebar;
   * otherwise it prompts and forwards onStart. With CountdownCallback, onStop starts the
   * countdown.
   */
  public final void runWithAssistant(DirectiveListener listener) {
    ensureRecordPermission(
      new DirectiveListener() {
        @Override
        public void onStart() {
          if (listener != null) {
            listener.onStart();
          }
        }

        @Override
        public void onStop() {
          int state = TalkbackplusApplication.getInstance().getAssistantMode();
          if (state == AssistantService.STATE_RUNNING) {
            if (listener != null) {
              listener.onStop();
            }
            TalkbackplusApplication.getInstance()
                .getDirectiveManager()
                .showVoiceSidebar(
                    getHostActivity(DirectiveUnlockLaunchSettingFragment.this),
                    null,
                    new IOverlayResultCallback.OverlayResultCallbackStub() {
                      // Clearing the timer field makes the running countdown ignore its remaining
                      // ticks and finish, then the label is restored; code -2 shows a toast, -3
                      // the guide prompt.
                      private void handleResult(OverlayResult overlayResult) {
                        setCountDownTimer(DirectiveUnlockLaunchSettingFragment.this, null);
                        resetUnlockView();
                        if (overlayResult.getResultCode() == -2) {
                          ToastUtils.showText(getHostActivity(DirectiveUnlockLaunchSettingFragment.this),"响应指示已存在");
                        }else if (overlayResult.getResultCode() == -3){
                            if(getDirectiveController(DirectiveUnlockLaunchSettingFragment.this) != null){
                                getDirectiveController(DirectiveUnlockLaunchSettingFragment.this).showPermissionPrompt();
                            }
                        }
                      }

                      @Override
                      public void onResult(OverlayResult result) throws RemoteException {
                        // Results for a destroyed activity or detached fragment are dropped;
                        // otherwise onStart is reported and view work is posted to the main
                        // thread.
                        if (!getHostActivity(DirectiveUnlockLaunchSettingFragment.this)
                            .isDestroyed()) {
                          if (!isDetached()) {
                            if (listener != null) {
                              listener.onStart();
                            }
                            TalkbackplusApplication.getInstance()
                                .postToMain(() -> handleResult(result));
                          }
                        }
                      }
                    });
          } else {
            if (directiveController != null) {
              directiveController.showPermissionPrompt();
            }
            if (listener != null) {
              listener.onStart();
            }
          }
        }
      });
  }
  /**
   * Swaps secondLabel for a label counting down the stored duration in one-second steps, e.g. 5000
   * ms shows 5s first.
   */
  public final void showCountdown(){
    binding.secondLabel.setVisibility(View.GONE);
    binding.firstLabel.setVisibility(View.VISIBLE);
    binding.firstLabel.setText(unlockConfig.getShowTime()/1000 + "s");
    // Assigning before start makes this timer current, so any earlier timer still running fails
    // the identity check.
    countDownTimer = new CountDownTimer(unlockConfig.getShowTime(), 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        // A replaced timer no longer updates the label.
        if(countDownTimer!=this){
          return;
        }
        // Rounds up, e.g. 4990 ms left shows 5s and 300 ms shows 1s.
        binding.firstLabel.setText(millisUntilFinished/1000 + 1 + "s");
      }

      @Override
      public void onFinish() {
        if(countDownTimer!=this){
          return;
        }
        resetUnlockView();
      }
    };
    countDownTimer.start();
  }
  public final void resetUnlockView(){
    binding.firstLabel.setVisibility(View.GONE);
    binding.secondLabel.setVisibility(View.VISIBLE);
  }
  /**
   * Clearing busy after the redraw keeps that redraw's setChecked event from re-entering
   * handleDirectiveToggle.
   */
  public final void saveToggleState(ListItemModel item, boolean enabled) {
    item.setChecked(enabled);
    LocalConfigManager.putBoolean2(item.getKey(), enabled);
    refreshSettingItems();
    busy = false;
  }

  public static AccessibilityGuideController getDirectiveController(DirectiveUnlockLaunchSettingFragment directiveUnlockLaunchSettingFragment)
  {
      return directiveUnlockLaunchSettingFragment.directiveController;
  }
  public static Activity getHostActivity(DirectiveUnlockLaunchSettingFragment directiveUnlockLaunchSettingFragment)
  {
      return directiveUnlockLaunchSettingFragment.activity;
  }
  public static void setCountDownTimer(DirectiveUnlockLaunchSettingFragment directiveUnlockLaunchSettingFragment, CountDownTimer timer)
  {
    directiveUnlockLaunchSettingFragment.countDownTimer = timer;
  }
}
