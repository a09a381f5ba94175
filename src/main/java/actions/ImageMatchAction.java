package actions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.velsatro.imageutil.OpenCVUtil;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.variate.Variate;

import app.accessibility2.AccessibilityHost;

import app.render.AccessibilityHelper;

import app.api.FileVariateApi;
import app.api.VariateItem;
import app.api.VariateResult;

import app.automation.AccessibilityWaiter;

import util.ListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Matches a saved template image against the current screen, optionally restricted to a recorded
 * area, and taps the match unless the first graph node marks this as a condition check.
 */
public class ImageMatchAction extends ScrollAction {
    public ImageMatchAction(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }

    @Override
    public boolean isReady() {
        Bitmap data = takeScreenshot();
        if (data != null) {
            return matchPicture(data);
        }
        return false;
    }

    /**
     * Returns true once a match is found, even when no tap follows; any exception anywhere yields
     * false.
     */
    public final boolean matchPicture(Bitmap data) {
        try {
            if (!isRunning()) {
                return false;
            }

            // Passed straight to OpenCVUtil.matchRegion as its match threshold.
            int threshold = getPageRecord().getPicProgress();
            float[][] picArea;
            picArea = scaleCoordinates(getPageRecord().getPicArea(), getPageRecord());

            File cropFile = null;
            // Mode 1 reads the template from a path stored on the record; mode 2 reads it from a
            // file variate. Any other mode leaves cropFile null and fails below.
            if (getPageRecord().getPicMatchUse() == ShortcutPageRecord.PIC_MATCH_USE_SCREEN_CUT) {
                String picMatchCutPath = getPageRecord().getPicMatchCutPath();
                if (!TextUtils.isEmpty(picMatchCutPath)) {
                    // The path is tried first relative to the record folder, then as given.
                    cropFile = new File(getRecordFile(), picMatchCutPath);
                    if (!cropFile.exists()) {
                        cropFile = new File(picMatchCutPath);
                    }
                    if (!cropFile.exists()) {
                        // fall back to the bare file name inside the record folder
                        String[] split = picMatchCutPath.split(File.separator);
                        if (split.length > 0) {
                            cropFile = new File(getRecordFile(), split[split.length - 1]);
                        }
                    }
                }
            } else if (getPageRecord().getPicMatchUse() == ShortcutPageRecord.PIC_MATCH_USE_VARIATE) {
                String picMatchVariateKey = getPageRecord().getPicMatchVariateKey();
                try {
                    // An exception here is only logged, so cropFile stays null and the null check
                    // below returns false.
                    Variate variate = findVariate(picMatchVariateKey);
                    VariateResult result = getEnvironment().getStateListener().resolveVariate(getRecordIndex(), getRecordText(),
                            variate).join();
                    if (result instanceof FileVariateApi) {
                        FileVariateApi fileVariate = (FileVariateApi) result;
                        VariateItem[] items = fileVariate.getItems(getEnvironment().getService());
                        if (items != null && items.length > 0) {
                            // Only the first item of a multi-item file variate is used.
                            VariateItem item = items[0];
                            Object value = item.getValue();
                            if (value instanceof File) {
                                cropFile = (File) value;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        addLog("variate type is not image variate, variateKey=" + picMatchVariateKey);
                        return false;
                    }

                } catch (Exception e) {
                    addLog("load variate fail, variateKey=" + picMatchVariateKey + ", exc=" + e.getMessage());
                }

            }

            if (cropFile == null) {
                addLog("cut file is null");
                return false;
            }
            if (!cropFile.exists()) {
                addLog("cut file not exists: " + cropFile.getAbsolutePath());
                return false;
            }

            Bitmap crop = BitmapFactory.decodeFile(cropFile.toString());
            Rect match = null;
            int clickCount = getPageRecord().getClickCount();
            // Index 0 is the region to search, index 1 the cropped area or null; both are needed
            // later.
            List<Bitmap> bitmaps = cropArea(data);
            try {
                if (bitmaps.size() > 0 && bitmaps.get(0) != null && crop != null) {
                    // Both images are copied to ARGB_8888 so the matcher gets the same pixel
                    // format for each.
                    Bitmap argb888 = bitmaps.get(0).copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap cropBitmap = crop.copy(Bitmap.Config.ARGB_8888, true);
                    match = OpenCVUtil.matchRegion(argb888, cropBitmap, threshold);
                    if (match == null) {
                        // On a miss the screenshot and template are stored before scrolling the
                        // page to look further.
                        setCropBitmap(data);
                        setFullBitmap(cropBitmap);
                        addLog("null match result");
                        List<Rect> res = findWithScroll(cropBitmap, threshold);
                        if (res != null && res.size() > 0) {
                            match = res.get(0);
                        } else {
                            addLog("scroll find no result");
                        }
                    }
                } else {
                    match = null;
                    if (crop == null) {
                        addLog("crop bitmap is null");
                    }
                }
            } catch (Exception e) {
                addLog("picture match exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (match == null) {
                return false;
            }

            Rect finalMatch = match;
            Thread thread = null;
            // Graph action 5 is what RoundConditionAction sets to make this a pure check, so no
            // tap happens in that case.
            if (getPageRecord().getGraph() == null || getPageRecord().getGraph().get(0) == null || getPageRecord().getGraph().get(0).getAction() != ShortcutPageRecord.ACTION_FIND) {
                // A non-null areaCrop means match coordinates are relative to the area and must be
                // offset in clickMatched.
                Bitmap areaCrop = bitmaps.get(1);
                thread = new Thread(() -> {
                    clickMatched(clickCount, areaCrop, finalMatch, picArea);
                });
            }
            if (thread != null) {
                thread.start();
                // join makes the taps finish before true is returned.
                thread.join();
            }
            return true;

        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Taps the centre of the match count times, waiting at least 50 ms between taps; count 0 means
     * no tap.
     */
    private void clickMatched(int count, Bitmap crop, Rect match, float[][] picArea) {
        for (int i = 0; i < count; i++) {
            if (count > 1) {
                if (i != 0) {
                    try {
                        Thread.currentThread().sleep(Math.max(getPageRecord().getClickInterval(), 50));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            float x = 0;
            float y = 0;


            // picPointX/Y are percentages of the recorded screen size added as an offset; with
            // width 1080, picPointX 10 adds 108 px.
            x += getPageRecord().getFloatParams("picPointX", 0) * getPageRecord().getScreenWidth() / 100f;
            y += getPageRecord().getFloatParams("picPointY", 0) * getPageRecord().getScreenHeight() / 100f;

            // the match rect is relative to the cropped area when a crop was made
            if (crop != null) {
                // picArea[0] is the top-left corner of the area, which turns area coordinates back
                // into screen coordinates.
                x += match.centerX() + picArea[0][0];
                y += match.centerY() + picArea[0][1];
            } else {
                x += match.centerX();
                y += match.centerY();
            }

            if (listener != null) {
                listener.onClickDown(this, null, x, y);
            }
            AccessibilityHelper.performTap(getEnvironment().getService(), x, y, getClickPressDuration(getPageRecord()), isRestartable());
            if (listener != null) {
                listener.onClickUp(this, null, x, y);
            }

        }
    }

    /**
     * Returns an empty list for a null screenshot, otherwise a two-element list whose second entry
     * may be null.
     */
    public List<Bitmap> cropArea(Bitmap result) {

        if (result != null) {
            result = result.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            result = null;
        }
        if (result == null) {
            return ListUtils.emptyList();
        }

        float[][] picArea = scaleCoordinates(getPageRecord().getPicArea(), getPageRecord());

        Bitmap crop = null;
        if (picArea != null && picArea.length > 0) {
            int leftTopX = (int) picArea[0][0];
            int leftTopY = (int) picArea[0][1];
            // The area is read as corners: [0] top-left, [1] top-right (giving width), [2] a
            // bottom corner (giving height). For (100,200),(500,200),(100,800) the crop is 400x600
            // at (100,200).
            int croppedWidth = (int) picArea[1][0] - (int) picArea[0][0];
            int croppedHeight = (int) picArea[2][1] - leftTopY;
            // createBitmap throws if the area runs past the screenshot edges; matchPicture catches
            // that and returns false.
            crop = Bitmap.createBitmap(result, leftTopX, leftTopY, croppedWidth, croppedHeight);
        }
        Bitmap area = crop != null ? crop : result;

        // first: area to search in, second: the crop itself (null when no area is set)
        List<Bitmap> list = new ArrayList<>();
        list.add(area);
        list.add(crop);
        return list;
    }

    /**
     * Scrolls until the target is seen on a fresh screenshot; returns at most one rect, or an
     * empty list.
     */
    public final List<Rect> findWithScroll(Bitmap target, int threshold) {
        ContentSource source = new ContentSource() {
            public List<Rect> rects;

            @Override
            public boolean hasContent() {
                // The list is reset on every check so only the hit from the last screenshot is
                // returned.
                rects = new ArrayList<>();
                Bitmap result = takeScreenshot();
                List<Bitmap> bitmaps = cropArea(result);
                if (bitmaps.size() == 0 || bitmaps.get(0) == null) {
                    return false;
                }
                Rect match = OpenCVUtil.matchRegion(bitmaps.get(0), target, threshold);
                if (match == null) {
                    setCropBitmap(result);
                    setFullBitmap(target);
                } else {
                    rects.add(match);
                    return true;
                }
                return false;
            }

            @Override
            public List<Rect> getRects() {
                return rects;
            }
        };
        if (scrollUntilCondition(source)) {
            return source.getRects();
        } else {
            return ListUtils.emptyList();
        }
    }

}
