/*
 * A crop-view step for framing the area a colour or picture match should search. saveToRecord
 * copies the crop corners into a new 8-by-2 array. It stores the copy as the colour area or the
 * picture area, chosen by the record's action and, for the condition actions, by its condition
 * type.
 */
package shortcut.page;

import android.content.Context;
import android.view.View;

import com.velsatro.rpa.model.ShortcutPageRecord;

public class MatchAreaStep extends PreviewPage {
    public MatchAreaStep(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId) {
        super(context, shortcutPageRecord, serviceId);
    }

    @Override
    public void setupPage() {
        super.setupPage();
        getLabelBinding().cropView.setVisibility(View.VISIBLE);
        getLabelBinding().colorPointView.setVisibility(View.GONE);
        getLabelBinding().titleText.setText("请框选匹配区域");
    }

    @Override
    public int getMode() { return 7; }

    @Override
    public void saveToRecord() {
        float[][] position = getLabelBinding().cropView.getFour_corner_coordinate_positions();
        // A fresh array, so the record does not share the crop view's data; rows past the source's
        // length stay at 0.
        float[][] rectPos = new float[8][2];

        for(int i = 0; i < position.length; i++) {
            for(int j = 0; j < position[i].length; j++) {
                rectPos[i][j] = position[i][j];
            }
        }

        // Colour-click actions always take the colour area and picture actions the picture area.
        if(getRecord().getAction() == ShortcutPageRecord.ACTION_COLOR_CLICK) {
            getRecord().setColorArea(rectPos);
        }
        else if (getRecord().getAction() == ShortcutPageRecord.ACTION_PICTURE) {
            getRecord().setPicArea(rectPos);
        }
        else if (getRecord().getAction() == ShortcutPageRecord.ACTION_CONDITION) {
            // For plain conditions the condition type decides; any other type stores nothing.
            if (getRecord().getConditionType() == ShortcutPageRecord.CONDITION_COLOR) {
                getRecord().setColorArea(rectPos);
            }
            else if (getRecord().getConditionType() == ShortcutPageRecord.CONDITION_PICTURE) {
                getRecord().setPicArea(rectPos);
            }
        }
        else if (getRecord().getAction() == ShortcutPageRecord.ACTION_ROUND_CONDITION) {
            // Round conditions use their own colour and picture type constants; any other
            // combination of action and type leaves both areas unchanged.
            if (getRecord().getConditionType() == ShortcutPageRecord.ROUND_CONDITION_COLOR) {
                getRecord().setColorArea(rectPos);
            }
            else if (getRecord().getConditionType() == ShortcutPageRecord.ROUND_CONDITION_PIC) {
                getRecord().setPicArea(rectPos);
            }
        }
    }
}
