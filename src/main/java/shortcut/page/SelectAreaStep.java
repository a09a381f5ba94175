/*
 * A crop-view step for choosing a screen area. It shows the crop view, hides both magnifiers and
 * titles the page with its label. saveToRecord stores the crop's corner positions as the record's
 * select area.
 */
package shortcut.page;

import android.content.Context;
import android.view.View;

import com.velsatro.rpa.model.ShortcutPageRecord;

public class SelectAreaStep extends PreviewPage {
    public SelectAreaStep(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId) {
        super(context, shortcutPageRecord, serviceId);
        // Set in the constructor so the label already exists when setupPage copies it into the
        // title.
        setLabel("请选择区域");
    }

    @Override
    public void setupPage() {
        super.setupPage();
        getLabelBinding().cropView.setVisibility(View.VISIBLE);
        getLabelBinding().magnifier.setVisibility(View.GONE);
        getLabelBinding().cornerMagnifier.setVisibility(View.GONE);
        getLabelBinding().titleText.setText(getLabel());

    }

    @Override
    public int getMode() { return 7; }

    @Override
    public void saveToRecord() {
        float[][] click_area = getLabelBinding().cropView.getFour_corner_coordinate_positions();
        getRecord().setSelectArea(click_area);
    }

}
