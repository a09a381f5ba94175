/*
 * Entry for a floating element that implements Entry directly rather than through BaseEntry. Its
 * awake-by value is pageId and its package is sourceTag, and its event id comes from the parent
 * when one exists, otherwise from eventIdValue.
 */
package app.entry;

import android.content.Context;
import android.text.TextUtils;

public class FloatEntry implements Entry {
  public Context context;
  public Entry parent;
  public String eventIdValue;
  public String sourceTag;
  public String displayName;
  public String pageId;
  public String extra;

  public FloatEntry(Context context, Entry parent) {
    this.context = context;
    this.parent = parent;
  }

  @Override
  public Entry getParent() {
    return parent;
  }

  @Override
  public String getAwakeBy() {
    return pageId;
  }

  @Override
  public String getAwakeByName() {
    // A non-empty displayName wins, then the parent's name; with neither, an empty string is
    // returned.
    if (!TextUtils.isEmpty(displayName)) return displayName;
    return getParent() != null ? getParent().getName() : "";
  }

  public FloatEntry setSourceTag(String sourceTag) {
    this.sourceTag = sourceTag;
    return this;
  }

  public FloatEntry setExtra(String extra) {
    this.extra = extra;
    return this;
  }

  @Override
  public int getType() {
    return 7;
  }

  @Override
  public boolean isTracked() {
    return true;
  }

  @Override
  public String getScanId() {
    return "02020501";
  }

  @Override
  public String getId() {
    return "02020501";
  }

  @Override
  public String getPackageName() {
    return sourceTag;
  }

  @Override
  public String getEventId() {
    // Unlike BaseEntry, no id is generated here, so a root's id is whatever eventIdValue holds.
    return parent != null ? parent.getEventId() : eventIdValue;
  }

}
