/*
 * A preview step for recording a swipe gesture. setupPage adds a hint below the title and loads
 * the record's first stored stroke, if any, into the page preview. saveToRecord replaces the
 * record's stroke list with at most one stroke built from the preview's current path and duration.
 */
package shortcut.page;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import com.velsatro.rpa.model.GestureStrokeConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;

import util.ListUtils;

public class SwipeStep extends PreviewPage {
    public SwipeStep(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId) {
        super(context, shortcutPageRecord, serviceId);
    }

    @Override
    public void setupPage() {
        super.setupPage();
        getLabelBinding().titleText.setText("屏幕滑动");
        // Built in code rather than inflated, then added to the container at full width and
        // wrapped height.
        TextView hintView = new TextView(getLabelBinding().getRoot().getContext());
        hintView.setText("滑动的完整路径将会被保存");
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hintView.setTextColor(Color.parseColor("#99FFFFFF"));
        hintView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        getLabelBinding().container.addView(hintView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts the preview from the stored path and its duration, if the record already has one,
        // so saving without a new swipe writes the same stroke back.
        List<GestureStrokeConfig> strokes = getRecord().getGestureStrokeConfigList();
        getLabelBinding().pagePreview.setPathData(strokes == null || strokes.isEmpty() ? null : strokes.get(0).getPathData());
        getLabelBinding().pagePreview.gestureDuration = strokes == null || strokes.isEmpty() ? 0 : strokes.get(0).getDuration();
    }

    @Override
    public int getMode() { return 3; }

    @Override
    public void saveToRecord() {
        try {
            // An empty or null path clears the record's strokes instead of saving an empty one.
            String pathData = getLabelBinding().pagePreview.getPathData();
            if (TextUtils.isEmpty(pathData)) {
                getRecord().setGestureStrokeConfigList(ListUtils.empty());
            } else {
                long duration = getLabelBinding().pagePreview.getGestureDuration();
                GestureStrokeConfig config = new GestureStrokeConfig();
                config.setPathData(pathData);
                config.setDuration(duration);
                // The single stroke starts at time 0 and carries the preview's recorded duration.
                config.setStartTime(0);
                // Only the first stroke was loaded in setupPage, so any further stored strokes are
                // dropped on save.
                getRecord().setGestureStrokeConfigList(ListUtils.of(
                        new GestureStrokeConfig[]{config}
                ));
            }
        } catch (Exception ignored) {
        }
    }
}
