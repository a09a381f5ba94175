/*
 * Plain holder for a label, key, summary and thumbnail bitmap, with no behavior.
 */
package app.accessibility3;

import android.graphics.Bitmap;

public class PreviewInfo {
  public String label;
  public String key;
  public String summary;
  public Bitmap thumbnail;

  public PreviewInfo() {
  }
}
