package app.entry;

import android.content.Context;
import android.os.Bundle;

/**
 * Binding a directive text to a skill: what was bound, and whether the binding was made.
 */
public class DirectiveBindingEntry extends StatEntry {

  public DirectiveBindingEntry(Context context, Entry parent) {
    super(context, parent);
  }

  @Override
  public int getType() {
    return 14;
  }

  @Override
  public String getScanId() {
    return "directive_binding_scan";
  }

  @Override
  public String getId() {
    return "directive_binding";
  }

  public void setServiceType(int serviceType) {
    put("service_type", serviceType);
  }

  public void setServiceName(String serviceName) {
    put("service_name", serviceName);
  }

  public void setServiceId(String serviceId) {
    put("service_id", serviceId);
  }

  public void setText(String text) {
    put("text", text);
  }

  public void setBind(boolean bind) {
    put("bind", bind);
  }

  /** Reports the binding with the values set so far. */
  public void submit(Bundle args) {
    onEnter(args);
  }
}
