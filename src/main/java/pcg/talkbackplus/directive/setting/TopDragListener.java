/*
 * Shifts frameLayout's topMargin while the icon is dragged, keeping its height. The clamp stops
 * the preview from rising above the panel's top or bringing its bottom within edgeMargin of the
 * screen bottom. canDrag moves it live on each event. onRelease adds the shared panel offset back
 * to get an absolute screen top, then saves top and height through the activity.
 */
package pcg.talkbackplus.directive.setting;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.TouchDragHelper;

/** Moves the sidebar preview up and down, keeping it within the screen. */
public class TopDragListener implements TouchDragHelper.Callback2 {

  public final DirectiveSidebarSetting activity;
  public final int[] location;
  public final int edgeMargin;

  public TopDragListener(DirectiveSidebarSetting activity, int[] location, int edgeMargin) {
    this.activity = activity;
    this.location = location;
    this.edgeMargin = edgeMargin;
  }

  @Override
  public boolean canDrag(float dx, float dy) {
    ConstraintLayout.LayoutParams layoutParams =
        (ConstraintLayout.LayoutParams) activity.binding.frameLayout.getLayoutParams();
    // Example with heightPixels 2000, edgeMargin 60, panel y 200, height 500, topMargin 1200 and
    // dy 100: 1200+100+500+200 = 2000 exceeds 1940, so topMargin becomes 2000-60-500-200 = 1240.
    if (layoutParams.topMargin + dy < 0) {
      layoutParams.topMargin = 0;
    } else if (layoutParams.topMargin + dy + layoutParams.height + location[1]
        > activity.displayMetrics.heightPixels - edgeMargin) {
      layoutParams.topMargin =
          activity.displayMetrics.heightPixels
              - edgeMargin
              - layoutParams.height
              - location[1];
    } else {
      // The compound assignment truncates the float sum to an int, so sub-pixel movement within
      // one event is dropped.
      layoutParams.topMargin += dy;
    }
    activity.binding.frameLayout.setLayoutParams(layoutParams);
    return true;
  }

  @Override
  public void onRelease() {
    if (activity.sideBarConfig != null) {
      ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) activity.binding.frameLayout.getLayoutParams();
      activity.sideBarConfig.setTop(layoutParams.topMargin + location[1]);
      activity.sideBarConfig.setHeight(layoutParams.height);
      activity.saveConfig();
    }
  }
}
