/*
 * Changes only frameLayout's height while the preview image is dragged, clamping it so it never
 * goes below zero and its bottom stays at least edgeMargin above the screen bottom. canDrag
 * resizes the preview live on each move. onRelease converts topMargin back to an absolute screen
 * top using the shared panel offset, then saves through the activity.
 */
package pcg.talkbackplus.directive.setting;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.TouchDragHelper;

/** Resizes the sidebar preview, keeping its bottom within the screen. */
public class HeightDragListener implements TouchDragHelper.Callback2 {

  public final DirectiveSidebarSetting activity;
  /**
   * Panel screen position filled by setupDragHandles; index 1 is the y offset added to topMargin.
   */
  public final int[] location;
  public final int edgeMargin;

  public HeightDragListener(DirectiveSidebarSetting activity, int[] location, int edgeMargin) {
    this.activity = activity;
    this.location = location;
    this.edgeMargin = edgeMargin;
  }

  @Override
  public boolean canDrag(float dx, float dy) {
    ConstraintLayout.LayoutParams layoutParams =
        (ConstraintLayout.LayoutParams) activity.binding.frameLayout.getLayoutParams();
    // Example with heightPixels 2000, edgeMargin 60, panel y 200, topMargin 400, height 1300 and
    // dy 200: 400+200+1300+200 = 2100 exceeds 1940, so height becomes 2000-60-400-200 = 1340.
    if (layoutParams.height + dy < 0) {
      layoutParams.height = 0;
    } else if (layoutParams.topMargin + dy + layoutParams.height + location[1]
        > activity.displayMetrics.heightPixels - edgeMargin) {
      layoutParams.height =
          activity.displayMetrics.heightPixels
              - edgeMargin
              - layoutParams.topMargin
              - location[1];
    } else {
      // The compound assignment truncates the float sum to an int, so sub-pixel movement within
      // one event is dropped.
      layoutParams.height += dy;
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
