/*
 * Exposes drawable ids, plus one animator id, as public static ints: four integer literals,
 * followed by values copied from R when the class is initialised. Most field names match their
 * resource names. Some fields use camelCase names over snake_case resources, and one group uses a
 * different name altogether, so search by the R name when tracing a resource. No field is final,
 * so a reassignment anywhere changes what every later reader sees.
 */
package app.resources;

import com.velsatro.scanner.R;

public final class DrawableRes2 {

  /**
   * These literals are not read from R, so they keep their value if R's numbering changes. The
   * names drawable1 to drawable4 give no resource name to tie them to.
   */
  public static int drawable1 = 0x7f020000;
  public static int drawable2 = 0x7f020029;
  public static int drawable3 = 0x7f02002a;
  public static int drawable4 = 0x7f02002b;

  // Named resources, read from the generated R.
  public static int ai_assistance_speak_ic = R.drawable.ai_assistance_speak_ic;
  public static int baseline_add_24 = R.drawable.baseline_add_24;
  public static int bg_button_disabled = R.drawable.bg_button_disabled;
  public static int bg_button_enabled = R.drawable.bg_button_enabled;
  public static int bg_circle_ring = R.drawable.bg_circle_ring;
  public static int bg_group_title = R.drawable.bg_group_title;
  /**
   * This field and those below it with camelCase names point at snake_case resources. For example,
   * buttonNormalBg reads R.drawable.button_normal_bg, so renaming the resource file means editing
   * the R reference here, not the field name.
   */
  public static int buttonNormalBg = R.drawable.button_normal_bg;
  public static int buttonUsedBg = R.drawable.button_used_bg;
  public static int buttonUsedGreenBg = R.drawable.button_used_green_bg;
  public static int calculator = R.drawable.calculator;
  public static int checkBox = R.drawable.check_box;
  public static int checkBoxDisabled = R.drawable.check_box_disabled;
  public static int clearIcon = R.drawable.clear_icon;
  public static int copyIcon = R.drawable.copy_icon;
  /**
   * This one is read from R.animator, not R.drawable, even though it sits in this class. A lookup
   * that expects a drawable id would get an animator id from this field.
   */
  public static int default_animator = R.animator.default_animator;
  public static int directive_shortcut_icon = R.drawable.directive_shortcut_icon;
  public static int exchangeRate = R.drawable.exchange_rate;
  /**
   * The _normal and _selected ids here, and the pairs handle_normal and handle_unlocked and
   * tabNormalBg and tabSelectedBg, are separate resources. Each state needs its own drawable to
   * exist.
   */
  public static int first_step_normal = R.drawable.first_step_normal;
  public static int first_step_selected = R.drawable.first_step_selected;
  public static int handle_normal = R.drawable.handle_normal;
  public static int handle_unlocked = R.drawable.handle_unlocked;
  public static int icDone = R.drawable.ic_done;
  public static int icLoading = R.drawable.ic_loading;
  public static int icRefresh = R.drawable.ic_refresh;
  /**
   * Five separate ids share the ic_automation_ prefix, one for each of done, failed, paused,
   * running and stopped. Code that maps every one of these states to an icon needs all five
   * resources present.
   */
  public static int ic_automation_done = R.drawable.ic_automation_done;
  public static int ic_automation_failed = R.drawable.ic_automation_failed;
  public static int ic_automation_paused = R.drawable.ic_automation_paused;
  public static int ic_automation_running = R.drawable.ic_automation_running;
  public static int ic_automation_stopped = R.drawable.ic_automation_stopped;
  public static int ic_calendar_ball = R.drawable.ic_calendar_ball;
  public static int ic_checked = R.drawable.ic_checked;
  public static int ic_copy = R.drawable.ic_copy;
  public static int ic_flow_ball = R.drawable.ic_flow_ball;
  public static int ic_pin_top = R.drawable.ic_pin_top;
  public static int ic_robot_chat = R.drawable.ic_robot_chat;
  public static int ic_robot_send = R.drawable.ic_robot_send;
  public static int ic_unchecked = R.drawable.ic_unchecked;
  /**
   * icon_check and icon_uncheck read different resources from ic_checked and ic_unchecked above,
   * even though their names are close.
   */
  public static int icon_check = R.drawable.icon_check;
  public static int icon_triple_dots = R.drawable.icon_triple_dots;
  public static int icon_uncheck = R.drawable.icon_uncheck;
  public static int label_indicator = R.drawable.label_indicator;
  public static int logo_llm = R.drawable.logo_llm;
  public static int logo_slm = R.drawable.logo_slm;
  public static int moreInfoDisabled = R.drawable.more_info_disabled;
  public static int notificationIcon = R.drawable.notification_icon;
  public static int profile_default = R.drawable.profile_default;
  public static int radioButton = R.drawable.radio_button;
  public static int radioButtonDisabled = R.drawable.radio_button_disabled;
  public static int record_send_voice_bg = R.drawable.record_send_voice_bg;
  public static int rect_round_bg = R.drawable.rect_round_bg;
  public static int round_button_bg = R.drawable.round_button_bg;
  public static int round_button_highlight_bg = R.drawable.round_button_highlight_bg;
  public static int searchInputBackground = R.drawable.search_input_background;
  public static int selectHandleLeft = R.drawable.select_handle_left;
  public static int selectHandleRight = R.drawable.select_handle_right;
  public static int selection_icon_end = R.drawable.selection_icon_end;
  public static int selection_icon_start = R.drawable.selection_icon_start;
  public static int separator = R.drawable.separator;
  public static int settingNormalBg = R.drawable.setting_normal_bg;
  public static int settingSelectedBg = R.drawable.setting_selected_bg;
  public static int shortcutIcon = R.drawable.shortcut_icon;
  public static int slash2 = R.drawable.slash2;
  public static int spinnerBackgroundDisabled = R.drawable.spinner_background_disabled;
  public static int suggestCheckedBg = R.drawable.suggest_checked_bg;
  public static int suggestUncheckedBg = R.drawable.suggest_unchecked_bg;
  public static int tabNormalBg = R.drawable.tab_normal_bg;
  public static int tabSelectedBg = R.drawable.tab_selected_bg;
  public static int text_background_translucent = R.drawable.text_background_translucent;
  /**
   * The thumbDown and thumbUp fields come in three variants each, Default, Neutral and Selected.
   * That makes six distinct drawable resources.
   */
  public static int thumbDownDefault = R.drawable.thumb_down_default;
  public static int thumbDownNeutral = R.drawable.thumb_down_neutral;
  public static int thumbDownSelected = R.drawable.thumb_down_selected;
  public static int thumbUpDefault = R.drawable.thumb_up_default;
  public static int thumbUpNeutral = R.drawable.thumb_up_neutral;
  public static int thumbUpSelected = R.drawable.thumb_up_selected;
  public static int tools = R.drawable.tools;
  public static int translator = R.drawable.translator;
  /**
   * The unlockAnim ids and the unlockIcon ids read different resources. unlockIconDefault has no
   * matching unlockAnim field.
   */
  public static int unlockAnimNotification = R.drawable.unlock_anim_notification;
  public static int unlockAnimWave = R.drawable.unlock_anim_wave;
  public static int unlockIconDefault = R.drawable.unlock_icon_default;
  public static int unlockIconNotification = R.drawable.unlock_icon_notification;
  public static int unlockIconWave = R.drawable.unlock_icon_wave;
  public static int variate_tag_icon = R.drawable.variate_tag_icon;
  public static int voice_button_bg = R.drawable.voice_button_bg;
  public static int voice_button_pressed_bg = R.drawable.voice_button_pressed_bg;
  public static int voice_wave_anim = R.drawable.voice_wave_anim;
  public static int zi_report_qun = R.drawable.zi_report_qun;

  /**
   * This field's name differs from its resource: more_dot reads R.drawable.ic_more_dot.
   */
  public static int more_dot = R.drawable.ic_more_dot;
  public static int topbar_button_bg1 = R.drawable.topbar_button_bg1;
  public static int topbar_button_bg2 = R.drawable.topbar_button_bg2;
}
