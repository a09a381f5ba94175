package com.velsatro.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import app.prefs.PreferenceHelper;

/**
 * Settings of the directive launchers: the side bar (normal and after unlock), the float ball's
 * gesture actions and the unlock launch. Each is kept as JSON in this service's preferences; an
 * unset one is its default.
 */
public class DirectiveConfigService {

  static final String SIDE_BAR = "side_bar_config";
  static final String UNLOCK_SIDE_BAR = "unlock_side_bar_config";
  static final String FLOAT_BALL = "float_ball_config";
  static final String UNLOCK = "unlock_config";

  public final Context context;
  public final SharedPreferences preferences;
  public final Gson gson = new Gson();

  public DirectiveConfigService(Context context) {
    this.context = context.getApplicationContext();
    this.preferences = PreferenceHelper.getPreferences(this.context, "directive_config_service");
  }

  <T> T read(String key, Class<T> type) {
    String json = preferences.getString(key, null);
    if (json == null) return null;
    try {
      return gson.fromJson(json, type);
    } catch (Exception e) {
      return null;
    }
  }

  void write(String key, Object config) {
    preferences.edit().putString(key, gson.toJson(config)).apply();
  }

  public SideBarConfig getSideBarConfig() {
    SideBarConfig config = read(SIDE_BAR, SideBarConfig.class);
    return config != null ? config : createDefaultSideBarConfig();
  }

  public void saveSideBarConfig(SideBarConfig config) {
    write(SIDE_BAR, config);
  }

  public SideBarConfig getUnlockSideBarConfig() {
    SideBarConfig config = read(UNLOCK_SIDE_BAR, SideBarConfig.class);
    return config != null ? config : createUnlockSideBarConfig();
  }

  public void saveUnlockSideBarConfig(SideBarConfig config) {
    write(UNLOCK_SIDE_BAR, config);
  }

  public FloatBallConfig getFloatBallConfig() {
    FloatBallConfig config = read(FLOAT_BALL, FloatBallConfig.class);
    return config != null ? config : new FloatBallConfig();
  }

  public void saveFloatBallConfig(FloatBallConfig config) {
    write(FLOAT_BALL, config);
  }

  public UnlockConfig getUnlockConfig() {
    UnlockConfig config = read(UNLOCK, UnlockConfig.class);
    return config != null ? config : new UnlockConfig();
  }

  public void saveUnlockConfig(UnlockConfig config) {
    write(UNLOCK, config);
  }

  /** The side bar at the screen's edge, from a quarter of its height down to its middle. */
  public SideBarConfig createDefaultSideBarConfig() {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    SideBarConfig config = new SideBarConfig();
    config.setTop(metrics.heightPixels / 4);
    config.setHeight(metrics.heightPixels / 4);
    config.setBarStatus(1);
    config.setActiveColor(Color.parseColor("#27C393"));
    config.setBusyColor(Color.parseColor("#FF9800"));
    return config;
  }

  /** After unlock the bar listens for a voice directive and closes after the unlock show time. */
  public SideBarConfig createUnlockSideBarConfig() {
    SideBarConfig config = createDefaultSideBarConfig();
    config.setUseVoice(true);
    config.setShowTime(getUnlockConfig().getShowTime());
    return config;
  }

  public static class SideBarConfig {
    public int top;
    public int height;
    public int barStatus;
    public int activeColor;
    public int busyColor;
    public long showTime;
    public boolean useVoice;

    public int getTop() { return top; }

    public void setTop(int top) { this.top = top; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }

    public int getBarStatus() { return barStatus; }

    public void setBarStatus(int barStatus) { this.barStatus = barStatus; }

    public int getActiveColor() { return activeColor; }

    public void setActiveColor(int activeColor) { this.activeColor = activeColor; }

    public int getBusyColor() { return busyColor; }

    public void setBusyColor(int busyColor) { this.busyColor = busyColor; }

    public long getShowTime() { return showTime; }

    public void setShowTime(long showTime) { this.showTime = showTime; }

    public boolean isUseVoice() { return useVoice; }

    public void setUseVoice(boolean useVoice) { this.useVoice = useVoice; }
  }

  /** The float ball's actions, each a serialized ActionKey. */
  public static class FloatBallConfig {
    public String clickAction;
    public String swipeUpAction;
    public String swipeInAction;
    public String swipeDownAction;

    public String getClickAction() { return clickAction; }

    public void setClickAction(String clickAction) { this.clickAction = clickAction; }

    public void setSwipeUpAction(String swipeUpAction) { this.swipeUpAction = swipeUpAction; }

    public void setSwipeInAction(String swipeInAction) { this.swipeInAction = swipeInAction; }

    public void setSwipeDownAction(String swipeDownAction) { this.swipeDownAction = swipeDownAction; }
  }

  /** How long the unlock launch stays open (ms) and its style, a serialized ActionKey. */
  public static class UnlockConfig {
    public long showTime = 5000L;
    public String unlockStyle;

    public long getShowTime() { return showTime; }

    public void setShowTime(long showTime) { this.showTime = showTime; }

    public String getUnlockStyle() { return unlockStyle; }

    public void setUnlockStyle(String unlockStyle) { this.unlockStyle = unlockStyle; }
  }
}
