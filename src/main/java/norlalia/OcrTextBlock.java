/*
 * Pairs a piece of recognized text with the rectangle that bounds it in the image.
 */
package norlalia;

import android.graphics.Rect;

public class OcrTextBlock {
    public Rect bounds;
    public String text;

    public OcrTextBlock(String text, Rect bounds) {
        this.text = text;
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getText() {
        return text;
    }
}
