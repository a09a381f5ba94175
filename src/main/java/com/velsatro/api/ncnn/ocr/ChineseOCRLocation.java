package com.velsatro.api.ncnn.ocr;

import com.velsatro.ReflectModel;

/**
 * Where a recognised word stands in the picture, in pixels.
 */
@ReflectModel
public class ChineseOCRLocation {
    public int left;
    public int top;
    public int width;
    public int height;
}
