/*
 * Lets the user frame part of the recorded screenshot as the image for a picture match. setupPage
 * restores saved corners, loads the screenshot into the crop view and hides the other editors,
 * while the crop view reports each cropped bitmap through setCropBitmap. saveToRecord stores the
 * bitmap, a copy of the corners and the cut file name.
 */
package shortcut.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import app.service.ShortcutManager3;

import com.velsatro.rpa.model.ShortcutPageRecord;

import java.io.File;

import app.resources.LayoutRes2;

/**
 * Captures image selection for a pic-match selector.
 */
public class PicMatchPage extends PreviewPage {
    public Bitmap cropBitmap;
    public Bitmap sourceBitmap;

    public PicMatchPage(Context context, ShortcutPageRecord shortcutPageRecord,
                        long serviceId) {
        super(context, shortcutPageRecord, serviceId);
    }

    @Override
    public int getMode() {
        return 6;
    }

    @Override
    public void setupPage() {
        super.setupPage();
        // Without saved corners, the crop view keeps its own starting box.
        if (getRecord().getPicFloats() != null) {
            getLabelBinding().cropView.setFour_corner_coordinate_positions(getRecord().getPicFloats());
        }
        getLabelBinding().cropView.setCropBitmapCallBack((bitmap) -> setCropBitmap(bitmap));
        // A bitmap given through setSourceBitmap skips both reads. Otherwise the record id's
        // screenshot is tried first, then the round id's.
        if (sourceBitmap == null) {
            sourceBitmap = BitmapFactory.decodeFile(new File(getCacheDir(),
                    ShortcutManager3.screenFileName(getRecord().getId())).getAbsolutePath());
        }
        if (sourceBitmap == null) {
            sourceBitmap = BitmapFactory.decodeFile(new File(getCacheDir(),
                    ShortcutManager3.screenFileName(getRecord().getRoundId())).getAbsolutePath());
        }
        getLabelBinding().cropView.setSourceBitmap(sourceBitmap);
        getLabelBinding().cropView.setVisibility(View.VISIBLE);
        getLabelBinding().colorPointView.setVisibility(View.GONE);
        getLabelBinding().cornerMagnifier.setVisibility(View.GONE);
        getLabelBinding().magnifier.setVisibility(View.GONE);
        getLabelBinding().confirmText.setText("\u8bf7\u6846\u9009\u7528\u4f5c\u5339\u914d\u7684\u56fe\u7247");
        LayoutInflater.from(getContext()).inflate(LayoutRes2.selectVariateButton,
                getLabelBinding().pageListLayout);
        // A click anywhere in the list opens the variable picker, and a chosen variable comes back
        // under the key select_pic_match_variate.
        getLabelBinding().pageListLayout.setOnClickListener((view) -> onSelectClick(view));
    }

    private void setCropBitmap(Bitmap bitmapIn) {
        this.cropBitmap = bitmapIn;
    }

    private void onSelectClick(View view) {
        openVariatePicker("select_pic_match_variate", 16, 0, null);
    }

    @Override
    public void saveToRecord() {
        // With no reported crop, one is requested. If the crop view reports it at once, the next
        // check stores it; otherwise the record's bitmap is left as it was.
        if (cropBitmap == null) {
            getLabelBinding().cropView.performCrop();
        }
        if (cropBitmap != null) {
            getRecord().setCropBitmap(cropBitmap);
        }
        saveCorners();
        // The cut path is named from the record id.
        String imageFile = ShortcutManager3.screenCutFileName(getRecord().getId());
        getRecord().setPicMatchCutPath(imageFile);
    }

    /**
     * Rows are cloned so later drags in the crop view do not change the arrays held by the record.
     * The target has eight rows, and rows past the source's length stay null.
     */
    public final void saveCorners() {
        float[][] corners = getLabelBinding().cropView.getFour_corner_coordinate_positions();
        float[][] cornersCopy = new float[8][];
        copyCorners(corners, cornersCopy);
        getRecord().setPicFloats(cornersCopy);
    }

    /**
     * Each row is cloned, so no row array is shared. The target must be at least as long as the
     * source.
     */
    public static void copyCorners(float[][] source, float[][] target) {
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i].clone();
        }
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }
}
