/*
 * Contract for turning a bitmap into an OCR result.
 */
package norlalia;

import android.graphics.Bitmap;

public interface TextDetector {
    OcrResult detect(Bitmap bitmap);
}
