/*
 * A preview step for choosing a tap position on the page preview. It seeds the preview with the
 * record's stored click position and keeps the title showing the position as the user moves it.
 * saveToRecord writes back whatever position the preview holds at that moment.
 */
package shortcut.page;

import android.content.Context;
import android.graphics.PointF;

import com.velsatro.rpa.model.ShortcutPageRecord;

import pcg.talkbackplus.shortcut.record.ShortcutPagePreview;

import app.render.ElementSelectorUtils;

public class ClickPosStep extends PreviewPage {
    public ClickPosStep(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId) {
        super(context, shortcutPageRecord, serviceId);
    }

    @Override
    public void setupPage() {
        super.setupPage();
        getLabelBinding().titleText.setText(String.format("点击位置%s", ElementSelectorUtils.formatClickPosition(getRecord())));
        // Places the marker at the stored point so saving without moving it keeps the same
        // position.
        getLabelBinding().pagePreview.setTouchPosition(getRecord().getClickPos().x, getRecord().getClickPos().y);
        getLabelBinding().pagePreview.setLabelListener(new ShortcutPagePreview.LabelListener() {
            @Override
            public void onPositionChanged(float x, float y) {
                // While the marker moves, the title shows the point as a percentage of the
                // record's screen width and height.
                getLabelBinding().titleText.setText(String.format("点击位置%s", ElementSelectorUtils.formatPercent(x, y, getRecord().getScreenWidth(),
                        getRecord().getScreenHeight())));
            }
        });
    }

    @Override
    public int getMode() { return 2; }

    @Override
    public void saveToRecord() {
        // Reads the preview's current position, not the last value shown in the title.
        PointF point = getLabelBinding().pagePreview.getClickPos();
        getRecord().setClickPos(point.x, point.y);
    }
}
