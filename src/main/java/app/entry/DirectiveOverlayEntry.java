package app.entry;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.skill.AtomicService;

/**
 * The directive overlay's visit: what was typed or said, which result ran from where, and which
 * controls and recommendations were shown or used; reported on leave.
 */
public class DirectiveOverlayEntry extends StatEntry {

  private int pos = -1;
  private String executeModule;
  private final List<Map<String, Object>> controlClicks = new ArrayList<>();
  private final List<String> controlShows = new ArrayList<>();
  private int hasInput;

  public DirectiveOverlayEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 4;
  }

  @Override
  public String getName() {
    return "directive";
  }

  @Override
  public String getId() {
    return "directive_overlay";
  }

  @Override
  public String getScanId() {
    return "directive_overlay_scan";
  }

  public void setServiceType(int serviceType) {
    put("service_type", serviceType);
  }

  public void setServiceId(String serviceId) {
    put("service_id", serviceId);
  }

  public void setServiceName(String serviceName) {
    put("service_name", serviceName);
  }

  public void setServiceCategory(int category) {
    put("service_category", category);
  }

  public void setServiceCategoryTag(String tag) {
    put("service_category_tag", tag);
  }

  public void setInput(String input) {
    put("input", input);
  }

  public void setVoiceText(String text) {
    put("voice_text", text);
  }

  public void setDirectExecute(boolean directExecute) {
    put("direct_execute", directExecute);
  }

  public void setInputType(int inputType) {
    put("input_type", inputType);
  }

  public void setAwakeInputType(int inputType) {
    put("awake_input_type", inputType);
  }

  /** Input types used during the visit as bits: 1 text, 2 voice. */
  public void addHasInput(int inputType) {
    hasInput |= inputType;
    put("has_input", hasInput);
  }

  public int getPos() {
    return pos;
  }

  public void setPos(int pos) {
    this.pos = pos;
    put("pos", pos);
  }

  public String getExecuteModule() {
    return executeModule;
  }

  public void setExecuteModule(String executeModule) {
    this.executeModule = executeModule;
    put("execute_module", executeModule);
  }

  public void setSearchCount(int count) {
    put("search_count", count);
  }

  public void setRecommendCount(int count) {
    put("recommend_count", count);
  }

  public void addControlClick(String control, String text, int index) {
    Map<String, Object> click = new HashMap<>();
    click.put("control", control);
    click.put("text", text);
    click.put("index", index);
    controlClicks.add(click);
    put("control_click", controlClicks);
  }

  public void addControlShow(String control) {
    if (!controlShows.contains(control)) {
      controlShows.add(control);
    }
    put("control_show", controlShows);
  }

  public void markAppRecommendShown() {
    put("app_recommend_show", true);
  }

  public void markSearchRecommendShown() {
    put("search_recommend_show", true);
  }

  public void markAppRecommendScrolled() {
    put("app_recommend_scroll", true);
  }

  public void markSearchRecommendScrolled() {
    put("search_recommend_scroll", true);
  }

  public void setAppDisplayList(List<Map<String, String>> apps) {
    put("app_display_list", apps);
  }

  /** The shown search results, and the special result pinned above them, if any. */
  public void setSearchDisplayList(List<Map<String, String>> items, AtomicService special) {
    put("search_display_list", items);
    put("special_search", special != null ? special.getServiceId() : null);
  }
}
