/*
 * Builds annotated preview bitmaps of a recorded page. createBaseBitmap loads the screenshot saved
 * for the record, stretches it onto a targetWidth × targetHeight canvas and covers it with a
 * translucent white layer; each draw method starts from that image and adds red marks for one kind
 * of recorded action. Marks are in the record's screen coordinates, scaled by targetWidth /
 * screenWidth, one factor for both axes. A missing or undecodable screenshot makes every draw
 * method return null.
 */
package pcg.talkbackplus.shortcut.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GestureStrokeConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import app.service.ShortcutManager3;
import app.render.ElementSelectorUtils;
import app.util.DeviceUtils;
import app.util.PathOutliner;

public class ShortcutPageRenderer {

    /**
     * Draws an outlined rectangle whose left and top come from the first corner, its right from
     * the second corner's x and its bottom from the third corner's y; with targetWidth 540 and
     * screenWidth 1080 the scale is 0.5, so a corner at (200, 400) lands at (100, 200).
     */
    public static Bitmap drawSelectionBounds(Context context, int userId, String packageName, ShortcutPageRecord record, int targetWidth, int targetHeight) {
        // 解析bound bound[0] 左上 bound[1] 右上 bound[2] 左下 bound[3] 右下
        float[][] bounds = record.getArea(ShortcutPageRecord.SELECT_AREA);

        Bitmap bitmap = createBaseBitmap(context, userId, packageName, record, targetWidth, targetHeight);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);

