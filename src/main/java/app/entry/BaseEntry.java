/*
 * Base for tracked entries linked in a parent chain. A root entry (null parent) makes its own
 * event id in the constructor, and a child defers its event id, package and awake-by value to its
 * parent, so a chain reports the root's values. onEnter and onLeave send getLaunchParams and
 * getStatParams, which both fall back to getAttributes for subclasses to fill.
 */
package app.entry;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseEntry implements Entry {

  public final String entryName = "HoldEntry";
  public String eventId;

  public String pageName;
  public Context context;
  public Entry parent;

  /**
   * Only a root gets an id from newInstanceId; a child leaves eventId unset and reads its parent's
   * id through getEventId.
   */
  public BaseEntry(Context context, Entry parent) {
    this.context = context;
    this.parent = parent;
    if (parent == null) {
      setEventId(newInstanceId());
    }
  }

  @Override
  public Entry getParent() {
    return parent;
  }

  @Override
  public String getAwakeBy() {
    return getParent() != null ? getParent().getAwakeBy() : getActivityName();
  }

  @Override
  public String getAwakeByName() {
    // An explicit pageName wins; otherwise the parent's name is used, and a root with no pageName
    // reports "other".
    if (!TextUtils.isEmpty(pageName)) return pageName;
    return getParent() != null ? getParent().getName() : "other";
  }

  public Map<String, Object> getLaunchParams() {
    return getAttributes();
  }

  public Map<String, Object> getStatParams() {
    return getAttributes();
  }

  /**
   * Returns a new empty map on each call, so by default enter and leave tracking carry no
   * attributes.
   */
  public Map<String, Object> getAttributes() {
    return new HashMap<>();
  }

  public Context getContext() {
    return context;
  }

  @Override
  public String getPackageName() {
    return getParent() != null ? getParent().getPackageName() : getCurrentPackage(context);
  }

  @Override
  public String getEventId() {
    return parent != null ? parent.getEventId() : eventId;
  }

  @Override
  public boolean isTracked() {
    return true;
  }


  public void onEnter(Bundle args) {
    trackAsId(getLaunchParams());
  }

  public void onLeave(Bundle args) {
    trackAsScanId(getStatParams());
  }

  public BaseEntry setPageName(String pageName) {
    this.pageName = pageName;
    return this;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }
}
