/*
 * Lets the user frame a click area with the crop view and, when showGridSpinners is true, choose a
 * grid of 2 to 10 columns and rows. Spinner choices are posted to the main looper, which applies
 * them to cropView and keeps them in widthCount and heightCount. saveToRecord writes the crop
 * corners as the click area and, with spinners shown, the counts under "widthCount" and
 * "heightCount". setupPage reads those same keys back to preselect each spinner.
 */
package shortcut.page;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.rpa.model.ShortcutPageRecord;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class GridCountStep extends PreviewPage {
    public Handler handler = new Handler(Looper.getMainLooper());
    public boolean showGridSpinners;
    public int widthCount;
    public int heightCount;

    public GridCountStep(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId, boolean showGridSpinners) {
        super(context, shortcutPageRecord, serviceId);
        this.showGridSpinners = showGridSpinners;
    }

    @Override
    public void setupPage() {
        super.setupPage();
        if (showGridSpinners) {
            View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(StringRes.layout_grid_count, null, false);
            Spinner widthSpinner = view.findViewById(ResourceIds.spinner_width_count);
            Spinner heightSpinner = view.findViewById(ResourceIds.spinner_height_count);

            // Spinner position p stands for count p + 2, so position 0 is 2 and position 8 is 10.
            List<String> spinnerCount = Arrays.asList("2", "3", "4", "5", "6", "7", "8", "9", "10");
            widthSpinner.setAdapter(new ArrayAdapter<>(getContext(), StringRes.layout_spinner_item, ResourceIds.spinner_item_text, spinnerCount));
            heightSpinner.setAdapter(new ArrayAdapter<>(getContext(), StringRes.layout_spinner_item, ResourceIds.spinner_item_text, spinnerCount));

            // Limit the dropdown height through the spinner's private popup
            try {
                // Reads the Spinner's private popup by reflection to cap the dropdown at 400
                // pixels; any failure, such as a missing field or a popup of another type, is
                // swallowed and the default height stays.
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);
                ListPopupWindow widthPopup = (ListPopupWindow) popup.get(widthSpinner);
                ListPopupWindow heightPopup = (ListPopupWindow) popup.get(heightSpinner);
                widthPopup.setHeight(400);
                heightPopup.setHeight(400);
            } catch (Exception ignored) {

            }

            widthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private void applyCount(int pos) {
                    getLabelBinding().cropView.setWidthCount(pos + 2);
                    widthCount = (pos + 2);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Posts the update to the main-thread handler, so cropView and widthCount
                    // change after this callback returns.
                    handler.post(() -> applyCount(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            heightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                private void applyCount(int pos) {
                    getLabelBinding().cropView.setHeightCount(pos + 2);
                    heightCount = (pos + 2);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same deferred update as the width spinner, for the row count.
                    handler.post(() -> applyCount(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // A stored count of 5 selects position 3; with nothing stored the default 2 selects
            // position 0.
            widthSpinner.setSelection(getRecord().getIntegerParams("widthCount", 2) - 2);
            heightSpinner.setSelection(getRecord().getIntegerParams("heightCount", 2) - 2);

            getLabelBinding().container.addView(view);
            // The flag is set before refresh so the redraw uses it.
            getLabelBinding().cropView.isWindowRect = true;
            getLabelBinding().cropView.refresh();
        }
        getLabelBinding().cropView.setVisibility(View.VISIBLE);
        getLabelBinding().magnifier.setVisibility(View.GONE);
        getLabelBinding().cornerMagnifier.setVisibility(View.GONE);
        getLabelBinding().titleText.setText("请框选点击区域");

    }

    @Override
    public int getMode() { return 7; }

    @Override
    public void saveToRecord() {
        float[][] click_area = getLabelBinding().cropView.getFour_corner_coordinate_positions();
        getRecord().setClickArea(click_area);
        // Counts are written only when spinners were shown, so the other mode leaves any stored
        // counts untouched.
        if (showGridSpinners) {
            getRecord().putParams("widthCount", widthCount);
            getRecord().putParams("heightCount", heightCount);
        }
    }
}
