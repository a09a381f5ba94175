/*
 * Holds an OCR result: text blocks with their bounds plus a text string.
 */
package norlalia;

import java.util.List;

public class OcrResult {
    public List<OcrTextBlock> regions;
    public String text;
    public OcrResult(List<OcrTextBlock> regions, String text) {
        this.regions = regions;
        this.text = text;
    }

    public List<OcrTextBlock> getRegions() {
        return regions;
    }
}