        // 缩放
        float scale = targetWidth / (float) record.getScreenWidth();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FF1414"));
        canvas.drawRect(bounds[0][0] * scale, bounds[0][1] * scale,
                bounds[1][0] * scale, bounds[2][1] * scale, paint);
        return bitmap;
    }

    public static Bitmap drawTargetElement(Context context, int userId, String packageName, ShortcutPageRecord record, int targetWidth, int targetHeight) {
        File layoutFile = ShortcutManager3.getLayoutFile(context, userId, packageName, record.getId());
        // A null layout file returns null in every click mode, before the click position is read.
        if (layoutFile == null) {
            return null;
        }

        PointF clickPos = record.getClickPos();
        int clickMode = record.getClickMode();

        ElementInfo target = null;
        // Only control mode looks for a target element: a stored element wins; otherwise the
        // layout JSON is parsed and passed to findSmallestElement with the screen size and the
        // click position truncated to ints. A read or parse failure leaves target null.
        if (clickMode == ShortcutPageRecord.CLICK_MODE_CONTROL) {
            if (record.getTargetEle() != null) {
                target = record.getTargetEle();
            } else {
                if (layoutFile.exists()) {
                    try (FileInputStream fs = new FileInputStream(layoutFile)) {
                        try (InputStreamReader sr = new InputStreamReader(fs)) {
                            ElementInfo element = new Gson().fromJson(sr, ElementInfo.class);
                            target = ElementSelectorUtils.findSmallestElement(element, record.getScreenWidth(), record.getScreenHeight(), (int) clickPos.x, (int) clickPos.y);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        Bitmap bitmap = createBaseBitmap(context, userId, packageName, record, targetWidth, targetHeight);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);

        // 渲染target元素
        if (target != null) {
            // 缩放
            float scale = targetWidth / (float) record.getScreenWidth();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#FF1414"));
            Rect rect = target.bounds.toGraphicsRect();
            canvas.drawRect(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale, paint);
        } else if (clickMode == ShortcutPageRecord.CLICK_MODE_POS) {
            // 缩放
            float scale = targetWidth / (float) record.getScreenWidth();

            // 在点击位置绘制十字虚线
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DeviceUtils.dpToPx(context, 1));
            paint.setColor(Color.parseColor("#FF1414"));
            // Dashes alternate 8 px drawn, 8 px gap.
            paint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));

            // 缩放
            float applyX = clickPos.x * scale;
            // For a click at (540, 960) with scale 0.5, the lines run through x = 270 and y = 480.
            float applyY = clickPos.y * scale;

            // 绘制竖线
            canvas.drawLine(applyX, 0, applyX, targetHeight, paint);
            // 绘制横线
            canvas.drawLine(0, applyY, targetWidth, applyY, paint);
        }

        return bitmap;
    }

    public static Bitmap drawGestureStrokes(Context context, int userId, String packageName, ShortcutPageRecord record, int targetWidth, int targetHeight) {
        Bitmap bitmap = createBaseBitmap(context, userId, packageName, record, targetWidth, targetHeight);
        if (bitmap == null) {
            return null;
        }

        // A null or empty stroke list returns the base image unchanged.
        if (record.getGestureStrokeConfigList() != null && record.getGestureStrokeConfigList().size() > 0) {
            // 缩放
            float scale = targetWidth / (float) record.getScreenWidth();

            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DeviceUtils.dpToPx(context, 2));
            paint.setColor(Color.parseColor("#FF1414"));
            List<GestureStrokeConfig> gestureStrokeConfigList = record.getGestureStrokeConfigList();
            for (GestureStrokeConfig config : gestureStrokeConfigList) {
                // Each stroke's path data is parsed already scaled, then passed through
                // PathOutliner.outline with a 10 dp value, and the result is stroked 2 dp wide.
                Path path = PathOutliner.outline(ElementSelectorUtils.parsePath(config.getPathData(), scale, -1, null), DeviceUtils.dpToPx(context, 10));
                canvas.drawPath(path, paint);
            }
        }

        return bitmap;
    }

    public static Bitmap drawPicBounds(Context context, int userId, String packageName, ShortcutPageRecord record, int targetWidth, int targetHeight) {
        // 解析bound bound[0] 左上 bound[1] 右上 bound[2] 左下 bound[3] 右下
        float[][] bounds = record.getPicFloats();

        Bitmap bitmap = createBaseBitmap(context, userId, packageName, record, targetWidth, targetHeight);
        if (bitmap == null) {
            return null;
        }

        // With no picture bounds the faded screenshot is returned unmarked; otherwise the
        // rectangle follows the same corner rule as drawSelectionBounds.
        if (bounds == null) {
            return bitmap;
        }

        Canvas canvas = new Canvas(bitmap);

        // 缩放
        float scale = targetWidth / (float) record.getScreenWidth();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FF1414"));
        canvas.drawRect(bounds[0][0] * scale, bounds[0][1] * scale,
                bounds[1][0] * scale, bounds[2][1] * scale, paint);
        return bitmap;
    }

    public static Bitmap createBaseBitmap(Context context, int userId, String packageName, ShortcutPageRecord record, int targetWidth, int targetHeight) {
        File screenFile = ShortcutManager3.getScreenFile(context, userId, packageName, record.getId());
        if (screenFile == null) {
            return null;
        }

        Bitmap original = null;
        if (screenFile.exists()) {
            try (FileInputStream fs = new FileInputStream(screenFile)) {
                // Read errors are swallowed; they and a failed decode both leave original null,
                // which ends the method.
                original = BitmapFactory.decodeStream(fs);
            } catch (Exception ignored) {
            }
        }

        if (original == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // 底色设置背景
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#D9D9D9"));
        // The grey fill shows only where the screenshot has transparent pixels, since the
        // screenshot is drawn over the full target area.
        canvas.drawRect(0, 0, targetWidth, targetHeight, paint);
        // 拉伸缩放画布
        Rect srcRect = new Rect(0, 0, original.getWidth(), original.getHeight());
        Rect dstRect = new Rect(0, 0, targetWidth, targetHeight);
        // The screenshot is stretched without keeping its aspect ratio: 1080 × 2340 into 540 × 960
        // scales x by 0.5 and y by about 0.41.
        canvas.drawBitmap(original, srcRect, dstRect, null);
        // 添加背景半透明层 #7AFFFFFF
        Paint fadePaint = new Paint();
        fadePaint.setStyle(Paint.Style.FILL);
        fadePaint.setColor(Color.parseColor("#7affffff"));
        canvas.drawRect(0, 0, targetWidth, targetHeight, fadePaint);
        return bitmap;
    }
}
