/*
 * Lets the user edit one of two stored sidebar configurations, chosen by the intent's "key" extra,
 * through radio groups, preset buttons and two drag handles on a preview. refreshUi loads the
 * config from DirectiveConfigService. It then mirrors the config's bar status and active color
 * into the radio groups and divider tints, rewires the click listeners and schedules the drag
 * setup. Each edit path changes the shared sideBarConfig field, calls saveConfig to write it to
 * the store that matches the key, then calls refreshUi to redraw. The drag listeners read binding,
 * displayMetrics and sideBarConfig from this activity, so those fields must be set before any drag
 * happens.
 */
package pcg.talkbackplus.directive.setting;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.ResourceIds;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.ActivityDirectiveSidebarSettingBinding;
import com.velsatro.activity.BaseActivity;
import com.velsatro.service.DirectiveConfigService;

import app.util.DeviceUtils;
import app.util.TouchDragHelper;

import pcg.talkbackplus.TalkbackplusApplication;

@Route(path = "/directive/sidebar_setting")
public class DirectiveSidebarSetting extends BaseActivity {
  public ActivityDirectiveSidebarSettingBinding binding;
  /**
   * Full display size, filled in onCreate before refreshUi; the drag clamps and the top and bottom
   * presets measure against its heightPixels.
   */
  public DisplayMetrics displayMetrics;

  public DirectiveConfigService configService;
  /**
   * The config being edited; it stays null until refreshUi sees a recognised key, and both drag
   * listeners reach it through this activity.
   */
  public DirectiveConfigService.SideBarConfig sideBarConfig;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = ActivityDirectiveSidebarSettingBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    getToolbar().setVisibility(View.GONE);
    binding.actionBar.setTitleText("侧边条显示样式");
    binding.actionBar.setBackgroundColor(Color.parseColor("#EDEDED"));
    binding.actionBar.getBackView().setOnClickListener(this::onBackClicked);
    {
      getWindow().setStatusBarColor(Color.parseColor("#EDEDED"));
      setContentBackground(Color.parseColor("#EDEDED"));
    }

    configService = new DirectiveConfigService(this);
    displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

