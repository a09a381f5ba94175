package app.render;

import android.graphics.Bitmap;

public class PatternImageChecker {

    // 判断图片中是否含有二维码定位点
    public static boolean isTargetImage(Bitmap bitmap) {
        //判断下图片是否为正方形
        if (Math.abs(bitmap.getWidth() - bitmap.getHeight()) > 3) return false;
        // The bitmap is rescaled to a fixed 30x30 grid, so every later index and threshold is in
        // grid cells and not source pixels. A tolerance of 3 lets near-square images through.
        Bitmap newsize = Bitmap.createScaledBitmap(bitmap, 30, 30, false);
        //转30*30的灰度图片

        // 获取图片的灰度值
        int[][] grayt = new int[30][30];
        int[][] gray = new int[30][30];
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 30; j++) {
                // getPixel takes (x, y), so gray[i][j] is column-major and grayt holds the
                // row-major transpose. Both orientations get scanned, because hasFinderPattern
                // only walks rows.
                int pixel = newsize.getPixel(i, j);
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // 将RGB转换为灰度值
                int grayValue = (r * 30 + g * 59 + b * 11) / 100;
                grayt[j][i] = gray[i][j] = grayValue;
            }
        }
        //平均分割
        int averageGray = averageMiddleColumn(grayt);
        int[][] bwimage3 = binarize(grayt, averageGray);
        if (hasFinderPattern(bwimage3, 0) || hasFinderPattern(bwimage3, 255)) return true;
        //众数分割
        int mixGray = modeMiddleColumn(grayt);
        int[][] bwimage1 = binarize(grayt, mixGray);
        if (hasFinderPattern(bwimage1, 0) || hasFinderPattern(bwimage1, 255)) return true;
        // 翻转
        int averageGray2 = averageMiddleColumn(gray);
        int[][] bwimage4 = binarize(gray, averageGray2);
        if (hasFinderPattern(bwimage4, 0) || hasFinderPattern(bwimage4, 255)) return true;

        int mixGray2 = modeMiddleColumn(gray);
        int[][] bwimage2 = binarize(gray, mixGray2);

        if (hasFinderPattern(bwimage2, 0) || hasFinderPattern(bwimage2, 255)) return true;
        return false;
    }

    /**
     * A pixel becomes 0 when its gray value is at or below i, and 255 otherwise. The input must
     * have at least one row, because grayImage[0] is read.
     */
    public static int[][] binarize(int[][] grayImage, int i) {
        int height = grayImage.length;
        int width = grayImage[0].length;
        int[][] binaryImage = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grayPixel = grayImage[y][x];
                if (grayPixel <= i) {
                    //小于等于阈值设置为0
                    binaryImage[y][x] = 0;
                } else {
                    // 否则设置为255
                    binaryImage[y][x] = 255;
                }
            }
        }
        return binaryImage;
    }

    /**
     * 二维码定位点
     *
     * @param digital   颜色值
     * @param bitMatrix 二维数组
     * @return 是否找到定位点
     */
    public static boolean hasFinderPattern(int[][] bitMatrix, int digital) {
        int height = bitMatrix.length;
        int width = bitMatrix[0].length;
        int middleX = (width + 1) / 2;

        int scannable = 0;/*区间缩小与扩大的行数差*/
        boolean scannable2 = false;/*区间扩大过*/
        boolean scannable3 = false;/*区间缩小过*/
        boolean centerReached = false;/*在中心附近遇到没有白线的行*/
        int starts = 0;
        int starts2 = 0;
        int tempCenter = 0;

        for (int y = 0; y < height; y++) {
            //找出该行左右两半中最靠近中心的目标颜色像素
            int i = 0;
            int left = 0;
            int right = width;
            // left ends as the largest target index in the left half. right ends as width minus
            // the smallest i matched on the right, which is the right-side pixel index plus one.
            // When nothing matches, left stays 0 and right stays width.
            for (; i < width / 2; i++) {
                if (bitMatrix[y][i] == digital) {
                    left = i;
                }
                if (bitMatrix[y][width - i - 1] == digital) {
                    right = width - i;
                }
            }

            int blackLeftCount = 0;
            int blackRightCount = 0;
            for (int offset = 1; offset < width / 2; offset++) {
                if (left - offset < 0 || bitMatrix[y][left - offset] != digital) {
                    break;
                } else {
                    blackLeftCount++;
                }
            }

            for (int offset = 1; offset < width / 2; offset++) {
                if (right + offset > width - 1 || bitMatrix[y][right + offset] != digital) {
                    break;
                } else {
                    blackRightCount++;
                }
            }

            // Runs on each side must be within 3 of each other. Their total must also be within 5
            // of twice the previous row's average run, otherwise the tracking restarts.
            if (Math.abs(blackLeftCount - blackRightCount) > 3 || Math.abs(blackLeftCount + blackRightCount - starts * 2) > 5) {
                scannable = 0;
                scannable2 = false;
                scannable3 = false;
                centerReached = false;
            }//是否对称
            starts = (blackLeftCount + blackRightCount) / 2;
            // The gap midpoint must lie within 3 cells of middleX. For example, width 30 gives
            // middleX 15.
            if (Math.abs((right + left) / 2 - middleX) > 3) {//中心点
                scannable = 0;
                scannable2 = false;
                scannable3 = false;
                centerReached = false;
            }
            // counter is the gap width. A value greater than 2 counts as a light band separating
            // the two sides.
            int counter = right - left - 1;
            if (counter > 2) {//获取到白线
                if (centerReached && scannable3) {//已经过中心，区间应开始扩大
                    // After the centre, the gap must widen by 1 to 4 cells per row. scannable
                    // counts down on each widening, so it approaches zero when the shrink and grow
                    // phases balance.
                    if (counter > tempCenter && counter < tempCenter + 5) {
                        //区间扩大
                        scannable--;
                        scannable2 = true;
                    } else if (counter != tempCenter) {
                        // A larger jump ends the widening phase. A match is accepted if widening
                        // happened and the shrink and grow row counts differ by at most 3.
                        if (Math.abs(scannable) <= 3 && scannable2) {
                            return true;
                        }
                        scannable = 0;
                        scannable3 = false;
                        centerReached = false;
                    } else {
                        scannable2 = true;
                    }
                } else if (tempCenter - counter < 5 && tempCenter - counter > 0) {//区间缩小
                    scannable++;
                    scannable3 = true;
                } else if (tempCenter != counter) {
                    scannable = 0;
                    scannable3 = false;
                } else {
                    scannable3 = true;
                }
            } else {//没找到白线
                // A row without a gap marks the centre only during a pure shrink phase, and only
                // within 4 rows of the middle row.
                if (scannable3 && !scannable2 && scannable > 0 && Math.abs(y - height / 2) < 4) {
                    centerReached = true;
                }
                if (!centerReached) {//没经过缩小，一定失败
                    scannable = 0;
                    scannable2 = false;
                    scannable3 = false;
                }
            }
            starts2 = counter;
            tempCenter = starts2;
        }
        // The end of the image can finish the pattern, subject to the same balance limit of 3 used
        // at line 141.
        if (Math.abs(scannable) > 3) {
            centerReached = false;
        }
        return (scannable2 && scannable3 && centerReached);
    }

    /**
     * This returns the most frequent gray value in column (width+1)/2, choosing the lowest value
     * on ties. With width 30, that is column 15. Values must be in 0..255 to index colorCounts.
     */
    public static int modeMiddleColumn(int[][] grayImage) {
        int height = grayImage.length;
        int width = grayImage[0].length;
        int middleX = (width + 1) / 2;

        // 统计中间一列灰度值的数量分布
        int[] colorCounts = new int[256];

        for (int y = 0; y < height; y++) {
            int grayValue = grayImage[y][middleX];
            colorCounts[grayValue]++;
        }

        // 找到数量最多的灰度值
        int maxCount = 0;
        int maxCountValue = 0;
        for (int i = 0; i < 256; i++) {
            if (colorCounts[i] > maxCount) {
                maxCount = colorCounts[i];
                maxCountValue = i;
            }
        }
        return maxCountValue;
    }

    // 平均值分割法(均匀)
    public static int averageMiddleColumn(int[][] grayImage) {
        int height = grayImage.length;
        int width = grayImage[0].length;
        int middleX = (width + 1) / 2;

        // 统计中间一列灰度值的总和
        int Sum = 0;

        for (int y = 0; y < height; y++) {
            int grayValue = grayImage[y][middleX];
            Sum += grayValue;
        }
        return Sum / height;
    }

}
