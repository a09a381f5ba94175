/*
 * Lets the user sample one pixel colour from a saved screen snapshot and stores that colour and
 * its position in the record. setupPage inflates a colour panel, loads the snapshot from the cache
 * unless setSnapshot already supplied one, and registers a callback on colorPointView. Each
 * callback goes through updatePixel, which clamps the point, refreshes the panel and a magnifier,
 * and keeps color, posX and posY for saveToRecord. setSnapshot only takes effect if called before
 * setupPage.
 */
package shortcut.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.StringRes;

import app.service.ShortcutManager3;

import com.velsatro.rpa.model.ShortcutPageRecord;

import java.io.File;

import app.util.DeviceUtils;

public class ColorPickStep extends PreviewPage {
    public Bitmap snapshot;
    public LayoutInflater inflater;
    public int color;
    public float posX;
    public float posY;

    public ColorPickStep(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId) {
        super(context, shortcutPageRecord, serviceId);
    }

    /**
     * Returns a 22dp square around (x, y), or smaller if the bitmap is smaller. If 1dp is 3px,
     * half is 33 and w is 66, so on a 1080px-wide bitmap x = 1070 gives left = min(1037, 1014) =
     * 1014 and x = 10 gives left 0.
     */
    private Bitmap cropAround(Bitmap bitmap, int x, int y) {
        int half = DeviceUtils.dpToPx(getContext(), 11);
        int w = Math.min(DeviceUtils.dpToPx(getContext(), 22), bitmap.getWidth());
        int h = Math.min(DeviceUtils.dpToPx(getContext(), 22), bitmap.getHeight());
        int left = Math.max(0, Math.min(x - half, bitmap.getWidth() - w));
        int top = Math.max(0, Math.min(y - half, bitmap.getHeight() - h));
        return Bitmap.createBitmap(bitmap, left, top, w, h);
    }

    private void updatePixel(Bitmap bitmap, View backgroundView, TextView hex_view, TextView rgb_view, int x, int y) {
        if (bitmap == null) {
            return;
        }
        // Clamps the point into the bitmap, since getPixel rejects coordinates outside it; on a
        // 1080px-wide bitmap, x = 1200 samples column 1079.
        if (y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        } else if (y < 0) {
            y = 0;
        }
        if (x >= bitmap.getWidth()) {
            x = bitmap.getWidth() - 1;
        } else if (x < 0) {
            x = 0;
        }
        int pixel = bitmap.getPixel(x, y);
        // Only this method sets these fields, so if no point is ever sampled, saveToRecord writes
        // colour 0 at (0, 0).
        color = pixel;
        posX = x;
        posY = y;
        int a = Color.alpha(pixel);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        backgroundView.setBackgroundColor(pixel);
        // Alpha is read but left out of both labels; red 255, green 16 and blue 0 show as
        // "#ff1000" and "255,16,0".
        String colorString = String.format("#%02x%02x%02x", r, g, b);
        hex_view.setText(colorString);
        rgb_view.setText(r + "," + g + "," + b);
        // Points beyond 200dp on either axis use the floating magnifier; points inside the
        // top-left 200dp square use the corner magnifier instead.
        if (x > DeviceUtils.dpToPx(getContext(), 200) || y > DeviceUtils.dpToPx(getContext(), 200)) {
            getLabelBinding().magnifier.setVisibility(View.VISIBLE);
            getLabelBinding().cornerMagnifier.setVisibility(View.GONE);
            // Crops a 22dp square centred on the sampled point, shifted to stay inside the bitmap near its edges.
            getLabelBinding().magnifierImage.setImageBitmap(cropAround(bitmap, x, y));
        } else {
            getLabelBinding().cornerMagnifier.setVisibility(View.VISIBLE);
            getLabelBinding().magnifier.setVisibility(View.GONE);
            getLabelBinding().cornerMagnifierImage.setImageBitmap(cropAround(bitmap, x, y));
        }
    }

    @Override
    public void setupPage() {
        super.setupPage();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(StringRes.layout_color_pick, null, false);
        View backgroundView = view.findViewById(ResourceIds.color_preview);
        TextView hex_view = view.findViewById(ResourceIds.color_hex_text);
        TextView rgb_view = view.findViewById(ResourceIds.color_rgb_text);
        getLabelBinding().container.addView(view);
        if (snapshot == null) {
            // First tries the cached screen file named from the record's id; decodeFile returns
            // null when the file is missing or unreadable.
            snapshot = BitmapFactory.decodeFile(new File(getCacheDir(), ShortcutManager3.screenFileName(getRecord().getId())).getAbsolutePath());
        }
        if (snapshot == null) {
            // Falls back to the file named from the record's round id.
            snapshot = BitmapFactory.decodeFile(new File(getCacheDir(), ShortcutManager3.screenFileName(getRecord().getRoundId())).getAbsolutePath());
        }
        Bitmap tmpBitmap = null;
        if (snapshot != null) {
            // Samples from a mutable ARGB_8888 copy. With no snapshot, the callback receives null
            // and updatePixel returns at once.
            tmpBitmap = snapshot.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Lambdas can only capture effectively final locals, so tmpBitmap is copied into a final
        // variable.
        Bitmap finalTmpBitmap = tmpBitmap;
        getLabelBinding().colorPointView.setCallback((x, y) -> updatePixel(finalTmpBitmap, backgroundView, hex_view, rgb_view, x, y));
        getLabelBinding().colorPointView.setVisibility(View.VISIBLE);
        getLabelBinding().cropView.setVisibility(View.GONE);
        getLabelBinding().titleText.setText("请吸取用作匹配的颜色");
    }

    public void setSnapshot(Bitmap snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public int getMode() { return 8; }

    @Override
    public void saveToRecord() {
        getRecord().setClickColor(color);
        getRecord().setClickColorPos(posX, posY);
    }
}