    refreshUi();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent because refreshUi and saveConfig both read the "key" extra from
    // getIntent, so both switch to the new target.
    setIntent(intent);
    refreshUi();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with onResume: while this screen is in front, the directive manager is sent an
    // overlay message tagged "sidebar_setting", and leaving the screen calls
    // openBroadsideDirective on it.
    TalkbackplusApplication.getInstance().getDirectiveManager().openBroadsideDirective();
  }

  @Override
  public void onResume() {
    super.onResume();
    TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToOverlayType(2, "sidebar_setting");
  }

  public final void schedulePositionSetup() {
    if (sideBarConfig == null) {
      return;
    }
    // post defers the measuring until the current UI work has run, so panelLayout has a screen
    // position when setupDragHandles reads it.
    binding.getRoot().post(this::setupDragHandles);
  }

  private void setupDragHandles() {
    binding.panelLayout.setVisibility(View.VISIBLE);
    int[] location = new int[2];
    // Both listeners share this array, which holds the panel's screen offset; stored tops are
    // absolute screen y values, while frameLayout's topMargin is relative to the panel.
    binding.panelLayout.getLocationOnScreen(location);

    {
      // Example: a stored top of 600 with the panel at screen y 200 gives a topMargin of 400; the
      // listeners add location[1] back when they save.
      int y = sideBarConfig.getTop() - location[1];
      ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) binding.frameLayout.getLayoutParams();
      layoutParams.topMargin = y;
      layoutParams.height = sideBarConfig.getHeight();
      binding.frameLayout.setLayoutParams(layoutParams);
    }

    // Gap, 20 dp, that both listeners keep between the preview's bottom and the bottom of the
    // screen.
    int nlp = DeviceUtils.dpToPx(this, 20.0F);

    {
      // Dragging the icon shifts the preview's top, while dragging the preview itself changes its
      // height.
      TouchDragHelper dragHandle = new TouchDragHelper();
      dragHandle.attachTo(binding.iconImage);
      dragHandle.setCallback(new TopDragListener(this, location, nlp));
    }

    {
      TouchDragHelper dragHandle = new TouchDragHelper();
      dragHandle.attachTo(binding.previewImage);
      dragHandle.setCallback(new HeightDragListener(this, location, nlp));
    }
  }

  public final void refreshUi() {
    // Both groups start hidden and only the status branches below show them again, so a bar status
    // other than 1, 2 or 3 leaves both hidden.
    binding.firstGroup.setVisibility(View.GONE);
    binding.secondGroup.setVisibility(View.GONE);

    binding.titleText.setVisibility(View.GONE);

    Intent intent = getIntent();
    String key = "";
    if (intent != null) {
      key = intent.getStringExtra("key");
      // Only these two keys load a config; with any other key or no intent, sideBarConfig keeps
      // its previous value.
      if ("preference_unlock_open_directive".equals(key)) {
        sideBarConfig = configService.getUnlockSideBarConfig();
      } else if ("preference_broadside_open_directive".equals(key)) {
        sideBarConfig = configService.getSideBarConfig();
        binding.titleText.setVisibility(View.VISIBLE);
        binding.summaryText.setVisibility(View.VISIBLE);
      }
    }

    // Status 1 shows firstGroup, 2 shows secondGroup and 3 shows both; onBarStatusChanged maps the
    // same radios back to these numbers.
    if (sideBarConfig.getBarStatus() == 1) {
      binding.secondModeGroup.check(ResourceIds.mask_2_mode_radio_3);
      binding.firstGroup.setVisibility(View.VISIBLE);
    } else if (sideBarConfig.getBarStatus() == 2) {
      binding.secondModeGroup.check(ResourceIds.normal_mode_radio_2);
      binding.secondGroup.setVisibility(View.VISIBLE);
    } else if (sideBarConfig.getBarStatus() == 3) {
      binding.secondModeGroup.check(ResourceIds.mask_1_mode_radio_3);
      binding.firstGroup.setVisibility(View.VISIBLE);
      binding.secondGroup.setVisibility(View.VISIBLE);
    }

    // The three preset colors share one RGB value and differ only in alpha; a stored color that
    // matches none of them leaves modeGroup's check unchanged.
    if (sideBarConfig.getActiveColor() == Color.parseColor("#27C393")) {
      binding.modeGroup.check(ResourceIds.normal_mode_radio);
    } else if (sideBarConfig.getActiveColor() == Color.parseColor("#4D27C393")) {
      binding.modeGroup.check(ResourceIds.mask_1_mode_radio_1);
    } else if (sideBarConfig.getActiveColor() == Color.parseColor("#0327C393")) {
      binding.modeGroup.check(ResourceIds.mask_2_mode_radio_2);
    }

    binding.firstDivider.getBackground().setTint(sideBarConfig.getActiveColor());
    binding.fifthDivider.getBackground().setTint(sideBarConfig.getActiveColor());

    // The checks above only mirror the value that was just saved, and RadioGroup reports a change
    // only when a different id gets checked, so redrawing does not trigger another save.
    binding.secondModeGroup.setOnCheckedChangeListener(this::onBarStatusChanged);
    binding.modeGroup.setOnCheckedChangeListener(this::onActiveColorChanged);
    schedulePositionSetup();
    // key is reassigned above, so the lambda needs an effectively final copy; the caption restores
    // the default for the key read in this call.
    String selectedKey = key;
    binding.captionText.setOnClickListener(v -> onPresetSelected(selectedKey, v));
    binding.titleText.setOnClickListener(this::onTopPresetClicked);
    binding.summaryText.setOnClickListener(this::onBottomPresetClicked);
  }

  private void onBarStatusChanged(RadioGroup view, int id) {
    if (id == ResourceIds.mask_2_mode_radio_3) {
      sideBarConfig.setBarStatus(1);
    } else if (id == ResourceIds.normal_mode_radio_2) {
      sideBarConfig.setBarStatus(2);
    } else if (id == ResourceIds.mask_1_mode_radio_3) {
      sideBarConfig.setBarStatus(3);
    }
    saveConfig();
    refreshUi();
  }

  private void onActiveColorChanged(RadioGroup view, int id) {
    if (id == ResourceIds.normal_mode_radio) {
      sideBarConfig.setActiveColor(Color.parseColor("#27C393"));
    } else if (id == ResourceIds.mask_1_mode_radio_1) {
      sideBarConfig.setActiveColor(Color.parseColor("#4D27C393"));
    } else if (id == ResourceIds.mask_2_mode_radio_2) {
      sideBarConfig.setActiveColor(Color.parseColor("#0327C393"));
    }
    saveConfig();
    refreshUi();
  }

  public final void saveConfig() {
    if (sideBarConfig == null) {
      return;
    }
    // Reads the key again instead of keeping it, so after onNewIntent saves go to the new target;
    // any other key saves nothing.
    Intent intent = getIntent();
    if (intent != null) {
      String key = intent.getStringExtra("key");
      if ("preference_unlock_open_directive".equals(key)) {
        configService.saveUnlockSideBarConfig(sideBarConfig);
      } else if ("preference_broadside_open_directive".equals(key)) {
        configService.saveSideBarConfig(sideBarConfig);
      }
    }
  }

  /**
   * Builds a fresh default for the key and copies its height, top, status and both colors into the
   * existing sideBarConfig instance; with an unknown key it only redraws.
   */
  private void onPresetSelected(String key, View view) {
    DirectiveConfigService.SideBarConfig presetConfig = null;
    if ("preference_unlock_open_directive".equals(key)) {
      presetConfig = configService.createUnlockSideBarConfig();
    } else if ("preference_broadside_open_directive".equals(key)) {
      presetConfig = configService.createDefaultSideBarConfig();
    }
    if (presetConfig != null && sideBarConfig != null) {
      sideBarConfig.setHeight(presetConfig.getHeight());
      sideBarConfig.setTop(presetConfig.getTop());
      sideBarConfig.setBarStatus(presetConfig.getBarStatus());
      sideBarConfig.setActiveColor(presetConfig.getActiveColor());
      sideBarConfig.setBusyColor(presetConfig.getBusyColor());
      saveConfig();
    }
    refreshUi();
  }

  private void onTopPresetClicked(View view) {
    binding.panelLayout.setVisibility(View.VISIBLE);
    int[] location = new int[2];
    binding.panelLayout.getLocationOnScreen(location);
    // Top preset: the preview starts at the panel's screen y and ends at 7/20 of the screen
    // height. Example: heightPixels 2000 and panel y 200 give top 200 and height 2000*7/20-200 =
    // 500.
    sideBarConfig.setTop(location[1]);
    sideBarConfig.setHeight(displayMetrics.heightPixels * 7 / 20 - location[1]);
    // Both position presets also force bar status 3 and the #0327C393 color.
    sideBarConfig.setBarStatus(3);
    sideBarConfig.setActiveColor(Color.parseColor("#0327C393"));
    saveConfig();
    refreshUi();
  }

  private void onBottomPresetClicked(View view) {
    binding.panelLayout.setVisibility(View.VISIBLE);
    int[] location = new int[2];
    binding.panelLayout.getLocationOnScreen(location);
    Rect rect = new Rect();
    binding.panelLayout.getGlobalVisibleRect(rect);
    // Bottom preset: the preview starts at 4/5 of the screen height and ends at the bottom of the
    // panel's visible rect. Example: heightPixels 2000, panel y 200 and visible height 1700 give
    // top 1600 and height 200+1700-1600 = 300.
    sideBarConfig.setTop(displayMetrics.heightPixels * 4 / 5);
    sideBarConfig.setHeight(
        location[1] + rect.height() - displayMetrics.heightPixels * 4 / 5);
    sideBarConfig.setBarStatus(3);
    sideBarConfig.setActiveColor(Color.parseColor("#0327C393"));
    saveConfig();
    refreshUi();
  }

  private void onBackClicked(View view) {
    onBackPressed();
  }
}
