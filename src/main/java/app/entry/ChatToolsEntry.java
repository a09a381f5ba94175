package app.entry;

import android.content.Context;

import chat.model.ChatToolsExtendEntryData;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat tools overlay's visit: the app it was opened on, the suggestion picked (label, tab,
 * depth), the suggestion counts and one record per label, reported once when the overlay closes.
 */
public class ChatToolsEntry extends StatEntry {

  public ChatToolsEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 16;
  }

  @Override
  public String getScanId() {
    return "02021501";
  }

  @Override
  public String getId() {
    return "02021502";
  }

  public void setAppName(String appName) {
    put("app_name", appName);
  }

  public void setSelectCount(int count) {
    put("select_count", count);
  }

  public void setSelectLabelName(String name) {
    put("select_label_name", name);
  }

  public void setSelectTabName(String name) {
    put("select_tab_name", name);
  }

  public void setSelectDepth(int depth) {
    put("select_depth", depth);
  }

  public void setSuggestCount(int count) {
    put("suggest_count", count);
  }

  public void setSuggestSuccessCount(int count) {
    put("suggest_success_count", count);
  }

  public void setExtendInfoList(List<ChatToolsExtendEntryData> list) {
    put("extend_info", new Gson().toJson(list));
  }

  /** Tracks the recorded values, with the given ones added. */
  public void report(Map<String, Object> params) {
    Map<String, Object> data = new HashMap<>(getAttributes());
    if (params != null) {
      data.putAll(params);
    }
    trackAsId(data);
  }
}
