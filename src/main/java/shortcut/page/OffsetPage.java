/*
 * Lets the user place a point relative to the center of the saved picture crop and keeps it as a
 * percentage of the screen size. setupPage shows the crop corners, computes their center, places
 * the draggable point at the center plus the saved offset, and relabels it on each drag.
 * saveToRecord stores both percentages and the label under picPointX, picPointY and picPointText.
 */
package shortcut.page;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.Locale;

/**
 * Offset capture page.
 */
public class OffsetPage extends PreviewPage {
    /**
     * Offsets from the crop center, in percent of screen width and height; negative values mean
     * left or up.
     */
    public float offsetXPercent;
    public float offsetYPercent;
    public String offsetText;

    public OffsetPage(Context context, ShortcutPageRecord shortcutPageRecord,
                      long serviceId) {
        super(context, shortcutPageRecord, serviceId);
    }

    @Override
    public int getMode() {
        return 7;
    }

    @Override
    public void setupPage() {
        super.setupPage();
        TextView offsetText = new TextView(getContext());
        offsetText.setTextColor(0xFFFFFFFF); //white
        offsetText.setGravity(Gravity.CENTER_HORIZONTAL);
        offsetText.setText("(0.0%, 0.0%)");
        getLabelBinding().pageListLayout.addView(offsetText);
        getLabelBinding().confirmText.setText("\u9009\u62e9\u56fe\u7247\u504f\u79fb\u4f4d\u7f6e");
        float[][] picFloats = getRecord().getPicFloats();
        getLabelBinding().cropView.setFour_corner_coordinate_positions(picFloats);
        getLabelBinding().cropView.setVisibility(View.VISIBLE);
        // Needs at least three corners: x comes from corners 0 and 1, y from corners 0 and 2. For
        // x1 = 100 and x2 = 500 the center x is 300.
        float x1 = picFloats[0][0];
        float y1 = picFloats[0][1];
        float x2 = picFloats[1][0];
        float y2 = picFloats[2][1];
        int px = (int) (x1 + (x2 - x1) / 2f);
        int py = (int) (y1 + (y2 - y1) / 2f);
        float offsetX = getRecord().getFloatParams("picPointX", 0f);
        float offsetY = getRecord().getFloatParams("picPointY", 0f);
        offsetXPercent = offsetX;
        offsetYPercent = offsetY;
        // Locale.ENGLISH keeps a dot as the decimal separator in the label.
        this.offsetText = String.format(Locale.ENGLISH, "(%.1f%%, %.1f%%)", offsetX, offsetY);
        offsetText.setText(this.offsetText);
        // Percent to pixels: 10% of a 1080-pixel width places the point 108 pixels right of the
        // center.
        float offsetXPx = offsetX * getRecord().getScreenWidth() / 100f;
        float offsetYPx = offsetY * getRecord().getScreenHeight() / 100f;
        getLabelBinding().colorPointView.setPosition((int) (px + offsetXPx), (int) (py + offsetYPx));
        getLabelBinding().colorPointView.setVisibility(View.VISIBLE);
        getLabelBinding().colorPointView.setCallback((newX, newY) -> {
            updateOffset(px, py, offsetText, newX, newY);
        });
    }

    private void updateOffset(int cx, int cy, TextView offsetText, int x, int y) {
        // Reverses setupPage's conversion using the same center: a point at x = 408 with center
        // 300 on a 1080-wide screen gives 10.0%.
        offsetXPercent = 100f * (x - (float) cx) / getRecord().getScreenWidth();
        offsetYPercent = 100f * (y - (float) cy) / getRecord().getScreenHeight();
        String offsetTextStr = String.format(Locale.ENGLISH, "(%.1f%%, %.1f%%)", offsetXPercent, offsetYPercent);
        this.offsetText = offsetTextStr;
        offsetText.setText(offsetTextStr);
    }

    @Override
    public void saveToRecord() {
        // If the point was never dragged, this saves the values loaded in setupPage.
        getRecord().putParams("picPointX", offsetXPercent);
        getRecord().putParams("picPointY", offsetYPercent);
        getRecord().putParams("picPointText", offsetText);
    }
}
