/*
 * Stand-in for the QBar scan kit's picture decoder (not served): decodes every code in an ARGB
 * picture with ZXing. Readers: 1 one-dimensional barcodes, 2 QR codes.
 */
package sdk.scan.core.decoder;

import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.tencent.qbar.QbarNative;
import com.tencent.scanlib.model.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QBarAIDecoder {
    private final String tag;
    private MultiFormatReader reader;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public QBarAIDecoder(String tag) {
        this.tag = tag;
    }

    public boolean isInitialized() {
        return reader != null;
    }

    public void init(int mode, QbarNative.QbarAiModelParam param) {
        reader = new MultiFormatReader();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public void setReaders(int[] readers) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int r : readers) {
            if (r == 1) {
                formats.addAll(Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF));
            } else if (r == 2) {
                formats.add(BarcodeFormat.QR_CODE);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    public List<ScanResult> decode(int[] pixels, Point size) {
        List<ScanResult> results = new ArrayList<>();
        if (reader == null) {
            return results;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size.x, size.y, pixels)));
        try {
            reader.setHints(hints);
            for (Result r : new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)) {
                results.add(new ScanResult(r.getBarcodeFormat().name(), r.getText()));
            }
        } catch (NotFoundException e) {
            // no code in the picture
        }
        return results;
    }

    public void release() {
        reader = null;
    }
}
