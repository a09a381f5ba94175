package app.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ColorHistogramDetector {

    // 排除占位页图片
    public static boolean isPlaceholderImage(Bitmap bitmap) {
        long startTime = SystemClock.uptimeMillis();
        new StringBuilder().append("beginTime:").append(startTime);

        // The bitmap is rescaled to 20 wide by 48 tall, and every region below is given in those
        // grid cells. The gray array is indexed [row][column].
        Bitmap newsize = Bitmap.createScaledBitmap(bitmap, 20, 48, false);
        // 获取图片的灰度值颜色

        TreeMap<Integer, Integer> colorCounts = new TreeMap<>();
        int[][] gray = new int[48][20];
        for (int i = 0; i < 48; i++) {
            for (int j = 0; j < 20; j++) {
                int pixel = newsize.getPixel(j, i);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                int grayValue = (r * 30 + g * 59 + b * 11) / 100;
                gray[i][j] = grayValue;
                if (colorCounts.get(grayValue) == null) {
                    colorCounts.put(grayValue, 1);
                } else {
                    colorCounts.put(grayValue, colorCounts.get(grayValue) + 1);
                }
            }
        }
        // 使用TreeMap的entrySet方法获取所有的Entry对象，并将它们存入一个列表中
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(colorCounts.entrySet());
        // 按出现次数从多到少排序
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> a, Map.Entry<Integer, Integer> b) {
                return -a.getValue().compareTo(b.getValue());
            }
        });

        // 取出现次数最多的颜色
        int currentCount = 0;
        int currentValue = -1;
        boolean keyBreak = false;
        // Only the first entry is taken. If the map were empty, currentValue would stay -1, but
        // 960 pixels always produce at least one entry.
        for (Map.Entry<Integer, Integer> entry : entries) {
            if (keyBreak) break;
            currentValue = entry.getKey();
            currentCount = entry.getValue();
            keyBreak = true;
        }
        // One gray value covering more than 65 of the 960 cells, and darker than 220, counts as a
        // placeholder immediately.
        if (currentValue < 220 && currentCount > 65) {
            return true;
        }
        long endTime = SystemClock.uptimeMillis();
        new StringBuilder().append("FinshTime:").append(endTime);


        // 按百分比，截取矩形四边（一部分），求颜色平均差，
        int midWidth = 20;
        int midHeight = 48;

        // These are mean gray values of four edge strips: rows 4..8 at the top, rows 39..43 at the
        // bottom, plus the first and last column over the full height.
        int avertopint = averageRegion(gray, 0, midWidth, 4, 9);
        int averbotint = averageRegion(gray, 0, midWidth, 39, 44);
        int averleftint = averageRegion(gray, 0, 1, 0, midHeight);
        int averrightint = averageRegion(gray, midWidth - 1, midWidth, 0, midHeight);

        Bitmap testTop = Bitmap.createBitmap(newsize, 0, 4, midWidth, 4, null, false);
        Bitmap testUnder = Bitmap.createBitmap(newsize, 0, 39, midWidth, 4, null, false);
        Bitmap cen = Bitmap.createBitmap(newsize, 6, 16, 6, 16, null, false);
        Bitmap testLeft = Bitmap.createBitmap(newsize, 0, 0, 1, 48, null, false);
        Bitmap testRight = Bitmap.createBitmap(newsize, midWidth - 1, 0, 1, 48, null, false);

        // All three edge means must be within 70 of the top mean. The non-short-circuit & gives
        // the same result here, because both operands are plain booleans.
        boolean same = Math.abs(avertopint - averbotint) <= 70 && Math.abs(avertopint - averleftint) <= 70 & Math.abs(avertopint - averrightint) <= 70;
        // The centre block is columns 6..11 and rows 16..31, which is 96 cells.
        boolean center = regionsAboveThresholds(gray, 6, 12, 16, 32, avertopint, averbotint, averleftint, averrightint);
        return same && center;
    }

    /**
     * The bounds are half-open, [left,right) by [top,bottom). An empty region makes count 0, and
     * the division then throws ArithmeticException.
     */
    public static int averageRegion(int[][] gray, int left, int right, int top, int bottom) {
        int sum = 0;
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                sum += gray[y][x];
                count++;
            }
        }
        return sum / count;
    }

    /**
     * At least 65% of the cells in the region must be brighter than each of the four edge means by
     * more than 15. For the 96-cell centre block, that means 63 cells or more.
     */
    public static boolean regionsAboveThresholds(int[][] gray, int left, int right, int top, int bottom, int topMean, int bottomMean, int leftMean, int rightMean) {
        //100%-35% = 65%
        double count1 = 0;
        double count2 = 0;
        double count3 = 0;
        double count4 = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (gray[y][x] > topMean + 15) count1++;
                if (gray[y][x] > bottomMean + 15) count2++;
                if (gray[y][x] > leftMean + 15) count3++;
                if (gray[y][x] > rightMean + 15) count4++;
            }
        }
        double angleNum = (right - left) * (bottom - top);
        return count1/angleNum >= .65 && count2/angleNum >= .65 && count3/angleNum >= .65 && count4/angleNum >= .65;
    }


}
